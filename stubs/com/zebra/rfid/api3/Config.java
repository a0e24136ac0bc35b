// Stand-in for the reader maker's RFID API (not served by any registry): a small replacement written from its callers.
package com.zebra.rfid.api3;

public class Config {
    int c;
    ReaderCapabilities b;
    TRACE_LEVEL traceLevel;
    ENUM_TRIGGER_MODE triggerMode;
    TagStorageSettings tagStorageSettings;

    public void setTraceLevel(TRACE_LEVEL level) {
        traceLevel = level;
    }

    public void setTriggerMode(ENUM_TRIGGER_MODE mode, boolean persist) throws InvalidUsageException, OperationFailureException {
        triggerMode = mode;
    }

    public void setTagStorageSettings(TagStorageSettings settings) throws InvalidUsageException, OperationFailureException {
        tagStorageSettings = settings;
    }

    void a(bd operationState) {}

    void b() {}
}
