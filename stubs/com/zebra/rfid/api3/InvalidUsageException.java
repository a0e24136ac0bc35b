// Stand-in for the reader maker's RFID API (not served by any registry): a small replacement written from its callers.
package com.zebra.rfid.api3;

public class InvalidUsageException extends Exception {
    private final String info;

    InvalidUsageException(String operation, String info) {
        super(operation + info);
        this.info = info;
    }

    public String getInfo() {
        return info;
    }
}
