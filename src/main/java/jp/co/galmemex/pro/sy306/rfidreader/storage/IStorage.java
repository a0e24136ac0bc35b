package jp.co.galmemex.pro.sy306.rfidreader.storage;

import android.content.Intent;

import androidx.annotation.NonNull;

/**
 * 読取結果保存クラスのインターフェース
 */
public interface IStorage {
    /**
     * Tag読み取り結果の重複判定および保存
     * @param isSimulation シミュレーションフラグ
     * @param epc タグ情報
     * @return タグを新規登録できた場合にはtrueを返却
     */
    public boolean addTag(boolean isSimulation, @NonNull String epc );

    /**
     * Tag読取総数取得
     * @return タグ情報格納数
     */
    public int getTagCount();

	/**
	 * RFIDスキャン結果を保存する
	 * @param result 結果返却用のIntent(読取タグ数などを格納する)
	 */
	public void saveScanResult(@NonNull Intent result) throws DatabaseOperationException;
}
