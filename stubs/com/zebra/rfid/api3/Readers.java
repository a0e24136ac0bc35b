// Stand-in for the reader maker's RFID API (not served by any registry): a small replacement written from its callers.
package com.zebra.rfid.api3;

import android.content.Context;

import java.util.ArrayList;

public class Readers {
    static final Object syncObject = new Object();
    private final ENUM_TRANSPORT transport;

    public Readers(Context context, ENUM_TRANSPORT transport) {
        this.transport = transport;
    }

    /** The simulated reader, when it is attached on this transport (any, for ALL). */
    public ArrayList<ReaderDevice> GetAvailableRFIDReaderList() throws InvalidUsageException {
        ArrayList<ReaderDevice> devices = new ArrayList<>();
        if (SimulatedReader.isListed(transport)) {
            devices.add(new ReaderDevice(new RFIDReader(SimulatedReader.NAME, 0, 0)));
        }
        return devices;
    }

    public void Dispose() {}
}
