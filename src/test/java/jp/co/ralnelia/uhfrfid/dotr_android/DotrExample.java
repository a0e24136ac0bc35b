package jp.co.ralnelia.uhfrfid.dotr_android;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.os.Looper;

import dotr.device.SimulatedDotrReader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The README's library example: connects to a simulated reader by address (-Daddress, -Dname),
 * runs an inventory over the EPCs of -Depcs (comma-separated), selects the first tag with the access
 * mask and reads its EPC memory, prints each listener event, and disconnects. Not part of the
 * default test run.
 */
@RunWith(RobolectricTestRunner.class)
public class DotrExample {
    @Test
    public void example() throws Exception {
        String address = System.getProperty("address", "00:11:22:33:44:55");
        String[] epcs = System.getProperty("epcs", "E2000017221101441890AB01").split(",");
        shadowOf((Application) RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        SimulatedDotrReader reader = new SimulatedDotrReader(address, System.getProperty("name", "DOTR2100-0001"));
        reader.setField(epcs);

        DOTR_Util dotr = new DOTR_Util();
        EventLog log = new EventLog() {
            @Override
            protected void record(String event) {
                super.record(event);
                System.out.println("event: " + event);
            }
        };
        dotr.setOnDotrEventListener(log);
        System.out.println("connect(" + address + "): " + dotr.connect(address));
        System.out.println("inventoryTag: " + dotr.inventoryTag(false, EnMaskFlag.None, 0));
        waitFor(log, "onInventoryEPC", epcs.length);
        System.out.println("stop: " + dotr.stop());

        // Select the first tag by its EPC, then read its EPC memory.
        int bits = epcs[0].length() * 4;
        byte[] mask = new byte[epcs[0].length() / 2];
        for (int i = 0; i < mask.length; i++) {
            mask[i] = (byte) Integer.parseInt(epcs[0].substring(2 * i, 2 * i + 2), 16);
        }
        System.out.println("setTagAccessMask: " + dotr.setTagAccessMask(EnMemoryBank.EPC, 2, bits, mask));
        TagAccessParameter param = new TagAccessParameter();
        param.setMemoryBank(EnMemoryBank.EPC);
        param.setWordOffset(2);
        param.setWordCount(bits / 16);
        System.out.println("readTag: " + dotr.readTag(param, true, EnMaskFlag.SelectMask, bits));
        waitFor(log, "onReadTagData", 1);
        System.out.println("disconnect: " + dotr.disconnect());
        waitFor(log, "onDisconnected", 1);
    }

    private static void waitFor(EventLog log, String event, int count) throws InterruptedException {
        for (int i = 0; i < 250 && log.events.stream().filter(e -> e.startsWith(event)).count() < count; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
