// Stand-in for the reader maker's RFID API (not served by any registry): a small replacement written from its callers.
package com.zebra.rfid.api3;

public class ReaderDevice {
    private final RFIDReader reader;

    ReaderDevice(RFIDReader reader) {
        this.reader = reader;
    }

    public RFIDReader getRFIDReader() {
        return reader;
    }
}
