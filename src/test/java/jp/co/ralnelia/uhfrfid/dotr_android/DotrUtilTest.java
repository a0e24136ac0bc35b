/*
 * Drives the library's jobs through a DOTR_Util against a SimulatedDotrReader at one Bluetooth
 * address. Each test checks what the calls return and which events reach the EventLog listener.
 * setUp grants the Bluetooth permissions, turns on Robolectric's default adapter and registers the
 * log before any connect, so onConnected is recorded; tearDown disconnects after every test. The
 * simulator is created before connecting, and the device name it is given decides the model the
 * library sees, as the unknown-name test shows. Events arrive asynchronously, so tests poll with
 * waitFor, which sleeps and drains the main looper between checks, and pick events by name with
 * events.
 */
package jp.co.ralnelia.uhfrfid.dotr_android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.os.Looper;

import dotr.device.SimulatedDotrReader;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

/** The library's jobs, each through DOTR_Util against the simulated Bluetooth reader. */
@RunWith(RobolectricTestRunner.class)
public class DotrUtilTest {
    /**
     * Every simulated reader here is created at this address; one test also connects using its
     * lowercase form.
     */
    static final String ADDRESS = "00:11:22:33:44:55";
    /**
     * EPC_1 and EPC_2 begin with E200 and EPC_3 with 3000, which is what lets the access-mask test
     * match one tag and not the other.
     */
    static final String EPC_1 = "E2000017221101441890AB01";
    static final String EPC_2 = "E2000017221101441890CD02";
    static final String EPC_3 = "3000000000000000000000EF";

    /**
     * JUnit builds a fresh instance per test, so each test starts with a new DOTR_Util and an
     * empty log; reader is set by connect or by the test itself.
     */
    private final DOTR_Util dotr = new DOTR_Util();
    private final EventLog log = new EventLog();
    private SimulatedDotrReader reader;

    @Before
    public void setUp() {
        // The Robolectric application holds no runtime permissions until they are granted; these
        // three cover both the newer connect permission and the older Bluetooth pair.
        shadowOf((Application) RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        dotr.setOnDotrEventListener(log);
    }

    @After
    public void tearDown() {
        // Runs after every test, including those that already disconnected or never connected, so
        // it is also called with no link open.
        dotr.disconnect();
    }

    /**
     * Creates the simulator first, so a device with this name exists at ADDRESS before connect
     * runs, and fails the test at once if connect returns false.
     */
    private void connect(String name) {
        reader = new SimulatedDotrReader(ADDRESS, name);
        assertTrue(dotr.connect(ADDRESS));
    }

    /**
     * Checks up to 400 times with a 20 ms sleep in between, about 8 s in all, draining the main
     * looper each time so callbacks posted to it run; the last assertion fails with "condition not
     * reached" if time runs out.
     */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue("condition not reached", condition.getAsBoolean());
    }

    /**
     * Like waitFor but with no condition: keeps the main looper drained for the given wall-clock
     * time, e.g. 7000 ms in the heartbeat tests, so whatever happens in that time is delivered.
     */
    private static void idleFor(long millis) throws InterruptedException {
        for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; ) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * Keeps the entries that start with the name and a space and strips that prefix, e.g.
     * "onScanCode 4901234567894" gives "4901234567894"; events without arguments, such as
     * onConnected, have no space and never match.
     */
    private List<String> events(String name) {
        return log.events.stream().filter(e -> e.startsWith(name + " ")).map(e -> e.substring(name.length() + 1))
                .collect(Collectors.toList());
    }

    /**
     * The tag id the library reports: "3000" put before the EPC, all lowercased, e.g. id(EPC_1) is
     * "3000e2000017221101441890ab01".
     */
    private static String id(String epc) {
        return ("3000" + epc).toLowerCase();
    }

    /**
     * Builds the access parameter for count words from offset in the given bank, with password as
     * the access password.
     */
    private static TagAccessParameter words(EnMemoryBank bank, int offset, int count, long password) {
        TagAccessParameter param = new TagAccessParameter();
        param.setMemoryBank(bank);
        param.setWordOffset(offset);
        param.setWordCount(count);
        param.setPassword(password);
        return param;
    }

