/*
 * Callbacks registered through DOTR_Util.setOnDotrEventListener; tag and barcode data arrive as
 * strings, and the two trigger callbacks take a pulled flag.
 */
package jp.co.ralnelia.uhfrfid.dotr_android;

/**
 * Dot-R event listener.
 *
 */
public interface OnDotrEventListener {
    void onConnected();

    void onDisconnected();

    void onLinkLost();

    void onScanCode(String barcode);

    void onInventoryEPC(String epcData);

    void onReadTagData(String epc, String tagData);

    void onWriteTagData(String epc);

    void onUploadTagData(String tagList);

    void onTagMemoryLocked(String epcData);

    void onTriggerChaned(boolean pulled);

    void onScanTriggerChanged(boolean pulled);
}
