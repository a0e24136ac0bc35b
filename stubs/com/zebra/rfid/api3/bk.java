// Stand-in for the reader maker's RFID API (not served by any registry): a small replacement written from its callers.
package com.zebra.rfid.api3;

/** Turns a failed result into the exception that callers catch. */
class bk {
    static void a(int handle, String operation, RFIDResults results, boolean log) throws OperationFailureException {
        if (results != RFIDResults.RFID_API_SUCCESS) {
            throw new OperationFailureException(results, operation);
        }
    }
}