    @Test
    public void connectsHandshakesAndDisconnects() throws Exception {
        connect("DOTR2100-0001");
        assertTrue(dotr.isConnect());
        // Exactly one event so far: the handshake raised onConnected and nothing else.
        assertEquals(Arrays.asList("onConnected"), log.events);
        // Connecting again while linked, with the address in lowercase, still returns true.
        assertTrue(dotr.connect(ADDRESS.toLowerCase()));
        assertTrue(dotr.disconnect());
        assertFalse(dotr.isConnect());
        // onDisconnected is not yet there when disconnect returns, so it is polled for.
        waitFor(() -> log.events.contains("onDisconnected"));
    }

    @Test
    public void connectsOverTheInsecureSocketOfTheOlderModels() {
        connect("TSS91JJ-0001");
        // The firmware query answering shows the link to this older model works; 1.4.18 is what
        // the simulator reports unless a test sets another version.
        assertEquals("1.4.18", dotr.getFirmwareVersion());
    }

    @Test
    public void connectToAnUnknownModelThrows() {
        new SimulatedDotrReader(ADDRESS, "OTHER-0001");
        try {
            dotr.connect(ADDRESS);
            // fail throws AssertionError, which is not a RuntimeException, so the catch below does
            // not swallow it.
            fail();
        } catch (RuntimeException e) {
            assertTrue(e.getMessage().contains("OTHER-0001"));
        }
        assertFalse(dotr.isConnect());
    }

    @Test
    public void inventoryReportsEachTagUntilStopped() throws Exception {
        connect("DOTR2200-0001");
        // EPC_1 is in the field twice, and all three reads are reported, duplicates included.
        reader.setField(EPC_1, EPC_2, EPC_1);
        assertTrue(dotr.inventoryTag(false, EnMaskFlag.None, 0));
        waitFor(() -> events("onInventoryEPC").size() == 3);
        // Each report is the tag id, then RSSI and TIME fields, e.g. the id of EPC_1 followed by
        // ",RSSI=-40,TIME=" and digits.
        assertTrue(events("onInventoryEPC").get(0).matches(id(EPC_1) + ",RSSI=-40,TIME=\\d+"));
        assertTrue(dotr.stop());
        // A query after stop still gets its answer, so stopping leaves the link usable.
        assertTrue(dotr.getBatteryLevel() >= 0);
    }

    @Test
    public void noRepeatReportsATagOnceUntilTheListIsCleared() throws Exception {
        connect("DOTR2100-0001");
        dotr.setNoRepeat(true);
        assertTrue(dotr.isNoRepeat());
        reader.setField(EPC_1, EPC_1);
        dotr.inventoryTag(false, EnMaskFlag.None, 0);
        // With noRepeat the second read of EPC_1 is dropped, leaving one report.
        waitFor(() -> events("onInventoryEPC").size() == 1);
        dotr.stop();
        // The list survives the stop: of EPC_1 and EPC_2 only EPC_2 is new, taking the count to 2.
        reader.setField(EPC_1, EPC_2);
        dotr.inventoryTag(false, EnMaskFlag.None, 0);
        waitFor(() -> events("onInventoryEPC").size() == 2);
        dotr.stop();
        assertTrue(events("onInventoryEPC").get(1).startsWith(id(EPC_2)));
        // After clearing, both tags still in the field are reported again, taking the count from 2
        // to 4; this inventory is left running for tearDown to end.
        dotr.clearAccessEPCList();
        dotr.inventoryTag(false, EnMaskFlag.None, 0);
        waitFor(() -> events("onInventoryEPC").size() == 4);
    }

