// Stand-in for the reader maker's RFID API (not served by any registry): a small replacement written from its callers.
package com.zebra.rfid.api3;

/** Connection states: a idle, b connected, e link lost (a new connect may start from it). */
enum ca { a, b, e }
