/*
 * Connects to one Zebra RFID device over the given transport. The constructor lists the available
 * readers, connects to the first one, sets the trigger mode and tag storage, and registers this
 * object for tag-read and handheld-trigger events. A trigger press starts an inventory and a
 * release stops it. Read tags and trigger changes reach the scan listener on the main thread.
 * retainConnection reconnects when the link is down and throws if that fails. dispose disconnects,
 * unregisters and releases the Readers object, and the constructor's failure paths call it too.
 */
package jp.co.galmemex.pro.sy306.rfidreader.reader.zebra;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.zebra.rfid.api3.ENUM_TRANSPORT;
import com.zebra.rfid.api3.ENUM_TRIGGER_MODE;
import com.zebra.rfid.api3.HANDHELD_TRIGGER_EVENT_TYPE;
import com.zebra.rfid.api3.RFIDResults;
import com.zebra.rfid.api3.ReaderDevice;
import com.zebra.rfid.api3.Readers;
import com.zebra.rfid.api3.RfidEventsListener;
import com.zebra.rfid.api3.RfidReadEvents;
import com.zebra.rfid.api3.RfidStatusEvents;
import com.zebra.rfid.api3.STATUS_EVENT_TYPE;
import com.zebra.rfid.api3.TAG_FIELD;
import com.zebra.rfid.api3.TagData;
import com.zebra.rfid.api3.TagStorageSettings;

import java.util.List;

import jp.co.galmemex.pro.sy306.rfidreader.R;
import jp.co.galmemex.pro.sy306.rfidreader.reader.DeviceOperationException;
import jp.co.galmemex.pro.sy306.rfidreader.reader.OnScanListener;
import jp.co.galmemex.pro.sy306.rfidreader.reader.RFIDReader;

/**
 * The constructor connects. On a library failure, or when no device is available, it releases
 * what it opened before throwing, because the caller gets no instance to dispose.
 */
public class ZebraReader implements RFIDReader, RfidEventsListener {

    /**
     * Created first in the constructor and released last in dispose.
     */
    @Nullable
    private Readers mReaders = null;
    /**
     * Null until a device is picked, and null again after dispose. The event callbacks test it.
     */
    @Nullable
    private com.zebra.rfid.api3.RFIDReader mReader = null;
    private final Context mContext;
    private final Handler mMainHandler;
    private final OnScanListener mScanListener;

    public ZebraReader(@NonNull final Context context,
                       @NonNull final ENUM_TRANSPORT transport,
                       @NonNull OnScanListener scanListener) throws DeviceOperationException {
        mContext = context;
        mMainHandler = new Handler(mContext.getMainLooper());
        mScanListener = scanListener;

        // Created before the try, so dispose can release it on every failure path inside.
        mReaders = new Readers(context, transport);

        try {
            List<ReaderDevice> devices = mReaders.GetAvailableRFIDReaderList();
            // The list is null or empty here. dispose then releases only mReaders, because mReader
            // is still null.
            if((devices == null) || devices.isEmpty()){
                /* 利用可能なデバイスが存在しない */
                dispose();
                // Each error message is a general failure line, then a line with the reason, both
                // taken from string resources.
                throw new DeviceOperationException(context.getString(R.string.error_device_connection_failed) + "\n"
                        + context.getString(R.string.error_device_is_not_available));
            }

            // TODO ２つ以上のデバイスが存在するときには選択はどうするか・・・
            mReader = devices.get(0).getRFIDReader();
            // When several devices are listed, only the first is used.
            mReader.connect();

            TagStorageSettings tagStorageSettings = new TagStorageSettings();
            // Every tag field is stored, so read tags carry the PC and ID that eventReadNotify
            // uses.
            tagStorageSettings.setTagFields(TAG_FIELD.ALL_TAG_FIELDS);

            mReader.Config.setTriggerMode(ENUM_TRIGGER_MODE.RFID_MODE, true);
            mReader.Config.setTagStorageSettings(tagStorageSettings);
            mReader.PostConnectReaderUpdate();
            // From this call on, eventReadNotify and eventStatusNotify may be invoked.
            mReader.Events.addEventsListener(this);
            mReader.Events.setTagReadEvent(true);
            mReader.Events.setHandheldEvent(true);


        }
        catch (com.zebra.rfid.api3.OperationFailureException ex){
            dispose();

            // Region and password errors get their own reason line. Any other result is appended
            // as "(Err : " plus its name and ")".
            if(ex.getResults() == RFIDResults.RFID_READER_REGION_NOT_CONFIGURED){
                // 国設定が未設定の場合
                throw new DeviceOperationException(context.getString(R.string.error_device_connection_failed) + "\n"
                        + context.getString(R.string.error_device_region_is_not_configured), ex);
            }
            else if(ex.getResults() == RFIDResults.RFID_CONNECTION_PASSWORD_ERROR){
                // パスワードが必要な場合
                throw new DeviceOperationException(context.getString(R.string.error_device_connection_failed) + "\n"
                        + context.getString(R.string.error_device_password_is_required), ex);
            }

            String message = context.getString(R.string.error_device_connection_failed);

            // When getResults is null, only the general failure line is shown.
            if(ex.getResults() != null){
                message += "\n(Err : " + ex.getResults().toString() + ")";
            }


            throw new DeviceOperationException(message, ex);
        }
        catch(com.zebra.rfid.api3.InvalidUsageException ex){
            dispose();

            String message = context.getString(R.string.error_device_connection_failed);
            // A non-empty getInfo causes getMessage to be appended, as the next branch does.
            // getCause is the last fallback.
            if(ex.getInfo() != null
                    && !ex.getInfo().isEmpty()) {
                message += "\n(Err : " + ex.getMessage() + ")";
            }
            else if(ex.getMessage() != null
                    && !ex.getMessage().isEmpty()) {
                message += "\n(Err : " + ex.getMessage() + ")";
            }
            else if(ex.getCause() != null){
                message += "\n(Err : " + ex.getCause().toString() + ")";
            }

            throw new DeviceOperationException(message, ex);
        }
    }

