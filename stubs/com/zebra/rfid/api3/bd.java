// Stand-in for the reader maker's RFID API (not served by any registry): a small replacement written from its callers.
package com.zebra.rfid.api3;

/** Operation state: non-zero while an inventory runs. */
class bd {
    int state;

    int a() {
        return state;
    }
}
