/*
 * A connected device: retainConnection throws when the link is lost, and dispose releases the
 * device.
 */
package jp.co.galmemex.pro.sy306.rfidreader.reader;

public interface RFIDReader {
    void dispose();

    void retainConnection() throws DeviceOperationException;
}
