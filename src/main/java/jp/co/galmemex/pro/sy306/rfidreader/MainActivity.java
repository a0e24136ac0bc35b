/*
 * Runs one RFID scan session started by an intent and returns its result to the caller. onCreate
 * turns the intent extras into mConfig. Once the storage permission is held or granted, startScan
 * builds the storage chosen by storageType and an RFIDReaders object that calls back into this
 * activity. Each scanned tag plays a beep through SoundManager and is passed to mStorage, whose
 * tag count drives the on-screen label. The session ends through the end button or, in OneShot
 * mode, when the trigger is released; setScanResultAndFinish then disposes the readers, lets the
 * storage fill the result intent and finishes.
 */
package jp.co.galmemex.pro.sy306.rfidreader;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import jp.co.galmemex.pro.sy306.rfidreader.reader.OnReaderStateChangedListener;
import jp.co.galmemex.pro.sy306.rfidreader.reader.OnScanListener;
import jp.co.galmemex.pro.sy306.rfidreader.reader.RFIDReaders;
import jp.co.galmemex.pro.sy306.rfidreader.reader.RFID_DEVICE_STATE;
import jp.co.galmemex.pro.sy306.rfidreader.storage.DatabaseOperationException;
import jp.co.galmemex.pro.sy306.rfidreader.storage.IStorage;
import jp.co.galmemex.pro.sy306.rfidreader.storage.adapt_retailing.AdaptRetailingStorage;
import jp.co.galmemex.pro.sy306.rfidreader.storage.generic.GenericStorage;
import jp.co.galmemex.pro.sy306.rfidreader.storage.youji_yamamoto.YoujiYamamotoStorage;

public class MainActivity extends AppCompatActivity implements OnScanListener, OnReaderStateChangedListener {
    private static final int PERMISSION_REQUEST_CODE_MANDATORY = 1;
    /**
     * Permissions that must be held before scanning starts; onCreate requests them at run time on
     * API 23 and above.
     */
    private static final String[] MANDATORY_DANGEROUS_PERMISSIONS = new String[]{
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };

    /**
     * Created with the activity, so it posts to that thread's looper; callbacks use it to show
     * toasts and to finish a step later.
     */
    private final Handler mHandler = new Handler();

    private TextView mScanningCountLabel = null;
    private TextView mDeviceStateLabel = null;
    private ProgressBar mConnectingProgressBar = null;

    /**
     * Non-null once startScan has run, and startScan checks it so a second call builds no second
     * reader set.
     */
    private RFIDReaders mReaders = null;
    private SoundManager mSoundManager = null;
    @NonNull
    private Config mConfig = new Config();
    /**
     * Set on the first trigger press, so in OneShot mode a release before any press does not end
     * the session.
     */
    private boolean mIsFirstScanStarted = false;

    /**
     * Stays null when no storage was built or its constructor threw; each use checks for null
     * first.
     */
    private IStorage mStorage = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        final Intent intent = getIntent();
        Log.d("RFIDReader", "onCreate");

        // A missing extra, or one matching neither name, keeps the Zebra_All default.
        String reader = intent.getStringExtra("RFID_READER");
        if("ZEBRA_BT".equalsIgnoreCase(reader)) {
            mConfig.readerType = Config.ReaderType.Zebra_BT;
        } else if("ZEBRA_SERIAL".equalsIgnoreCase(reader)) {
            mConfig.readerType = Config.ReaderType.Zebra_Serial;
        }

        // Any value except 2, including the default 1 used when the extra is absent, selects
        // OneShot.
        int scanMode = intent.getIntExtra("SCAN_MODE", 1);
        if(scanMode != 2) {
            mConfig.scanMode = Config.SCAN_MODE.OneShot;
        } else {
            mConfig.scanMode = Config.SCAN_MODE.Continuous;
        }

