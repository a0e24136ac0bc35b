// Stand-in for the reader maker's RFID API (not served by any registry): a small replacement written from its callers.
package com.zebra.rfid.api3;

public class TagData {
    private final String tagID;

    TagData(String tagID) {
        this.tagID = tagID;
    }

    /** The protocol-control word: the EPC length in 16-bit words, in bits 15-11. */
    public short getPC() {
        return (short) ((tagID.length() / 4) << 11);
    }

    public String getTagID() {
        return tagID;
    }
}
