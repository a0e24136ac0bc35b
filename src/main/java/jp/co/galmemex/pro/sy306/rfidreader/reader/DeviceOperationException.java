/*
 * Checked exception for a failure to connect to an RFID device or to keep that connection. Each
 * constructor only forwards its arguments to Exception.
 */
package jp.co.galmemex.pro.sy306.rfidreader.reader;

public class DeviceOperationException extends Exception {
    public DeviceOperationException(){
        super();
    }

    public DeviceOperationException(String pMessage){
        super(pMessage);
    }

    public DeviceOperationException(String pMessage, Throwable pCause){
        super(pMessage, pCause);
    }

    public DeviceOperationException(Throwable pCause){
        super(pCause);
    }

}
