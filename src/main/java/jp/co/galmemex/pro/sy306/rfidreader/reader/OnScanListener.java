package jp.co.galmemex.pro.sy306.rfidreader.reader;

import androidx.annotation.NonNull;

/**
 * ZebraReader posts both callbacks to the main thread. Tags whose ID is null are never reported.
 */
public interface OnScanListener {

    /**
     * スキャン操作中あるいはスキャンが完了した際に呼び出されます。
     *
     * @param isEPC true の場合、読み取った値はEPC値であることを示します。falseの場合、TID値です。
     * @param tagId 読み取ったタグ値
     */
    void onTagScanned(boolean isEPC, @NonNull String tagId);

    /**
     * スキャンボタンの押下状態が変わった場合に呼び出されます。
     *
     * @param pressed true の場合、スキャンボタンが押され、スキャン状態であることを示します。falseの場合、スキャンされていません。
     */
    void onScanTriggerStateChanged(boolean pressed);
}
