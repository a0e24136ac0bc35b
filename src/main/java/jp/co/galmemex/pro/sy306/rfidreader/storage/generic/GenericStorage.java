/*
 * Collects distinct EPCs read during a scan, filters them against an exclude_list table, and saves
 * them to a scan_result table. When exactly one database path is configured, the constructor opens
 * a read-write connection that is kept for the object's lifetime and closed in finalize. addTag
 * upper-cases each EPC and checks, in order, the tags already accepted, a cache of known excluded
 * EPCs, and finally the database. saveScanResult writes the accepted set in one transaction and
 * reports its size through the Intent.
 */
package jp.co.galmemex.pro.sy306.rfidreader.storage.generic;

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

/**
 * 汎用の既読処理
 *
 */
public class GenericStorage implements IStorage {
    private final Config mConfig;
    private final Set<String> mScannedTagSet = new HashSet<>();
    // 除外リストに存在したEPCのキャッシュ
    private final Set<String> mExcludesCache = new HashSet<>();

    /**
     * Stays null when no single path is configured; then no exclude filtering or saving takes
     * place, but addTag still rejects empty and duplicate EPCs.
     */
    private SQLiteDatabase mDB = null;

    public GenericStorage(Config config) throws DatabaseOperationException {
        mConfig = config;
        if((config.dataBasePath.length == 1) && (config.dataBasePath[0] != null)){
            try{
                mDB = SQLiteDatabase.openDatabase(config.dataBasePath[0], null, SQLiteDatabase.OPEN_READWRITE);
            }catch (SQLiteException e){
                throw new DatabaseOperationException(e);
            }
        }
    }

    @Override
    protected void finalize() throws Throwable {
        if(mDB != null){
            mDB.close();
            mDB = null;
        }
        super.finalize();
    }

    @Override
    public boolean addTag(boolean isSimulation, @NonNull String epc ) {
        if(epc.length() == 0)
            return false;
        // Upper-casing makes hex EPCs that differ only in case, such as 3034ab and 3034AB, count
        // as one tag.
        String epc_ = epc.toUpperCase();

        // 二重登録防止
        if(mScannedTagSet.contains(epc_))
            return false;

        // 一時キャッシュとの二重登録チェック
        if(mExcludesCache.contains(epc_))
            return false;

        // 除外リストとの突合
        if(mDB != null) {
            try {
                try (Cursor cur = mDB.rawQuery("SELECT epc FROM exclude_list WHERE epc = ? LIMIT 1", new String[]{epc_})) {
                    if (cur.moveToNext()) {
                        // Caching the hit means a tag the reader reports repeatedly costs only one
                        // query.
                        mExcludesCache.add(epc_);
                        return false;
                    }
                }
            } catch (SQLiteException e) {
                // A failed lookup rejects the tag without caching it, so the next read of the same
                // EPC queries again.
                return false;
            }
        }
        return mScannedTagSet.add(epc_);
    }

    @Override
    public int getTagCount() {
        return mScannedTagSet.size();
    }

    @Override
    public void saveScanResult(@NonNull Intent result) throws DatabaseOperationException {
        if(mDB != null) {
            try {
                mDB.beginTransaction();
                try {
                    for (String tag : mScannedTagSet) {
                        mDB.execSQL("INSERT OR REPLACE INTO  scan_result (epc) VALUES (?)", new String[]{tag});
                    }
                    mDB.setTransactionSuccessful();
                } finally {
                    // Also ends a failed transaction, which the long-lived connection would keep.
                    mDB.endTransaction();
                }
            } catch (SQLiteException e) {
                throw new DatabaseOperationException(e);
            }
        }
        // Both extras carry the same session count, and they are set even when no database is
        // open.
        result.putExtra("TAG_COUNT", mScannedTagSet.size());
        result.putExtra("TOTAL_TAG_COUNT", mScannedTagSet.size());
    }
}
