// Stand-in for the handheld RFID reader itself (a device, not the maker's code): one simulated
// reader that the transport class o talks to. Runs and tests say whether it is attached and on
// which transport, whether its region is configured, whether it wants a password, which tags are
// in its field, and they pull and release its trigger or drop its link.
package com.zebra.rfid.api3;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public final class SimulatedReader {
    public static final String NAME = "SimulatedReader";

    private static ENUM_TRANSPORT attachedOn;
    private static boolean regionConfigured;
    private static String password;
    private static final List<String> field = new ArrayList<>();
    private static final List<TagData> readTags = new ArrayList<>();
    private static int nextHandle;
    private static int handle;
    private static boolean linkUp;
    private static Events events;

    static {
        reset();
    }

    private SimulatedReader() {}

    /** No reader attached, region configured, no password, an empty field. */
    public static synchronized void reset() {
        attachedOn = null;
        regionConfigured = true;
        password = null;
        field.clear();
        readTags.clear();
        handle = 0;
        linkUp = false;
        events = null;
    }

    /** Attaches the reader on a transport (BLUETOOTH or SERVICE_SERIAL). */
    public static synchronized void attach(ENUM_TRANSPORT transport) {
        attachedOn = transport;
    }

    /** Takes the reader away: it is no longer listed, and its link drops. */
    public static void detach() {
        synchronized (SimulatedReader.class) {
            attachedOn = null;
        }
        dropLink();
    }

    public static synchronized void setRegionConfigured(boolean configured) {
        regionConfigured = configured;
    }

    /** The password the reader wants before it lets a host connect; null for none. */
    public static synchronized void setPassword(String required) {
        password = required;
    }

    /** The EPCs (hex strings) of the tags in the reader's field. */
    public static synchronized void setField(Collection<String> epcs) {
        field.clear();
        field.addAll(epcs);
    }

    public static void pullTrigger() {
        raiseStatus(STATUS_EVENT_TYPE.HANDHELD_TRIGGER_EVENT, HANDHELD_TRIGGER_EVENT_TYPE.HANDHELD_TRIGGER_PRESSED);
    }

    public static void releaseTrigger() {
        raiseStatus(STATUS_EVENT_TYPE.HANDHELD_TRIGGER_EVENT, HANDHELD_TRIGGER_EVENT_TYPE.HANDHELD_TRIGGER_RELEASED);
    }

    /** The link to the host drops; a new connect brings it up again. */
    public static void dropLink() {
        synchronized (SimulatedReader.class) {
            if (!linkUp) {
                return;
            }
            linkUp = false;
        }
        raiseStatus(STATUS_EVENT_TYPE.DISCONNECTION_EVENT, null);
    }

    static synchronized boolean isListed(ENUM_TRANSPORT transport) {
        return attachedOn != null && (transport == ENUM_TRANSPORT.ALL || transport == attachedOn);
    }

    static synchronized RFIDResults connect(int[] newHandle, String given) {
        if (attachedOn == null) {
            return RFIDResults.RFID_COMM_NO_CONNECTION;
        }
        if (!regionConfigured) {
            return RFIDResults.RFID_READER_REGION_NOT_CONFIGURED;
        }
        handle = ++nextHandle;
        newHandle[0] = handle;
        linkUp = true;
        readTags.clear();
        return password == null || password.equals(given) ? RFIDResults.RFID_API_SUCCESS
                : RFIDResults.RFID_CONNECTION_PASSWORD_ERROR;
    }

    static synchronized boolean isLinkUp(int connection) {
        return linkUp && connection == handle;
    }

    /** What a request over this connection gets: success while its link is up. */
    static RFIDResults linkResult(int connection) {
        return isLinkUp(connection) ? RFIDResults.RFID_API_SUCCESS : RFIDResults.RFID_COMM_NO_CONNECTION;
    }

    static synchronized void wire(int connection, Events connectionEvents) {
        if (connection == handle) {
            events = connectionEvents;
        }
    }

    static synchronized void disconnect(int connection) {
        if (connection == handle) {
            linkUp = false;
            events = null;
        }
    }

    /** Reads every tag in the field, then reports the reads, up to 100 a notification. */
    static void startInventory(int connection) {
        Events target;
        int count;
        synchronized (SimulatedReader.class) {
            if (!isLinkUp(connection)) {
                return;
            }
            for (String epc : field) {
                readTags.add(new TagData(epc));
            }
            target = events;
            count = readTags.size();
        }
        for (int i = 0; target != null && i < count; i += 100) {
            target.raiseRead();
        }
    }

    static synchronized void stopInventory(int connection) {
        if (connection == handle) {
            readTags.clear();
        }
    }

    static synchronized TagData[] takeReadTags(int connection, int max) {
        if (connection != handle) {
            return new TagData[0];
        }
        List<TagData> taken = readTags.subList(0, Math.min(max, readTags.size()));
        TagData[] result = taken.toArray(new TagData[0]);
        taken.clear();
        return result;
    }

    private static void raiseStatus(STATUS_EVENT_TYPE type, HANDHELD_TRIGGER_EVENT_TYPE trigger) {
        Events target;
        synchronized (SimulatedReader.class) {
            target = events;
        }
        if (target != null) {
            target.raiseStatus(type, trigger);
        }
    }
}
