/*
 * Receives the device state changes that RFIDReaders posts on the main thread.
 */
package jp.co.galmemex.pro.sy306.rfidreader.reader;

public interface OnReaderStateChangedListener {
    void onReaderStateChanged(RFID_DEVICE_STATE state);
}
