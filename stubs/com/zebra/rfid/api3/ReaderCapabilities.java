// Stand-in for the reader maker's RFID API (not served by any registry): a small replacement written from its callers.
package com.zebra.rfid.api3;

public class ReaderCapabilities {
    int a;

    /** Asks the reader for its capabilities: it answers while its link is up. */
    public void getReaderCaps() throws InvalidUsageException, OperationFailureException {
        bk.a(a, "GetReaderCaps", SimulatedReader.linkResult(a), true);
    }

    public boolean isUTCClockSupported() {
        return false;
    }

    void a() {}
}