        mConfig.expectCount = intent.getIntExtra("EXPECT_COUNT", 0);
        // A negative count is clamped to 0, which makes the label show the bare count with no
        // target.
        if (mConfig.expectCount < 0) {
            mConfig.expectCount = 0;
        }

        Button scanEndButton = findViewById(R.id.scanEndButton);
        mScanningCountLabel = findViewById(R.id.scanningCountLabel);
        mDeviceStateLabel = findViewById(R.id.deviceStateLabel);
        mConnectingProgressBar = findViewById(R.id.connectingProgressBar);

        // DB_PATH may hold a string array or a single string; a single string found under the key
        // replaces the array as a one-element path list, and with neither the empty default stays.
        String[] data_base_path = intent.getStringArrayExtra("DB_PATH");
        if (data_base_path != null) {
            mConfig.dataBasePath = data_base_path;
        }
        String s = intent.getStringExtra("DB_PATH");
        if (s != null) {
            //noinspection ConstantConditions
            mConfig.dataBasePath = new String[] { s };
        }

        // A missing or unrecognised value keeps the AdaptRetailing default from Config.
        String storage_type = intent.getStringExtra("STORAGE_TYPE");
        if ("ADAPT_RETAILING".equalsIgnoreCase(storage_type)) {
            mConfig.storageType = Config.StorageType.AdaptRetailing;
        } else if("YOUJI_YAMAMOTO".equalsIgnoreCase(storage_type)) {
            mConfig.storageType = Config.StorageType.YoujiYamamoto;
        } else if("GENERIC".equalsIgnoreCase(storage_type)) {
            mConfig.storageType = Config.StorageType.Generic;
        }

        scanEndButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setScanResultAndFinish();
            }
        });

        // Shows a count of 0 before any storage exists, with the target appended when one is set.
        setScanningCountLabel(0);

        mSoundManager = new SoundManager(this);

        // Below API 23, or when the permission is already held, the permission callback is called
        // directly with all-granted results, so both paths reach startScan through the same code.
        if (Build.VERSION.SDK_INT >= 23 && !hasPermissions(MANDATORY_DANGEROUS_PERMISSIONS)) {
            requestPermissions(MANDATORY_DANGEROUS_PERMISSIONS, PERMISSION_REQUEST_CODE_MANDATORY);
        } else {
            int[] permissionGranted = new int[MANDATORY_DANGEROUS_PERMISSIONS.length];
            for (int i = 0; i < permissionGranted.length; i++) {
                permissionGranted[i] = PackageManager.PERMISSION_GRANTED;
            }

            onRequestPermissionsResult(PERMISSION_REQUEST_CODE_MANDATORY, MANDATORY_DANGEROUS_PERMISSIONS, permissionGranted);
        }
    }

    @Override
    protected void onDestroy() {
        Log.d("RFIDReader", "onDestroy");
        // Releases the readers whether or not setScanResultAndFinish has already run.
        if (mReaders != null) {
            mReaders.dispose();
        }

        if (mSoundManager != null) {
            mSoundManager.dispose();
            // Nulled so a tag callback that arrives after destruction skips the beep.
            mSoundManager = null;
        }

        super.onDestroy();
    }

    /**
     * The readers are disposed first; then the storage writes its scan result into the intent that
     * is returned to the caller.
     */
    private void setScanResultAndFinish() {
        mDeviceStateLabel.setVisibility(View.INVISIBLE);
        if (mReaders != null) {
            mReaders.dispose();
        }

        Intent result = new Intent();
        int resultCode = RESULT_OK;

        if (mStorage != null) {
            try {
                // On a database failure the caller still receives the intent, but with
                // RESULT_CANCELED, and the error text is shown in a toast posted to the handler.
                mStorage.saveScanResult(result);
            } catch (final DatabaseOperationException exception) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(MainActivity.this,
                                 getString(R.string.error_database_operation_failed) + "\n" + exception.toString(),
                                Toast.LENGTH_LONG).show();
                    }
                });

                resultCode = RESULT_CANCELED;
            }
        }

        setResult(resultCode, result);
        finish();
    }

    @Override
    public void onReaderStateChanged(RFID_DEVICE_STATE state) {
        if (isFinishing()) {
            return;
        }

        switch (state) {
            case Finding:
                mConnectingProgressBar.setVisibility(View.VISIBLE);
                mDeviceStateLabel.setText(R.string.state_finding);
                break;

            case Connected:
                mConnectingProgressBar.setVisibility(View.INVISIBLE);
                mDeviceStateLabel.setText(R.string.state_connected);
                break;

            case Disconnected:
                mConnectingProgressBar.setVisibility(View.INVISIBLE);
                mDeviceStateLabel.setText(R.string.state_disconnected);
                break;

            default:
                // do nothing.
                break;
        }
    }

    @Override
    public void onTagScanned(boolean isNew, @NonNull String id) {
        if (isFinishing()) {
            return;
        }
        if (mSoundManager != null) {
            mSoundManager.play();
        }

        if (mStorage != null) {
            if (mStorage.addTag(isNew, id)) {
                setScanningCountLabel(mStorage.getTagCount());
            }
        }
    }

    @Override
    public void onScanTriggerStateChanged(boolean scanEnabled) {
        if (isFinishing()) {
            return;
        }
        if (scanEnabled) {
            mIsFirstScanStarted = true;
        }
        if (mConfig.scanMode == Config.SCAN_MODE.OneShot) {
            if (mIsFirstScanStarted && !scanEnabled) {
                // Posted rather than run inline and rechecked when it runs, so a second queued
                // release finds the activity already finishing and does nothing.
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (isFinishing()) {
                            return;
                        }
                        setScanResultAndFinish();
                    }
                });
            }
        }
    }

    /**
     * Builds the storage chosen by storageType, then the readers, passing this activity for their
     * callbacks and mConfig for their settings.
     */
    private void startScan() {
        if (mReaders != null) {
            return;
        }

        try {
            switch (mConfig.storageType) {
                case Generic:
                    mStorage = new GenericStorage(mConfig);
                    break;

                case AdaptRetailing:
                    mStorage = new AdaptRetailingStorage(mConfig);
                    break;

                case YoujiYamamoto:
                    mStorage = new YoujiYamamotoStorage(mConfig);
                    break;
            }
        } catch (final DatabaseOperationException exception) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(MainActivity.this,
                             getString(R.string.error_database_operation_failed) + "\n" + exception.toString(),
                            Toast.LENGTH_LONG).show();
                }
            });
        }

        mReaders = new RFIDReaders(this, mConfig, this, this);

        setScanningCountLabel(mStorage != null ? mStorage.getTagCount() : 0);
    }

    /**
     * With a target the label reads count / target, for example 3 tags with expectCount 50 give "3
     * / 50"; with expectCount 0 it reads just "3".
     */
    private void setScanningCountLabel(int count) {
        String countString;
        if (mConfig.expectCount > 0) {
            countString = String.format("%d / %d", count, mConfig.expectCount);
        } else {
            countString = Integer.toString(count);
        }
        mScanningCountLabel.setText(countString);
    }

    private boolean hasPermissions(String[] permissions) {
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(this, permission) !=
                    PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_REQUEST_CODE_MANDATORY: {
                boolean granted = true;
                for (int result : grantResults) {
                    if (result != PackageManager.PERMISSION_GRANTED) {
                        granted = false;
                    }
                }

                if (granted) {
                    // permission granted.

                    startScan();
                } else {
                    // permission denied.
                    Toast.makeText(
                            this,
                            getString(R.string.failed_to_get_authority_required_for_execution) + "\n" +
                                    getString(R.string.quit_the_application),
                            Toast.LENGTH_SHORT
                    ).show();
                    finish();
                }
                break;
            }

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
    }
}
