/*
 * Wraps DotrReader in a final class whose public final methods each forward to one superclass
 * method, often under another name, passing the arguments and returning the results unchanged. It
 * holds no state of its own, so any call order or shared state is whatever DotrReader imposes. The
 * Object overrides also only delegate, which keeps equality, hashing and text the same as in the
 * superclass.
 */
package jp.co.ralnelia.uhfrfid.dotr_android;

/**
 * Utility collection for Dot-R uhf rfid reader
 *
 */
final public class DOTR_Util extends DotrReader {

    /**
     * The string goes to setBluetoothName, and that call's boolean is returned.
     */
    final public boolean processResponse(String barcode) {
        return super.setBluetoothName(barcode);
    }

    /**
     * Maps to clearTagFilter; nothing is returned.
     */
    final public void clearAccessEPCList() {
        super.clearTagFilter();
    }

    /**
     * Maps to clearTags.
     */
    final public boolean clearMemoryTag() {
        return super.clearTags();
    }

    @Override
    protected Object clone() throws CloneNotSupportedException {
        return super.clone();
    }

    @Override
    public boolean equals(Object o) {
        return super.equals(o);
    }

    @Override
    protected void finalize() {
        // This compiles without a throws clause only because DotrReader.finalize declares no
        // checked exception, unlike Object.finalize.
        super.finalize();
    }

    @Override
    public int hashCode() {
        return super.hashCode();
    }

    @Override
    public String toString() {
        return super.toString();
    }

    /**
     * Forwards to DotrReader.disconnect, and its boolean result is returned unchanged.
     */
    final public boolean disconnect() {
        return super.disconnect();
    }

    final public boolean uploadMemoryTag() {
        // Maps to uploadTags.
        return super.uploadTags();
    }

    final public int getBatteryLevel() {
        // The getters that follow call superclass methods of the same name, except getRadioChannel
        // and getRadioChannel950, which call the plural forms.
        return super.getBatteryLevel();
    }

    final public EnBuzzerVolume getBuzzerVolume() {
        return super.getBuzzerVolume();
    }

    final public String getFirmwareVersion() {
        return super.getFirmwareVersion();
    }

    final public int getRadioPower() {
        return super.getRadioPower();
    }

    final public EnChannel[] getRadioChannel() {
        return super.getRadioChannels();
    }

    final public EnChannel950[] getRadioChannel950() {
        return super.getRadioChannels950();
    }

    final public int getQValue() {
        return super.getQValue();
    }

    final public EnTagAccessFlag getTagAccessFlag() {
        return super.getTagAccessFlag();
    }

    final public EnSession getSession() {
        return super.getSession();
    }

    final public int getMaxRadioPower() {
        return super.getMaxRadioPower();
    }

    final public int getPowerOffDelay() {
        return super.getPowerOffDelay();
    }

    final public int getTxCycle() {
        return super.getTxCycle();
    }

    final public boolean inventoryTag(boolean enableFilter, EnMaskFlag flag, int offset) {
        // Maps to inventoryTags; the filter flag, mask flag and offset pass through unchanged.
        return super.inventoryTags(enableFilter, flag, offset);
    }

    final public boolean isConnect() {
        return super.isConnected();
    }

    final public boolean isNoRepeat() {
        // Reads the dedup setting through isDedupEnabled; setNoRepeat writes it through
        // setDedupEnabled.
        return super.isDedupEnabled();
    }

    final public boolean readTag(TagAccessParameter param, boolean enableFilter, EnMaskFlag flag, int offset) {
        return super.readTag(param, enableFilter, flag, offset);
    }

    final public boolean lockTagMemory(long password, boolean enableFilter, EnMaskFlag flag, int offset, EnTagLockFlag...lockFlags) {
        // The varargs lockFlags arrive as an array and are passed on as that same array; a call
        // with no flags passes an empty array.
        return super.lockTagMemory(password, enableFilter, flag, offset, lockFlags);
    }

    final public boolean writeTag(TagAccessParameter param, String data, boolean enableFilter, EnMaskFlag flag, int offset) {
        return super.writeTag(param, data, enableFilter, flag, offset);
    }

    final public boolean setTagAccessMask(EnMemoryBank bank, int address, int bitWidth, byte[] mask) {
        // Maps to setAccessMask, with bank, address, bit width and mask in the same order.
        return super.setAccessMask(bank, address, bitWidth, mask);
    }

    final public boolean setDefaultParameter() {
        // Maps to restoreDefaults.
        return super.restoreDefaults();
    }

    final public boolean setBuzzerVolume(EnBuzzerVolume volume, boolean timeout) {
        return super.setBuzzerVolume(volume, timeout);
    }

    final public boolean setDebugMode(boolean enable) {
        // The flag goes unchanged to setHeartbeatDisabled, so setDebugMode(true) calls
        // setHeartbeatDisabled(true).
        return super.setHeartbeatDisabled(enable);
    }

    final public boolean setInventoryReportMode(boolean enable, boolean timeout) {
        return super.setInventoryReportMode(enable, timeout);
    }

    final public void setNoRepeat(boolean enable) {
        super.setDedupEnabled(enable);
    }

    final public void setOnDotrEventListener(OnDotrEventListener listener) {
        // Hands the listener to setEventListener.
        super.setEventListener(listener);
    }

    final public boolean setPowerOffDelay(int miniutes, boolean timeout) {
        return super.setPowerOffDelay(miniutes, timeout);
    }

    final public boolean setTxCycle(int milliseconds) {
        return super.setTxCycle(milliseconds);
    }

    final public boolean setQValue(int value) {
        return super.setQValue(value);
    }

    final public boolean setSession(EnSession session) {
        return super.setSession(session);
    }

    final public boolean setTagAccessFlag(EnTagAccessFlag flag) {
        return super.setTagAccessFlag(flag);
    }

    final public boolean setRadioPower(int value) {
        return super.setRadioPower(value);
    }

    final public boolean setRadioChannel(EnChannel... channels) {
        // Calling with no channels passes an empty array.
        return super.setRadioChannel(channels);
    }

    final public boolean setRadioChannel950(EnChannel950... channels) {
        return super.setRadioChannel950(channels);
    }

    final public boolean stop() {
        // stop maps to waitForInventoryIdle and returns its boolean.
        return super.waitForInventoryIdle();
    }

    /**
     * Takes a Bluetooth address string and returns the result of DotrReader.connect.
     */
    final public boolean connect(String bluetoothAddress) {
        return super.connect(bluetoothAddress);
    }

    final public boolean startScan() {
        // startScan maps to scanCode, and stopScan below maps to waitForScanIdle.
        return super.scanCode();
    }

    final public boolean stopScan() {
        return super.waitForScanIdle();
    }

}
