/*
 * Drives MainActivity end to end from the command line and prints what happened: the final
 * connection state, the live count, the result code, the result extras and any toast. It also
 * saves a PNG of the screen. Database files named in DB_PATH are first built from a schema if they
 * are missing. The simulated reader is then reset and, when a tags file is given, attached with
 * that field. The activity is built, and the run waits for a settled state, pulls and releases the
 * trigger, and waits for the activity to finish. NATIVE graphics mode makes the screenshot hold
 * real rendered pixels.
 */
package jp.co.galmemex.pro.sy306.rfidreader;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.TextView;

import com.zebra.rfid.api3.ENUM_TRANSPORT;
import com.zebra.rfid.api3.SimulatedReader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The README's start: launches MainActivity as the calling app would, with the extras given as
 * -D system properties, and the simulated reader's field read from -Dtags (EPC hex strings, one a
 * line; without it no reader is attached). Not part of the default test run: its name matches no test pattern.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {
    @Test
    public void launch() throws Exception {
        // Empty strings mean the property was not given. In that case the extras are still sent,
        // as empty values.
        String reader = System.getProperty("RFID_READER", "");
        String storage = System.getProperty("STORAGE_TYPE", "");
        String dbPath = System.getProperty("DB_PATH", "");
        // SCAN_MODE defaults to 1. Only mode 2 needs the end button below to finish.
        int scanMode = Integer.getInteger("SCAN_MODE", 1);

        Intent intent = new Intent()
                .putExtra("RFID_READER", reader)
                .putExtra("SCAN_MODE", scanMode)
                .putExtra("EXPECT_COUNT", Integer.getInteger("EXPECT_COUNT", 0))
                .putExtra("STORAGE_TYPE", storage);
        // DB_PATH is a comma-separated list. An empty value gives no paths and no DB_PATH extra.
        String[] paths = dbPath.isEmpty() ? new String[0] : dbPath.split(",");
        for (String path : paths) {
            // Only missing files are built. The schema name is STORAGE_TYPE lower-cased, so
            // GENERIC loads generic.sql. With no STORAGE_TYPE, adapt_retailing is used.
            if (!new File(path).exists()) {
                Databases.create(new File(path), storage.isEmpty() ? "adapt_retailing" : storage.toLowerCase());
            }
        }
        // One path is sent as a String extra and several as a String[], the two forms the activity
        // accepts.
        if (paths.length == 1) {
            intent.putExtra("DB_PATH", paths[0]);
        } else if (paths.length > 1) {
            intent.putExtra("DB_PATH", paths);
        }

        // Clears whatever the simulated reader held before, so without -Dtags no reader is
        // attached at all.
        SimulatedReader.reset();
        if (System.getProperty("tags") != null) {
            List<String> field = new ArrayList<>();
            // Blank lines are dropped and each EPC is trimmed.
            for (String line : Files.readAllLines(Paths.get(System.getProperty("tags")))) {
                if (!line.trim().isEmpty()) {
                    field.add(line.trim());
                }
            }
            // ZEBRA_SERIAL attaches the reader on the serial transport. Any other value, including
            // empty, attaches it over Bluetooth.
            SimulatedReader.attach("ZEBRA_SERIAL".equalsIgnoreCase(reader) ? ENUM_TRANSPORT.SERVICE_SERIAL : ENUM_TRANSPORT.BLUETOOTH);
            SimulatedReader.setField(field);
        }
        // Granted up front, because otherwise the activity requests the permission and finishes on
        // denial.
        shadowOf((Application) RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);

        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        String connected = activity.getString(R.string.state_connected);
        String disconnected = activity.getString(R.string.state_disconnected);
        // Either label ends the wait, because a failed connection settles on disconnected rather
        // than connected.
        idleUntil(() -> connected.equals(text(activity, R.id.deviceStateLabel))
                || disconnected.equals(text(activity, R.id.deviceStateLabel)));
        System.out.println("state: " + text(activity, R.id.deviceStateLabel));

        SimulatedReader.pullTrigger();
        // Runs the posted read callbacks so the count label is up to date before it is printed.
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("count: " + text(activity, R.id.scanningCountLabel));
        // The screen is captured while the trigger is still held, so it shows the scanning state.
        saveScreen(activity, System.getProperty("screenshot", "target/screen.png"));

        SimulatedReader.releaseTrigger();
        // Mode 2 keeps scanning after the trigger is released, so it only finishes when the end
        // button is clicked.
        if (scanMode == 2) {
            activity.findViewById(R.id.scanEndButton).performClick();
        }
        idleUntil(activity::isFinishing);
        Intent result = shadowOf(activity).getResultIntent();
        // Anything other than RESULT_OK, including no result at all, is printed as
        // RESULT_CANCELED.
        System.out.println("result: " + (shadowOf(activity).getResultCode() == MainActivity.RESULT_OK ? "RESULT_OK" : "RESULT_CANCELED"));
        // The result intent may be null, for example when the activity finished before a result
        // was set. The extras then print as null.
        Bundle extras = result == null ? null : result.getExtras();
        System.out.println("TAG_COUNT: " + (extras == null ? null : extras.get("TAG_COUNT")));
        System.out.println("TOTAL_TAG_COUNT: " + (extras == null ? null : extras.get("TOTAL_TAG_COUNT")));
        if (ShadowToast.getTextOfLatestToast() != null) {
            System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        }
    }

    /** Runs the main looper for up to 5 s, until the condition holds. */
    private static void idleUntil(BooleanSupplier condition) throws InterruptedException {
        // It runs 250 rounds of a 20 ms sleep and a main-looper idle, about 5 s in all. The sleep
        // gives reader threads time to post work. Unlike the assertion in
        // MainActivityTest.waitFor, a timeout just returns, and the launch goes on printing
        // whatever state was reached.
        for (int i = 0; i < 250 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * The decor view is measured and laid out at the full display size before drawing. This gives
     * it real bounds in the test environment. It is then drawn into an ARGB_8888 bitmap and
     * written as a PNG at quality 100.
     */
    private static void saveScreen(MainActivity activity, String path) throws Exception {
        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        View root = activity.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(metrics.widthPixels, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(metrics.heightPixels, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, metrics.widthPixels, metrics.heightPixels);
        Bitmap bitmap = Bitmap.createBitmap(metrics.widthPixels, metrics.heightPixels, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(path)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: " + path);
    }
}