    @Test
    public void readsWritesAndLocksTagMemory() throws Exception {
        connect("DOTR2100-0001");
        reader.setField(EPC_1);
        // Words 2 to 7 of the EPC bank are the EPC itself, so the data read equals EPC_1.
        assertTrue(dotr.readTag(words(EnMemoryBank.EPC, 2, 6, 0), false, EnMaskFlag.None, 0));
        waitFor(() -> events("onReadTagData").size() == 1);
        // The first field holds the words read and the second the tag id.
        assertEquals(EPC_1.toLowerCase() + " " + id(EPC_1), events("onReadTagData").get(0));

        assertTrue(dotr.writeTag(words(EnMemoryBank.USER, 0, 2, 0), "12345678", false, EnMaskFlag.None, 0));
        // In the Gen2 tag memory layout, words 2 and 3 of the reserved bank hold the access
        // password, so this sets it to 0xABCD, the password the lock below uses.
        assertTrue(dotr.writeTag(words(EnMemoryBank.RESERVED, 2, 2, 0), "0000ABCD", false, EnMaskFlag.None, 0));
        // Lock, unlike read and write, does not wait for the running operation to end.
        assertTrue(dotr.stop());
        assertTrue(dotr.lockTagMemory(0xABCD, false, EnMaskFlag.None, 0, EnTagLockFlag.EPCLock));
        waitFor(() -> events("onTagMemoryLocked").size() == 1);
        assertEquals(id(EPC_1), events("onTagMemoryLocked").get(0));

        // Two more writes after the EPC lock: the one to the EPC bank fails and the one to the
        // USER bank succeeds.
        dotr.writeTag(words(EnMemoryBank.EPC, 2, 1, 0), "1111", false, EnMaskFlag.None, 0);
        dotr.writeTag(words(EnMemoryBank.USER, 2, 1, 0), "9999", false, EnMaskFlag.None, 0);
        waitFor(() -> events("onWriteTagData").size() == 4);
        // A failure comes as "ERR:" plus the error text, here the same text ProtocolTest expects
        // from describeTagError(4).
        assertTrue(events("onWriteTagData").get(2).startsWith("ERR:Memory location is locked"));
        assertEquals(id(EPC_1), events("onWriteTagData").get(3));
        dotr.readTag(words(EnMemoryBank.USER, 0, 3, 0), false, EnMaskFlag.None, 0);
        waitFor(() -> events("onReadTagData").size() == 2);
        // Words 0 to 2 of USER are "12345678" from the first write followed by "9999" written at
        // word 2, giving 123456789999.
        assertTrue(events("onReadTagData").get(1).startsWith("123456789999 "));
    }

    @Test
    public void accessMaskSelectsTheTagsATagOperationActsOn() throws Exception {
        connect("DOTR2100-0001");
        reader.setField(EPC_1, EPC_3);
        // A mask of the two bytes E2 00, 16 bits, on the EPC bank from offset 2.
        assertTrue(dotr.setTagAccessMask(EnMemoryBank.EPC, 2, 16, new byte[]{(byte) 0xE2, 0x00}));
        dotr.readTag(words(EnMemoryBank.EPC, 2, 1, 0), true, EnMaskFlag.SelectMask, 16);
        waitFor(() -> events("onReadTagData").size() == 1);
        dotr.readTag(words(EnMemoryBank.EPC, 2, 1, 0), true, EnMaskFlag.UnSelectMask, 16);
        waitFor(() -> events("onReadTagData").size() == 2);
        // SelectMask reads only EPC_1, whose first EPC word is e200, and UnSelectMask only EPC_3,
        // whose first word is 3000.
        assertEquals(Arrays.asList("e200 " + id(EPC_1), "3000 " + id(EPC_3)), events("onReadTagData"));
    }

    @Test
    public void uploadsAndClearsTheTagsTheReaderStored() throws Exception {
        connect("DOTR2100-0001");
        reader.setField(EPC_1, EPC_2, EPC_1);
        dotr.inventoryTag(false, EnMaskFlag.None, 0);
        waitFor(() -> events("onInventoryEPC").size() == 3);
        dotr.stop();
        // The reader kept the three reads, and upload reports each distinct tag once with its
        // count: EPC_1 twice, EPC_2 once.
        assertTrue(dotr.uploadMemoryTag());
        waitFor(() -> events("onUploadTagData").size() == 2);
        assertEquals(Arrays.asList(id(EPC_1) + ",COUNT=2", id(EPC_2) + ",COUNT=1"), events("onUploadTagData"));
        assertTrue(dotr.stop());
        assertTrue(dotr.clearMemoryTag());
        assertTrue(dotr.uploadMemoryTag());
        // After clearing, upload still returns true, but no event beyond the earlier two is seen.
        assertEquals(2, events("onUploadTagData").size());
    }

