// Stand-in for the reader maker's RFID API (not served by any registry): a small replacement written from its callers.
package com.zebra.rfid.api3;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Holds one connection's listeners and state and forwards the simulated reader's reports: reads
 * only while tag-read events are on, and disconnections always, also marking the link lost.
 */
public class Events {
    int a;
    String b;
    boolean f;
    private volatile ca state = ca.a;
    private boolean tagReadEvent;
    private boolean handheldEvent;
    private final List<RfidEventsListener> listeners = new CopyOnWriteArrayList<>();

    void setRfidConnectionState(ca state) {
        this.state = state;
    }

    ca getRfidConnectionState() {
        return state;
    }

    /** Wires this connection's events to the reader. */
    void a(bd operationState) {
        SimulatedReader.wire(a, this);
    }

    void a() {
        listeners.clear();
    }

    boolean setRfidReConnectionStateEvents() {
        return SimulatedReader.isLinkUp(a);
    }

    public void addEventsListener(RfidEventsListener listener) throws InvalidUsageException, OperationFailureException {
        listeners.add(listener);
    }

    public void removeEventsListener(RfidEventsListener listener) throws InvalidUsageException, OperationFailureException {
        listeners.remove(listener);
    }

    public void setTagReadEvent(boolean enable) {
        tagReadEvent = enable;
    }

    public void setHandheldEvent(boolean enable) {
        handheldEvent = enable;
    }

    void raiseRead() {
        if (!tagReadEvent) {
            return;
        }
        for (RfidEventsListener listener : listeners) {
            listener.eventReadNotify(new RfidReadEvents());
        }
    }

    void raiseStatus(STATUS_EVENT_TYPE type, HANDHELD_TRIGGER_EVENT_TYPE trigger) {
        if (type == STATUS_EVENT_TYPE.DISCONNECTION_EVENT) {
            state = ca.e;
        } else if (!handheldEvent) {
            return;
        }
        for (RfidEventsListener listener : listeners) {
            listener.eventStatusNotify(new RfidStatusEvents(type, trigger));
        }
    }
}
