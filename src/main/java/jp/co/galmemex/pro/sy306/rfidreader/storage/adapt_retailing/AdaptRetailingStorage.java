/*
 * Tracks SGTIN-96 tags read during a scan, de-duplicated by JAN code and serial, and persists them
 * to SQLite. The constructor loads the JAN/serial pairs already stored in the table chosen by the
 * scan mode. It seeds the TagStore with them before any addTag call. saveScanResult then writes
 * the store's scanned tags back to that same table in one transaction and reports counts through
 * the result Intent. Both database steps run only when exactly one non-null database path is
 * configured.
 */
package jp.co.galmemex.pro.sy306.rfidreader.storage.adapt_retailing;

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
import jp.co.galmemex.pro.sy306.rfidreader.tag.SGTIN96Tag;
import jp.co.galmemex.pro.sy306.rfidreader.tag.TagStore;

/**
 * SGTIN-96 タグ向けの読取結果保存クラス
 *
 * 機能:
 *    ・SQLite に既読情報保存機能
 *    ・同一タグが既に読みこまれているかの判定
 */
public class AdaptRetailingStorage implements IStorage {
	private final Config mConfig;
	private final TagStore<AdaptRetailingTagData> mStore;

    /**
     * コンストラクタ
     * @param config 制御用 config
     */
    public AdaptRetailingStorage(Config config) throws DatabaseOperationException {
		mConfig = config;
		Set<AdaptRetailingTagData> readTags;
		// With no single usable path the store starts empty, and saveScanResult later writes
		// nothing and leaves the Intent untouched.
		if( (config.dataBasePath.length == 1) && (config.dataBasePath[0] != null) ){
            readTags = readTagData(config.dataBasePath[0], config.scanMode);
        }else{
			readTags = null;
		}
		if(readTags == null)
			readTags = new HashSet<>();
		mStore = new TagStore<>(readTags);
    }

    @Override
    public boolean addTag(boolean isSimulation, @NonNull String epc) {
		// parse yields null for EPCs it cannot decode as SGTIN-96; those are rejected with false
		// rather than stored.
		SGTIN96Tag tag = SGTIN96Tag.parse(epc);
		if( tag == null )
			return false;
		return mStore.add(new AdaptRetailingTagData(tag));
    }

    @Override
    public int getTagCount() {
        return mStore.getTagCount();
    }

    @Override
	public void saveScanResult(@NonNull Intent result) throws DatabaseOperationException {
		if( (mStore != null) && (mConfig.dataBasePath.length == 1) && (mConfig.dataBasePath[0] != null) ){
			// Writes the scanned set first, then reports its size as TAG_COUNT and the store's
			// overall count as TOTAL_TAG_COUNT; a write failure throws before either extra is set.
			writeTagData(mConfig.dataBasePath[0], mConfig.scanMode, mStore.getScannedTags());
			result.putExtra("TAG_COUNT", mStore.getScannedTags().size());
            result.putExtra("TOTAL_TAG_COUNT", mStore.getTagCount());
		}
	}

	/**
	 * Opens the database read-only and closes both cursor and database through try-with-resources;
	 * any SQLiteException, such as a missing file or table, becomes a DatabaseOperationException.
	 */
	private static Set<AdaptRetailingTagData> readTagData(String db, Config.SCAN_MODE scanMode) throws DatabaseOperationException {
        Set<AdaptRetailingTagData> result = new HashSet<>();
		try(final SQLiteDatabase sqlite = SQLiteDatabase.openDatabase(db, null, SQLiteDatabase.OPEN_READONLY);
			final Cursor data = sqlite.rawQuery(
				"SELECT jancd, serial_no FROM " + scanModeToTableName(scanMode),
				null
			)) {
			while( data.moveToNext() ){
				String jan = data.getString(0);
				String serial = data.getString(1);
				result.add(new AdaptRetailingTagData(jan, serial));
			}
		} catch (SQLiteException e) {
			throw new DatabaseOperationException(e);
		}
        return result;
    }

    private static void writeTagData(String db, Config.SCAN_MODE scanMode, Set<AdaptRetailingTagData> data) throws DatabaseOperationException {
        try(final SQLiteDatabase sqlite = SQLiteDatabase.openDatabase(db, null, SQLiteDatabase.OPEN_READWRITE)) {
            sqlite.beginTransaction();
            try {
                // INSERT OR REPLACE means a pair that already exists under a unique key is
                // replaced instead of aborting the whole batch.
                final String stmt = "INSERT OR REPLACE INTO " + scanModeToTableName(scanMode) +
                    " (jancd, serial_no) VALUES (?,?)";
                for (AdaptRetailingTagData x : data) {
                    sqlite.execSQL(stmt, new String[]{x.jan, x.serial});
                }
                sqlite.setTransactionSuccessful();
            } finally {
                // If setTransactionSuccessful was not reached because an insert threw,
                // endTransaction rolls back every insert of this batch.
                sqlite.endTransaction();
            }
        }catch(SQLiteException e){
			throw new DatabaseOperationException(e);
		}
    }

    /**
     * OneShot maps to ALREADY_LIST and Continuous to ZAIKO_ALREADY_LIST; any other mode throws an
     * unchecked RuntimeException, which the SQLiteException handlers do not catch.
     */
    private static String scanModeToTableName(Config.SCAN_MODE scanMode){
		switch (scanMode) {
			case OneShot: return "ALREADY_LIST";
			case Continuous: return "ZAIKO_ALREADY_LIST";
			default: throw new RuntimeException("unknown scan mode");
		}
	}
}