    @Test
    public void settingsAreSetAndReadBack() {
        connect("DOTR2200-0001");
        reader.setBatteryLevel(55);
        assertEquals(55, dotr.getBatteryLevel());
        assertEquals("1.4.18", dotr.getFirmwareVersion());
        // The maximum this model reports, 30, is also the power that setDefaultParameter restores
        // below.
        assertEquals(30, dotr.getMaxRadioPower());
        assertTrue(dotr.setRadioPower(25));
        assertEquals(25, dotr.getRadioPower());
        assertTrue(dotr.setRadioChannel(EnChannel.Ch11, EnChannel.Ch17));
        assertArrayEquals(new EnChannel[]{EnChannel.Ch11, EnChannel.Ch17}, dotr.getRadioChannel());
        assertTrue(dotr.setQValue(7));
        assertTrue(dotr.setSession(EnSession.Session2));
        assertTrue(dotr.setTagAccessFlag(EnTagAccessFlag.FlagB));
        assertEquals(7, dotr.getQValue());
        assertEquals(EnSession.Session2, dotr.getSession());
        assertEquals(EnTagAccessFlag.FlagB, dotr.getTagAccessFlag());
        assertTrue(dotr.setBuzzerVolume(EnBuzzerVolume.Low, false));
        assertEquals(EnBuzzerVolume.Low, dotr.getBuzzerVolume());
        assertTrue(dotr.setPowerOffDelay(120, false));
        assertEquals(120, dotr.getPowerOffDelay());
        assertTrue(dotr.setTxCycle(120));
        assertEquals(120, dotr.getTxCycle());
        assertTrue(dotr.setInventoryReportMode(true, false));
        assertTrue(dotr.setDefaultParameter());
        assertEquals(30, dotr.getRadioPower());
        assertEquals(EnBuzzerVolume.High, dotr.getBuzzerVolume());
    }

    @Test
    public void aRequestTheReaderRefusesFailsWithoutTakingTheNextReply() {
        connect("DOTR2200-0001");
        // The reader refuses the "br.vol" request, so setBuzzerVolume returns false; the next
        // query must still read its own answer, 30, and not a reply left over from the refused
        // request.
        reader.setRefused("br.vol");
        assertFalse(dotr.setBuzzerVolume(EnBuzzerVolume.Low, false));
        assertEquals(30, dotr.getRadioPower());
    }

    @Test
    public void anOlderModelThatRefusesAConnectQueryIsLeftDisconnected() {
        reader = new SimulatedDotrReader(ADDRESS, "TSS91JJ-0001");
        // Refusing "maxp" during connect makes connect return false and leaves no link.
        reader.setRefused("maxp");
        assertFalse(dotr.connect(ADDRESS));
        assertFalse(dotr.isConnect());
    }

    @Test
    public void settingsOutOfRangeAreRefusedWithoutAsking() {
        connect("DOTR2100-0001");
        // Q 16, tx cycle 39 and power-off delay 7201 each return false, while 7, 120 and 120 pass
        // in settingsAreSetAndReadBack.
        assertFalse(dotr.setQValue(16));
        assertFalse(dotr.setTxCycle(39));
        assertFalse(dotr.setPowerOffDelay(7201, false));
        // Power 99 is not refused: the call returns true and the power then reads 30.
        assertTrue(dotr.setRadioPower(99));
        assertEquals(30, dotr.getRadioPower());
    }

    @Test
    public void the950ChannelsAreSetOnTheOlderModelsOnly() {
        connect("TSS92JJ-0001");
        // The 950 channel set reads back on the older TSS92JJ model, while DOTR2100 returns false
        // for it.
        assertTrue(dotr.setRadioChannel950(EnChannel950.Ch08, EnChannel950.Ch09));
        assertArrayEquals(new EnChannel950[]{EnChannel950.Ch08, EnChannel950.Ch09}, dotr.getRadioChannel950());
        assertTrue(dotr.disconnect());
        connect("DOTR2100-0001");
        assertFalse(dotr.setRadioChannel950(EnChannel950.ALL));
    }

    @Test
    public void olderModelsAt24dBmWithFirmware1413MapTheOuterChannels() {
        reader = new SimulatedDotrReader(ADDRESS, "HQ_UHF_READER-0001");
        reader.setMaxPower(24);
        reader.setFirmwareVersion("1.4.13");
        // An older model limited to 24 with firmware 1.4.13: the three channels set read back as
        // set.
        assertTrue(dotr.connect(ADDRESS));
        assertTrue(dotr.setRadioChannel(EnChannel.Ch05, EnChannel.Ch11, EnChannel.Ch37));
        assertArrayEquals(new EnChannel[]{EnChannel.Ch05, EnChannel.Ch11, EnChannel.Ch37}, dotr.getRadioChannel());
        reader.setFirmwareVersion("1.4.18");
        // Reading the version again lets the library see 1.4.18; the same reader then reports Ch11
        // and Ch35 instead of the three channels set under 1.4.13.
        assertEquals("1.4.18", dotr.getFirmwareVersion());
        assertArrayEquals(new EnChannel[]{EnChannel.Ch11, EnChannel.Ch35}, dotr.getRadioChannel());
    }

