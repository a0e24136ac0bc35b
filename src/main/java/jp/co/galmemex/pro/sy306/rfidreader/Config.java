/*
 * Holds the launch settings that MainActivity fills from its intent and hands to the storage and
 * reader objects; each field starts at the default kept when no extra overrides it.
 */
package jp.co.galmemex.pro.sy306.rfidreader;

import androidx.annotation.NonNull;

public class Config {
    public enum ReaderType {
        Zebra_Serial,
        Zebra_BT,
        Zebra_All,
    }

    public enum SCAN_MODE {
        OneShot,
        Continuous,
    }

    public enum StorageType {
        Generic,
        AdaptRetailing,
        YoujiYamamoto,
    }

    public ReaderType readerType = ReaderType.Zebra_All;
    public SCAN_MODE scanMode = SCAN_MODE.OneShot;
    public int expectCount = 0;
    @NonNull
    public String[] dataBasePath = new String[0];
    StorageType storageType = StorageType.AdaptRetailing;
}
