/*
 * Accepts tags whose EPC YoujiYamamotoTag can parse, skipping any EPC already accepted in this
 * session or present in a HISTORY table, and saves the accepted tags to ALREADY_LIST. It expects
 * exactly two database paths. Index 1 is a history database opened read-only in the constructor
 * and held until finalize. Index 0 is the output database, opened only for the duration of
 * saveScanResult. Either database can be absent on its own; without the history one, only
 * in-session duplicates are filtered.
 */
package jp.co.galmemex.pro.sy306.rfidreader.storage.youji_yamamoto;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import androidx.annotation.NonNull;

import java.util.HashSet;
import java.util.Set;

import jp.co.galmemex.pro.sy306.rfidreader.Config;
import jp.co.galmemex.pro.sy306.rfidreader.storage.DatabaseOperationException;
import jp.co.galmemex.pro.sy306.rfidreader.storage.IStorage;
import jp.co.galmemex.pro.sy306.rfidreader.tag.YoujiYamamotoTag;

/**
 * 読取履歴DBを参照する既読保存処理
 */
public class YoujiYamamotoStorage implements IStorage {
    private final Config mConfig;
    /**
     * Keyed by EPC through YoujiYamamotoTagData.equals, so two reads of one EPC count once.
     */
    private final Set<YoujiYamamotoTagData> mScannedTagSet = new HashSet<>();

    // 重複RFIDタグチェックキャッシュ
    private final Set<String> mScanHistoryCache = new HashSet<>();
    /**
     * Stays null unless two paths are given and index 1 is non-null; then addTag skips the HISTORY
     * lookup.
     */
    private SQLiteDatabase mScanHistoryDB = null;

    public YoujiYamamotoStorage(Config config) throws DatabaseOperationException {
        mConfig = config;
        if((config.dataBasePath.length == 2) && (config.dataBasePath[1] != null)){
            try{
                mScanHistoryDB = SQLiteDatabase.openDatabase(config.dataBasePath[1], null, SQLiteDatabase.OPEN_READONLY);
            }catch (SQLiteException e){
                throw new DatabaseOperationException(e);
            }
        }
    }

    @Override
    protected void finalize() throws Throwable {
        if(mScanHistoryDB != null){
            mScanHistoryDB.close();
            mScanHistoryDB = null;
        }
        super.finalize();
    }

    @Override
    public boolean addTag(boolean isSimulation, @NonNull String epc ) {
        YoujiYamamotoTag tag = YoujiYamamotoTag.parse(epc);
        // EPCs that do not parse into the expected tag layout are rejected with false.
        if(tag == null)
            return false;
        YoujiYamamotoTagData data = new YoujiYamamotoTagData(tag);
        // 二重登録防止
        if(mScannedTagSet.contains(data))
            return false;

        // EPCs already found in HISTORY are checked here before querying, so repeat reads skip the
        // database.
        if(mScanHistoryCache.contains(data.epc))
            return false;

        if(mScanHistoryDB != null) {
            try {
                try (Cursor cur = mScanHistoryDB.rawQuery("SELECT EPC FROM HISTORY WHERE EPC = ? LIMIT 1", new String[]{data.epc})) {
                    if (cur.moveToNext()) {
                        mScanHistoryCache.add(data.epc);
                        return false;
                    }
                }
            } catch (SQLiteException e) {
                // A query failure rejects the tag but leaves it uncached, so a later read retries
                // the lookup.
                return false;
            }
        }
        return mScannedTagSet.add(data);
    }

    @Override
    public int getTagCount() {
        return mScannedTagSet.size();
    }

    @Override
    public void saveScanResult(@NonNull Intent result) throws DatabaseOperationException {
        if((mConfig.dataBasePath.length == 2) && (mConfig.dataBasePath[0] != null)){
            // The output database is opened per save and closed by try-with-resources; a
            // SQLiteException from opening, inserting or committing becomes a
            // DatabaseOperationException.
            try(final SQLiteDatabase sqlite = SQLiteDatabase.openDatabase(mConfig.dataBasePath[0], null, SQLiteDatabase.OPEN_READWRITE)) {
                sqlite.beginTransaction();
                // Each row stores the tag's code, serial and EPC strings as held in
                // YoujiYamamotoTagData.
                final String stmt = "INSERT OR REPLACE INTO  ALREADY_LIST (code, serial_no, epc) VALUES (?,?,?)";
                for (YoujiYamamotoTagData x : mScannedTagSet) {
                    sqlite.execSQL(stmt, new String[]{x.code, x.serial, x.epc});
                }
                sqlite.setTransactionSuccessful();
                sqlite.endTransaction();
            }catch(SQLiteException e){
                throw new DatabaseOperationException(e);
            }
        }
        // Both counts are the session total and are set even when no output path is configured.
        result.putExtra("TAG_COUNT", mScannedTagSet.size());
        result.putExtra("TOTAL_TAG_COUNT", mScannedTagSet.size());
    }
}
