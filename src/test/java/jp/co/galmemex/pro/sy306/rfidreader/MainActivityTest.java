/*
 * Runs each of the app's jobs through the real MainActivity, with the simulated reader in place of
 * the device. The jobs are connection states and errors, trigger scans in one-shot and continuous
 * modes, each storage type's duplicate and save rules, failed saves, and link loss.
 * SimulatedReader is static and shared by every test. setUp resets it and grants the storage
 * permission, and each test then starts the activity through start or startConnected and drives
 * the reader. Results are read from the labels, toasts, the activity's result intent and the
 * database files in a per-test temporary folder.
 */
package jp.co.galmemex.pro.sy306.rfidreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.SoundPool;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.zebra.rfid.api3.ENUM_TRANSPORT;
import com.zebra.rfid.api3.InvalidUsageException;
import com.zebra.rfid.api3.Readers;
import com.zebra.rfid.api3.SimulatedReader;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.function.BooleanSupplier;
import java.util.logging.Logger;

/** The app's jobs, each through MainActivity with the simulated reader standing in for the device. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * The adapt-retailing test expects SGTIN_1 and SGTIN_2 to be stored as JAN 4912345123459 with
     * serials 1 and 2, and SGTIN_3 as 4912345678904 with serial 7.
     */
    static final String SGTIN_1 = "30352BD3640C0E4000000001";
    static final String SGTIN_2 = "30352BD3640C0E4000000002";
    static final String SGTIN_3 = "3021C97F729B494000000007";
    /**
     * The youji test expects YOUJI_1 to be saved with code ABC12345678 and serial 1. YOUJI_2
     * differs only in its last hex digit.
     */
    static final String YOUJI_1 = "3020A2CC1234567800000001";
    static final String YOUJI_2 = "3020A2CC1234567800000002";

    /**
     * Gives each test its own directory for database files, so no rows carry over between tests.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Held so tearDown can take the last started activity through pause, stop and destroy.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void setUp() {
        // The reader's field, attachment and settings live in static state, so they are cleared
        // before each test and none of them leak from an earlier one.
        SimulatedReader.reset();
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    @After
    public void tearDown() {
        // Tests that already destroyed their last activity are skipped. A test that never started
        // one leaves the controller null.
        if (controller != null && !activity.isDestroyed()) {
            controller.pause().stop().destroy();
        }
    }

    /**
     * Polls up to 250 times at 20 ms, about 5 s. Each round idles the main looper, so callbacks
     * posted from reader threads run. If the condition still fails after that, the test fails.
     */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 250 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue("condition not reached", condition.getAsBoolean());
    }

    private MainActivity start(Intent intent) {
        // setup() takes the activity through create, start and resume, so the connection attempt
        // is already under way when this returns.
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        activity = controller.get();
        return activity;
    }

    /** Starts with a reader attached over Bluetooth and waits until it is connected. */
    private MainActivity startConnected(Intent intent) throws InterruptedException {
        SimulatedReader.attach(ENUM_TRANSPORT.BLUETOOTH);
        start(intent);
        waitForState(R.string.state_connected);
        return activity;
    }

    private void waitForState(int stateId) throws InterruptedException {
        String state = activity.getString(stateId);
        waitFor(() -> state.equals(text(R.id.deviceStateLabel)));
    }

    /** Runs the main looper one task at a time until the label has shown each state in turn. */
    private void waitForStates(int... stateIds) throws InterruptedException {
        int next = 0;
        for (int i = 0; i < 250 && next < stateIds.length; i++) {
            Thread.sleep(20);
            while (!shadowOf(Looper.getMainLooper()).isIdle() && next < stateIds.length) {
                shadowOf(Looper.getMainLooper()).runOneTask();
                if (activity.getString(stateIds[next]).equals(text(R.id.deviceStateLabel))) {
                    next++;
                }
            }
        }
        assertEquals("states shown in turn", stateIds.length, next);
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * The field replaces whatever the reader held before. Pulling the trigger reads it, and idling
     * delivers the reads to the activity.
     */
    private void scan(String... epcs) {
        SimulatedReader.setField(Arrays.asList(epcs));
        SimulatedReader.pullTrigger();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void finishAndWait() throws InterruptedException {
        waitFor(activity::isFinishing);
    }

    /**
     * Returns -1 when the storage put no TAG_COUNT extra into the result.
     */
    private int tagCount() {
        return shadowOf(activity).getResultIntent().getIntExtra("TAG_COUNT", -1);
    }

    private int totalTagCount() {
        return shadowOf(activity).getResultIntent().getIntExtra("TOTAL_TAG_COUNT", -1);
    }

    @Test
    public void screenShowsCountStateAndEndButton() throws Exception {
        // EXPECT_COUNT 5 turns the count label into "found / expected".
        startConnected(new Intent().putExtra("RFID_READER", "ZEBRA_BT").putExtra("EXPECT_COUNT", 5));
        assertEquals("0 / 5", text(R.id.scanningCountLabel));
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.connectingProgressBar).getVisibility());
        assertTrue(activity.findViewById(R.id.scanEndButton).isShown());
    }

    @Test
    public void deniedPermissionToastsAndFinishes() {
        shadowOf((Application) RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        start(new Intent());
        String[] permissions = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, permissions[0]);
        activity.onRequestPermissionsResult(1, permissions, new int[]{PackageManager.PERMISSION_DENIED});
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith(
                activity.getString(R.string.failed_to_get_authority_required_for_execution)));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void serialReaderIsFoundOnlyOnItsTransport() throws Exception {
        SimulatedReader.attach(ENUM_TRANSPORT.SERVICE_SERIAL);
        start(new Intent().putExtra("RFID_READER", "ZEBRA_SERIAL"));
        waitForState(R.string.state_connected);
        controller.pause().stop().destroy();

        start(new Intent().putExtra("RFID_READER", "ZEBRA_BT"));
        waitForState(R.string.state_disconnected);
        assertTrue(ShadowToast.getTextOfLatestToast().endsWith(activity.getString(R.string.error_device_is_not_available)));
    }

    @Test
    public void connectingAConnectedReaderAgainLeavesItsConnectionAlone() throws Exception {
        SimulatedReader.attach(ENUM_TRANSPORT.BLUETOOTH);
        com.zebra.rfid.api3.RFIDReader reader = new Readers(RuntimeEnvironment.getApplication(), ENUM_TRANSPORT.ALL)
                .GetAvailableRFIDReaderList().get(0).getRFIDReader();
        reader.connect();
        try {
            reader.connect();
            fail();
        } catch (InvalidUsageException expected) {
            assertTrue(reader.isConnected());
            assertTrue(reader.isCapabilitiesReceived());
        }
        reader.disconnect();
    }

    @Test
    public void readerErrorsShowDisconnectedAndTheirMessage() throws Exception {
        SimulatedReader.attach(ENUM_TRANSPORT.BLUETOOTH);
        SimulatedReader.setRegionConfigured(false);
        start(new Intent());
        waitForState(R.string.state_disconnected);
        assertTrue(ShadowToast.getTextOfLatestToast().endsWith(
                activity.getString(R.string.error_device_region_is_not_configured)));
        controller.pause().stop().destroy();

        SimulatedReader.setRegionConfigured(true);
        SimulatedReader.setPassword("secret");
        start(new Intent());
        waitForState(R.string.state_disconnected);
        assertTrue(ShadowToast.getTextOfLatestToast().endsWith(
                activity.getString(R.string.error_device_password_is_required)));
    }

    @Test
    public void pullingTheTriggerReadsTheFieldAndPlaysTheSound() throws Exception {
        startConnected(new Intent().putExtra("STORAGE_TYPE", "GENERIC"));
        scan("e200aa", "E200AA", "e200bb");
        assertEquals("2", text(R.id.scanningCountLabel));
        SoundPool pool = ReflectionHelpers.getField(ReflectionHelpers.getField(activity, "mSoundManager"), "mSoundPool");
        assertEquals(3, shadowOf(pool).getResourcePlaybacks(R.raw.se_read).size());
    }

    @Test
    public void oneShotFinishesWhenTheTriggerIsReleased() throws Exception {
        startConnected(new Intent().putExtra("STORAGE_TYPE", "GENERIC"));
        scan("E200AA", "E200BB");
        assertFalse(activity.isFinishing());
        SimulatedReader.releaseTrigger();
        finishAndWait();
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(2, tagCount());
        assertEquals(2, totalTagCount());
    }

    @Test
    public void continuousScansAcrossPullsUntilTheEndButton() throws Exception {
        startConnected(new Intent().putExtra("STORAGE_TYPE", "GENERIC").putExtra("SCAN_MODE", 2));
        scan("E200AA");
        SimulatedReader.releaseTrigger();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(activity.isFinishing());
        scan("E200AA", "E200BB", "E200CC");
        assertEquals("3", text(R.id.scanningCountLabel));
        activity.findViewById(R.id.scanEndButton).performClick();
        finishAndWait();
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(3, tagCount());
    }

    @Test
    public void adaptRetailingCountsStoredTagsAndWritesBackNewOnes() throws Exception {
        String db = Databases.create(new File(folder.getRoot(), "adapt.db"), "adapt_retailing");
        Databases.execute(db, "INSERT INTO ALREADY_LIST (jancd, serial_no) VALUES (?, ?)", "4912345123459", "1");
        startConnected(new Intent().putExtra("STORAGE_TYPE", "ADAPT_RETAILING").putExtra("DB_PATH", db));
        assertEquals("1", text(R.id.scanningCountLabel));
        scan(SGTIN_1, SGTIN_2, SGTIN_3, "E200AA");
        assertEquals("3", text(R.id.scanningCountLabel));
        SimulatedReader.releaseTrigger();
        finishAndWait();
        assertEquals(2, tagCount());
        assertEquals(3, totalTagCount());
        assertEquals(Arrays.asList("4912345123459|1", "4912345123459|2", "4912345678904|7"),
                Databases.rows(db, "SELECT jancd, serial_no FROM ALREADY_LIST ORDER BY jancd, serial_no"));
        assertEquals(Collections.emptyList(), Databases.rows(db, "SELECT jancd FROM ZAIKO_ALREADY_LIST"));
    }

    @Test
    public void genericSkipsExcludedTagsAndWritesScanResult() throws Exception {
        String db = Databases.create(new File(folder.getRoot(), "generic.db"), "generic");
        Databases.execute(db, "INSERT INTO exclude_list (epc) VALUES (?)", "E200BB");
        startConnected(new Intent().putExtra("STORAGE_TYPE", "GENERIC").putExtra("DB_PATH", new String[]{db}));
        scan("e200aa", "e200bb", "E200AA");
        assertEquals("1", text(R.id.scanningCountLabel));
        SimulatedReader.releaseTrigger();
        finishAndWait();
        assertEquals(Collections.singletonList("E200AA"), Databases.rows(db, "SELECT epc FROM scan_result"));
    }

    @Test
    public void youjiYamamotoSkipsHistoryAndWritesAlreadyList() throws Exception {
        String results = Databases.create(new File(folder.getRoot(), "results.db"), "youji_yamamoto");
        String history = Databases.create(new File(folder.getRoot(), "history.db"), "youji_yamamoto");
        Databases.execute(history, "INSERT INTO HISTORY (EPC) VALUES (?)", YOUJI_2);
        startConnected(new Intent().putExtra("STORAGE_TYPE", "YOUJI_YAMAMOTO")
                .putExtra("DB_PATH", new String[]{results, history}));
        scan(YOUJI_1, YOUJI_2, SGTIN_1, YOUJI_1.toLowerCase());
        assertEquals("1", text(R.id.scanningCountLabel));
        SimulatedReader.releaseTrigger();
        finishAndWait();
        assertEquals(1, tagCount());
        assertEquals(Collections.singletonList("ABC12345678|1|" + YOUJI_1),
                Databases.rows(results, "SELECT code, serial_no, epc FROM ALREADY_LIST"));
    }

    @Test
    public void failedSaveToastsAndCancels() throws Exception {
        String db = new File(folder.getRoot(), "no_tables.db").getAbsolutePath();
        Databases.execute(db, "CREATE TABLE exclude_list (epc TEXT)");
        startConnected(new Intent().putExtra("STORAGE_TYPE", "GENERIC").putExtra("DB_PATH", db));
        scan("E200AA");
        SimulatedReader.releaseTrigger();
        finishAndWait();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith(activity.getString(R.string.error_database_operation_failed)));
        // The failed save left no transaction open, so the file can be written again.
        Databases.execute(db, "CREATE TABLE scan_result (epc TEXT PRIMARY KEY)");
    }

    @Test
    public void lostLinkIsFoundAgainOrEndsDisconnected() throws Exception {
        startConnected(new Intent());
        SimulatedReader.dropLink();
        waitForStates(R.string.state_finding, R.string.state_connected);
        scan(SGTIN_1);
        assertEquals("1", text(R.id.scanningCountLabel));

        SimulatedReader.detach();
        waitForStates(R.string.state_finding, R.string.state_disconnected);
        assertEquals(2, ShadowToast.shownToastCount());
        assertEquals(1, Logger.getLogger("RFIDAPI3").getHandlers().length);
    }
}