    @Override
    public void dispose() {
        // Each step catches its own failure, so the Readers release still runs. The fields are
        // cleared in finally, so a second dispose does nothing.
        if(mReader != null){
            try {
                if(mReader.isConnected()){
                    // 切断する
                    mReader.disconnect();
                }
                // Any exception from disconnect or from this call is swallowed.
                mReader.Events.removeEventsListener(this);
            } catch (Exception e){
                /* NONE */
            } finally{
                mReader = null;
            }
        }

        if(mReaders != null){
            try {
                // Only IllegalArgumentException is caught around this release.
                mReaders.Dispose();
            } catch(IllegalArgumentException e){
                e.printStackTrace();
            } finally {
                mReaders = null;
            }
        }
    }

    @Override
    public void retainConnection() throws DeviceOperationException {
        // Call only before dispose: every instance the constructor returns has a non-null mReader
        // until then.
        if(mReader.isConnected()){
            // 接続状態を維持している場合
            return;
        }

        try {
            // A failed reconnect becomes DeviceOperationException. RFIDReaders treats that as a
            // lost link and makes fresh connection attempts.
            mReader.reconnect();
        }
        catch (com.zebra.rfid.api3.OperationFailureException
                | com.zebra.rfid.api3.InvalidUsageException e){
            throw new DeviceOperationException(mContext.getString(R.string.error_device_disconnected), e);
        }
    }

    @Override
    public void eventReadNotify(RfidReadEvents events) {
        // Events can still arrive after dispose. They are ignored then. A local copy, because
        // dispose may clear the field on another thread.
        final com.zebra.rfid.api3.RFIDReader reader = mReader;
        if (reader == null) {
            return;
        }

        // Takes up to 100 buffered tags for each event.
        TagData[] readTags = reader.Actions.getReadTags(100);
        if ((readTags == null) ||
                (readTags.length == 0)) {
            return;
        }
        for(TagData tagData : readTags){
            // isEPC is true only when the tag's PC value is 0. Any other PC makes the listener
            // treat the value as a TID.
            final boolean isEPC = tagData.getPC() == 0;
            final String tagId = tagData.getTagID();
            // Tags without an ID are skipped, which keeps the listener's tagId non-null.
            if(tagId == null){
                continue;
            }

            // One main-thread post per tag, in array order.
            mMainHandler.post(new Runnable() {
                @Override
                public void run() {
                    mScanListener.onTagScanned(isEPC, tagId);
                }
            });
        }
    }

    @Override
    public void eventStatusNotify(RfidStatusEvents events) {
        final com.zebra.rfid.api3.RFIDReader reader = mReader;
        if (reader == null) {
            return;
        }

        // The listener hears of a trigger change only when perform or stop did not throw.
        if (events.StatusEventData.getStatusEventType() == STATUS_EVENT_TYPE.HANDHELD_TRIGGER_EVENT) {
            final boolean triggerState
                    = events.StatusEventData.HandheldTriggerEventData.getHandheldEvent()
                    == HANDHELD_TRIGGER_EVENT_TYPE.HANDHELD_TRIGGER_PRESSED;
            try {
                if(triggerState){
                    // スキャン開始
                    reader.Actions.Inventory.perform();
                }
                else{
                    // スキャン停止
                    reader.Actions.Inventory.stop();
                }

                mMainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        mScanListener.onScanTriggerStateChanged(triggerState);
                    }
                });

            } catch (com.zebra.rfid.api3.InvalidUsageException | com.zebra.rfid.api3.OperationFailureException e) {
                /* NONE */
            }
        }
        else if(events.StatusEventData.getStatusEventType() == STATUS_EVENT_TYPE.DISCONNECTION_EVENT){
            // A disconnection is only logged. RFIDReaders notices it on its next retainConnection
            // check through isConnected.
            Log.w("Reader", "disconnected");
        }
    }


}
