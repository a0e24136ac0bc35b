package jp.co.galmemex.pro.sy306.rfidreader.reader;

/**
 * RFIDリーダデバイスの状態
 */
public enum RFID_DEVICE_STATE {

    /**
     * 接続されていない
     */
    Disconnected,
    /**
     * 接続対象の検出中
     */
    Finding,
    /**
     * 接続されている
     */
    Connected,
}
