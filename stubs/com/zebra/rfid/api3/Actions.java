// Stand-in for the reader maker's RFID API (not served by any registry): a small replacement written from its callers.
package com.zebra.rfid.api3;

public class Actions {
    int a;
    public final Inventory Inventory = new Inventory();
    public final TagAccess TagAccess = new TagAccess();
    public final TagLocationing TagLocationing = new TagLocationing();
    public final PreFilters PreFilters = new PreFilters();

    void a(bd operationState, boolean utcClock) {
        Inventory.operationState = operationState;
    }

    void a() {}

    /** Takes up to max of the tags read since the last call. */
    public TagData[] getReadTags(int max) {
        return SimulatedReader.takeReadTags(a, max);
    }

    public static class Inventory {
        int a;
        bd operationState;

        /** Reads the tags in the field and reports them. */
        public void perform() throws InvalidUsageException, OperationFailureException {
            bk.a(a, "Perform", SimulatedReader.linkResult(a), true);
            if (operationState != null) {
                operationState.state = 1;
            }
            SimulatedReader.startInventory(a);
        }

        public void stop() throws InvalidUsageException, OperationFailureException {
            if (operationState != null) {
                operationState.state = 0;
            }
            SimulatedReader.stopInventory(a);
        }
    }

    public static class TagAccess {
        int a;
        boolean c;
        public final OperationSequence OperationSequence = new OperationSequence();
        public final NXP NXP = new NXP();
        public final Impinj Impinj = new Impinj();

        void init(bd operationState) throws OperationFailureException {}

        public static class OperationSequence {
            int a;

            void a() throws OperationFailureException {}
        }

        public static class NXP {
            int a;
        }

        public static class Impinj {
            int a;
        }
    }

    public static class TagLocationing {
        int a;
    }

    public static class PreFilters {
        int a;
    }
}