    @Test
    public void lockNeedsFirmware1415OnTheOlderModels() {
        reader = new SimulatedDotrReader(ADDRESS, "TSS91JJ-0001");
        reader.setFirmwareVersion("1.4.9");
        assertTrue(dotr.connect(ADDRESS));
        reader.setField(EPC_1);
        try {
            // On firmware 1.4.9, lock throws UnsupportedOperationException rather than returning
            // false.
            dotr.lockTagMemory(0, false, EnMaskFlag.None, 0, EnTagLockFlag.USERLock);
            fail();
        } catch (UnsupportedOperationException expected) {
            // 1.4.9 is older than 1.4.15, though "1.4.9" sorts after "1.4.15" as text.
        }
        reader.setFirmwareVersion("1.4.15");
        // The result is not used; the call lets the library read the new version before lock is
        // tried again.
        dotr.getFirmwareVersion();
        assertTrue(dotr.lockTagMemory(0, false, EnMaskFlag.None, 0, EnTagLockFlag.USERLock));
    }

    @Test
    public void scansBarcodesOnTheNewerModels() throws Exception {
        connect("TSS2100-0001");
        reader.setBarcodes("4901234567894");
        assertTrue(dotr.startScan());
        // The scanned code reaches onScanCode unchanged.
        waitFor(() -> events("onScanCode").size() == 1);
        assertEquals("4901234567894", events("onScanCode").get(0));
        assertTrue(dotr.stopScan());
        assertTrue(dotr.getBatteryLevel() >= 0);
        assertTrue(dotr.disconnect());
        connect("TSS91JJ-0001");
        // The older TSS91JJ model refuses startScan with false.
        assertFalse(dotr.startScan());
    }

    @Test
    public void processResponseRenamesTheReader() throws Exception {
        connect("DOTR2100-0001");
        // processResponse renames the reader, and the new name shows both in the simulator and in
        // Robolectric's Bluetooth device at ADDRESS.
        assertTrue(dotr.processResponse("DOTR2100-SHELF"));
        assertEquals("DOTR2100-SHELF", reader.getName());
        assertEquals("DOTR2100-SHELF", BluetoothAdapter.getDefaultAdapter().getRemoteDevice(ADDRESS).getName());
        // Polls the firmware query until it answers 1.4.18, so the test ends only once the renamed
        // reader answers again.
        waitFor(() -> "1.4.18".equals(dotr.getFirmwareVersion()));
    }

    @Test
    public void triggerEventsReachTheListener() throws Exception {
        connect("DOTR2100-0001");
        reader.pullTrigger();
        reader.releaseTrigger();
        reader.pullScanTrigger();
        reader.releaseScanTrigger();
        // Five events: onConnected, then the four trigger changes in the order they happened.
        waitFor(() -> log.events.size() == 5);
        assertEquals(Arrays.asList("onConnected", "onTriggerChaned true", "onTriggerChaned false",
                "onScanTriggerChanged true", "onScanTriggerChanged false"), log.events);
    }

    @Test
    public void offlineAndPowerOffEventsLoseTheLink() throws Exception {
        connect("DOTR2100-0001");
        reader.goOffline();
        waitFor(() -> log.events.contains("onLinkLost"));
        assertFalse(dotr.isConnect());
        connect("DOTR2200-0001");
        reader.powerOff();
        // The log spans both connections, so the power-off shows as the second onLinkLost.
        waitFor(() -> log.events.stream().filter("onLinkLost"::equals).count() == 2);
        assertFalse(dotr.isConnect());
    }

    @Test
    public void heartbeatKeepsTheLinkWhileTheReaderAnswers() throws Exception {
        connect("TSS91JJ-0001");
        // While the simulator answers, 7 s of idling raises no link loss.
        idleFor(7000);
        assertTrue(dotr.isConnect());
        reader.setAnswering(false);
        // Once the simulator stops answering, onLinkLost is raised and the link dropped within
        // waitFor's roughly 8 s.
        waitFor(() -> log.events.contains("onLinkLost"));
        assertFalse(dotr.isConnect());
    }

    @Test
    public void debugModeTurnsTheHeartbeatOff() throws Exception {
        // Before any connection setDebugMode(true) returns false; after a connect and a disconnect
        // it returns true, and the next connection keeps its link through 7 s of silence.
        assertFalse(dotr.setDebugMode(true));
        connect("TSS91JJ-0001");
        assertTrue(dotr.disconnect());
        assertTrue(dotr.setDebugMode(true));
        assertTrue(dotr.connect(ADDRESS));
        reader.setAnswering(false);
        idleFor(7000);
        assertFalse(log.events.contains("onLinkLost"));
        assertTrue(dotr.isConnect());
    }
}
