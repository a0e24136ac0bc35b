// Stand-in for the reader maker's RFID API (not served by any registry): a small replacement written from its callers.
package com.zebra.rfid.api3;

public enum RFIDResults {
    RFID_API_SUCCESS, RFID_BATCHMODE_IN_PROGRESS, RFID_CONNECTION_PASSWORD_ERROR, RFID_COMM_NO_CONNECTION,
    RFID_RECONNECT_FAILED, RFID_INVALID_SOCKET, RFID_READER_REGION_NOT_CONFIGURED
}
