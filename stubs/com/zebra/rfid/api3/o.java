// Stand-in for the reader maker's RFID API (not served by any registry): a small replacement written from its callers.
package com.zebra.rfid.api3;

/** The transport: connects to, reconnects to and disconnects from the simulated reader. */
class o {
    static String user;
    static String key;

    static void a(String user, String key) {
        o.user = user;
        o.key = key;
    }

    static RFIDResults a(int[] handle, String hostName, int port, int timeout, cp secure, String user, String key,
            String password) {
        return SimulatedReader.connect(handle, password);
    }

    static RFIDResults a(int handle, long socketHandle, int timeout, cp secure) {
        return SimulatedReader.isLinkUp(handle) ? RFIDResults.RFID_API_SUCCESS : RFIDResults.RFID_INVALID_SOCKET;
    }

    static RFIDResults a(int handle, String password) {
        return SimulatedReader.linkResult(handle);
    }

    static RFIDResults a(int handle) {
        SimulatedReader.disconnect(handle);
        return RFIDResults.RFID_API_SUCCESS;
    }

    /** Stops the operation that was still running when the reader was released. */
    static void c(int handle, int operationState) {
        SimulatedReader.stopInventory(handle);
    }
}
