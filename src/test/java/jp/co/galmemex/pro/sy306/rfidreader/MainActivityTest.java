package jp.co.galmemex.pro.sy306.rfidreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.zebra.rfid.api3.ENUM_TRANSPORT;
import com.zebra.rfid.api3.SimulatedReader;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private ActivityController<MainActivity> controller;

    @Before
    public void setUp() {
        SimulatedReader.reset();
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    @After
    public void tearDown() {
        if (controller != null && !controller.get().isDestroyed()) {
            controller.pause().stop().destroy();
        }
    }

    private MainActivity start(Intent intent) {
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        return controller.get();
    }

    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 250 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue("condition not reached", condition.getAsBoolean());
    }

    static String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void screenShowsCountAndConnectsToAttachedReader() throws Exception {
        SimulatedReader.attach(ENUM_TRANSPORT.BLUETOOTH);
        MainActivity activity = start(new Intent().putExtra("RFID_READER", "ZEBRA_BT"));
        assertEquals("0", text(activity, R.id.scanningCountLabel));
        String connected = activity.getString(R.string.state_connected);
        waitFor(() -> connected.equals(text(activity, R.id.deviceStateLabel)));
    }

    @Test
    public void withoutReaderStateIsDisconnected() throws Exception {
        MainActivity activity = start(new Intent());
        String disconnected = activity.getString(R.string.state_disconnected);
        waitFor(() -> disconnected.equals(text(activity, R.id.deviceStateLabel)));
    }
}
