// Stand-in for the reader maker's RFID API (not served by any registry): a small replacement written from its callers.
package com.zebra.rfid.api3;

/**
 * Holds only the event type and trigger state; the maker's status events also carry other details,
 * left out here.
 */
public class RfidStatusEvents {
    public final StatusEventData StatusEventData;

    RfidStatusEvents(STATUS_EVENT_TYPE type, HANDHELD_TRIGGER_EVENT_TYPE trigger) {
        StatusEventData = new StatusEventData(type, trigger);
    }

    public static class StatusEventData {
        private final STATUS_EVENT_TYPE type;
        public final HandheldTriggerEventData HandheldTriggerEventData;

        StatusEventData(STATUS_EVENT_TYPE type, HANDHELD_TRIGGER_EVENT_TYPE trigger) {
            this.type = type;
            HandheldTriggerEventData = new HandheldTriggerEventData(trigger);
        }

        public STATUS_EVENT_TYPE getStatusEventType() {
            return type;
        }
    }

    public static class HandheldTriggerEventData {
        private final HANDHELD_TRIGGER_EVENT_TYPE trigger;

        HandheldTriggerEventData(HANDHELD_TRIGGER_EVENT_TYPE trigger) {
            this.trigger = trigger;
        }

        public HANDHELD_TRIGGER_EVENT_TYPE getHandheldEvent() {
            return trigger;
        }
    }
}
