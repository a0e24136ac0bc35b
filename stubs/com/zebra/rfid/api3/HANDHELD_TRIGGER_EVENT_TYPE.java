// Stand-in for the reader maker's RFID API (not served by any registry): a small replacement written from its callers.
package com.zebra.rfid.api3;

public enum HANDHELD_TRIGGER_EVENT_TYPE { HANDHELD_TRIGGER_PRESSED, HANDHELD_TRIGGER_RELEASED }
