/*
 * Checks each storage class directly, without the activity, against SQLite files built from the
 * bundled schemas. The checks cover which tags addTag accepts, what the counts include, which
 * table or file saveScanResult writes to, and how the number of database paths changes that. Each
 * test builds a Config with only the scan mode and paths set, constructs a storage that reads its
 * preset data from the files, feeds it EPC strings, and saves into a fresh Intent. Rows are then
 * read back through Databases.rows.
 */
package jp.co.galmemex.pro.sy306.rfidreader.storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;

import jp.co.galmemex.pro.sy306.rfidreader.Config;
import jp.co.galmemex.pro.sy306.rfidreader.Databases;
import jp.co.galmemex.pro.sy306.rfidreader.storage.adapt_retailing.AdaptRetailingStorage;
import jp.co.galmemex.pro.sy306.rfidreader.storage.generic.GenericStorage;
import jp.co.galmemex.pro.sy306.rfidreader.storage.youji_yamamoto.YoujiYamamotoStorage;

/** Each storage's duplicate and save rules against a real SQLite file. */
@RunWith(RobolectricTestRunner.class)
public class StorageTest {
    // The same JAN and serial, once with filter 1 and once with filter 3.
    private static final String SGTIN_FILTER_1 = "30352BD3640C0E4000000001";
    private static final String SGTIN_FILTER_3 = "30752BD3640C0E4000000001";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Only scanMode and dataBasePath are set, and every other Config field keeps its default.
     */
    private Config config(Config.SCAN_MODE mode, String... paths) {
        Config config = new Config();
        config.scanMode = mode;
        config.dataBasePath = paths;
        return config;
    }

    /**
     * newFile creates an empty file, which Databases.create then opens as a new database and fills
     * with the schema. newFile refuses a name that already exists, so a test that needs two files
     * of one schema names the second itself.
     */
    private String database(String schema) throws Exception {
        return Databases.create(folder.newFile(schema + ".db"), schema);
    }

    @Test
    public void adaptRetailingKeysTagsByJanAndSerialAndUsesTheScanModesTable() throws Exception {
        String db = database("adapt_retailing");
        Databases.execute(db, "INSERT INTO ZAIKO_ALREADY_LIST (jancd, serial_no) VALUES ('4912345123459', '2')");
        AdaptRetailingStorage storage = new AdaptRetailingStorage(config(Config.SCAN_MODE.Continuous, db));
        assertEquals(1, storage.getTagCount());
        assertTrue(storage.addTag(false, SGTIN_FILTER_1));
        assertFalse(storage.addTag(false, SGTIN_FILTER_3));
        assertFalse(storage.addTag(false, "30352BD3640C0E4000000002"));
        assertFalse(storage.addTag(false, "E200AA"));
        Intent result = new Intent();
        storage.saveScanResult(result);
        assertEquals(1, result.getIntExtra("TAG_COUNT", -1));
        assertEquals(2, result.getIntExtra("TOTAL_TAG_COUNT", -1));
        assertEquals(Arrays.asList("4912345123459|1", "4912345123459|2"),
                Databases.rows(db, "SELECT jancd, serial_no FROM ZAIKO_ALREADY_LIST ORDER BY serial_no"));
        assertEquals(Collections.emptyList(), Databases.rows(db, "SELECT jancd FROM ALREADY_LIST"));
    }

    @Test
    public void adaptRetailingPersistsOnlyWithExactlyOnePath() throws Exception {
        String db = database("adapt_retailing");
        AdaptRetailingStorage storage = new AdaptRetailingStorage(config(Config.SCAN_MODE.OneShot, db, db));
        assertTrue(storage.addTag(false, SGTIN_FILTER_1));
        Intent result = new Intent();
        storage.saveScanResult(result);
        assertFalse(result.hasExtra("TAG_COUNT"));
        assertEquals(Collections.emptyList(), Databases.rows(db, "SELECT jancd FROM ALREADY_LIST"));
    }

    @Test(expected = DatabaseOperationException.class)
    public void adaptRetailingFailsWhenItsTableIsMissing() throws Exception {
        new AdaptRetailingStorage(config(Config.SCAN_MODE.OneShot, database("generic")));
    }

    @Test
    public void genericIgnoresCaseSkipsExcludedAndEmptyEpcs() throws Exception {
        String db = database("generic");
        Databases.execute(db, "INSERT INTO exclude_list (epc) VALUES ('E200BB')");
        GenericStorage storage = new GenericStorage(config(Config.SCAN_MODE.OneShot, db));
        assertTrue(storage.addTag(false, "e200aa"));
        assertFalse(storage.addTag(false, "E200AA"));
        assertFalse(storage.addTag(false, "e200bb"));
        assertFalse(storage.addTag(false, ""));
        storage.saveScanResult(new Intent());
        assertEquals(Collections.singletonList("E200AA"), Databases.rows(db, "SELECT epc FROM scan_result"));
    }

    @Test
    public void genericRejectsTagsWhenTheExcludeListCannotBeRead() throws Exception {
        GenericStorage storage = new GenericStorage(config(Config.SCAN_MODE.OneShot, database("adapt_retailing")));
        assertFalse(storage.addTag(false, "E200AA"));
        assertEquals(0, storage.getTagCount());
    }

    @Test
    public void youjiYamamotoSkipsHistoryAndSavesOnlyWithTwoPaths() throws Exception {
        String results = database("youji_yamamoto");
        String history = Databases.create(folder.newFile("history.db"), "youji_yamamoto");
        Databases.execute(history, "INSERT INTO HISTORY (EPC) VALUES ('3020A2CC1234567800000002')");
        YoujiYamamotoStorage storage = new YoujiYamamotoStorage(config(Config.SCAN_MODE.OneShot, results, history));
        assertTrue(storage.addTag(false, "3020a2cc1234567800000001"));
        assertFalse(storage.addTag(false, "3020A2CC1234567800000001"));
        assertFalse(storage.addTag(false, "3020A2CC1234567800000002"));
        assertFalse(storage.addTag(false, SGTIN_FILTER_1));
        storage.saveScanResult(new Intent());
        assertEquals(Collections.singletonList("ABC12345678|1|3020A2CC1234567800000001"),
                Databases.rows(results, "SELECT code, serial_no, epc FROM ALREADY_LIST"));

        YoujiYamamotoStorage single = new YoujiYamamotoStorage(config(Config.SCAN_MODE.OneShot, history));
        assertTrue(single.addTag(false, "3020A2CC1234567800000002"));
        Intent result = new Intent();
        single.saveScanResult(result);
        assertEquals(1, result.getIntExtra("TAG_COUNT", -1));
        assertEquals(Collections.emptyList(), Databases.rows(history, "SELECT epc FROM ALREADY_LIST"));
    }
}
