/*
 * Runs a background thread that connects to a reader chosen by the config's readerType, checks the
 * connection every 250 ms, and tries to connect again when the link drops. State changes go to the
 * state listener, and tag events go to the scan listener, both through a Handler bound to the main
 * looper. Only the connection thread creates, checks or releases the current reader. The only
 * value the calling thread shares with it is the dispose flag. dispose sets that flag and then
 * blocks until the thread has disconnected and ended.
 */
package jp.co.galmemex.pro.sy306.rfidreader.reader;

import android.content.Context;
import android.os.Handler;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.zebra.rfid.api3.ENUM_TRANSPORT;

import java.util.concurrent.atomic.AtomicBoolean;

import jp.co.galmemex.pro.sy306.rfidreader.Config;
import jp.co.galmemex.pro.sy306.rfidreader.reader.zebra.ZebraReader;

/**
 * RFID-Reader へのアクセスを行うクラスです。
 * コンストラクタが呼び出されると、スレッドを起動し接続を維持します。
 */
public final class RFIDReaders {

    /**
     * Only readerType is read, in tryConnect, to pick the transport.
     */
    @NonNull
    private final Config mConfig;
    /**
     * コンテキスト
     */
    @NonNull
    private final Context mContext;
    /**
     * メインスレッドと通信をするためのオブジェクト
     */
    @NonNull
    private final Handler mMainHandler;
    /**
     * 本オブジェクトが破棄されたかどうか。
     */
    @NonNull
    private final AtomicBoolean mIsDisposing = new AtomicBoolean(false);
    /**
     * イベントリスナー
     */
    @NonNull
    private final OnReaderStateChangedListener mReaderStateChangedListener;
    /**
     * Not called here. It is handed to each ZebraReader, which posts tag and trigger events to it.
     */
    @NonNull
    private final OnScanListener mScanListener;

    /**
     * 検出/接続 待機中のスレッド
     */
    @NonNull
    private final ConnectionThread mConnectingThread;

    /**
     * コンストラクタです。
     *
     * @param context               コンテキスト
     * @param config                設定データ
     * @param readerStateListener   Reader状態変化イベントリスナー
     * @param scanListener          スキャン受信イベントリスナー
     */
    public RFIDReaders(@NonNull final Context context,
                       @NonNull final Config config,
                       @NonNull OnReaderStateChangedListener readerStateListener,
                       @NonNull OnScanListener scanListener) {
        mContext = context;
        mConfig = config;
        // Listener callbacks and toasts are posted through this handler, so they run on the main
        // thread and not on the connection thread.
        mMainHandler = new Handler(context.getMainLooper());
        mReaderStateChangedListener = readerStateListener;
        mScanListener = scanListener;

        mConnectingThread = new ConnectionThread();
        // Connection attempts start as soon as the object is built; there is no separate start
        // call.
        mConnectingThread.start();
    }


    /**
     *  破棄する
     */
    public void dispose(){
        // A repeat call returns at once, without waiting for the thread.
        if(mIsDisposing.get()){
            return;
        }
        // The thread checks this flag at the top of each loop pass and at the start of tryConnect.
        mIsDisposing.set(true);

        // Blocks the caller and polls every 100 ms until the thread has finished. The wait can
        // include a connection attempt already in progress and the 250 ms sleep. Interrupts are
        // ignored, so the wait continues.
        while(mConnectingThread.isAlive()){
            try {
                Thread.sleep(100);
            }
            catch (InterruptedException e){
                /* NONE */
            }
        }
    }



    /**
     * Holds the current reader. Connecting, checking and disconnecting are all called from run on
     * this thread.
     */
    private class ConnectionThread extends Thread {
        ConnectionThread(){
            super("ConnectingThread");
        }

        @Nullable
        private RFIDReader _reader = null;

        @Override
        public void run() {
            // Finding is posted before the first attempt.
            postState(RFID_DEVICE_STATE.Finding);

            tryConnect();

            // Reached when the attempt threw, when readerType matched no case, or when disposal
            // began first. The thread ends without retrying.
            if(_reader == null){
                // まったく接続できなかった場合
                postState(RFID_DEVICE_STATE.Disconnected);
                return;
            }
            postState(RFID_DEVICE_STATE.Connected);

            while(true){
                // 本オブジェクトが破棄された場合
                if(mIsDisposing.get()){
                    break;
                }

                // When the link is lost, two fresh attempts are made, and each tryConnect first
                // disposes the old reader.
                if(!retainConnection()){
                    // 切断された場合
                    postState(RFID_DEVICE_STATE.Finding);


                    boolean isConnected = false;
                    // Example: the first attempt throws, so _reader stays null, and the second
                    // succeeds. Connected is then posted and polling resumes. Two failures in a
                    // row leave the loop.
                    for(int cnt = 0 ; cnt < 2 ; cnt ++) {
                        tryConnect();
                        if(_reader == null){
                            // 接続に失敗した場合 次の接続を試す
                            continue;
                        }

                        // 検出された場合
                        isConnected = true;
                        break;
                    }
                    if(! isConnected){
                        // ２度チャレンジしたが接続できなかった
                        break;
                    }

                    postState(RFID_DEVICE_STATE.Connected);
                }


                // 指定時間 待機してから接続状態を維持する
                try {
                    // An interrupt only cuts the wait short; the dispose flag is read on the next
                    // pass.
                    sleep(250);
                } catch (InterruptedException e){
                    /* NONE */
                }
            }

            // Releases any held reader before Disconnected is reported.
            disconnect();
            postState(RFID_DEVICE_STATE.Disconnected);
        }

        /**
         * 接続を維持
         * @return false の場合、切断された状態です。
         */
        private boolean retainConnection(){
            // _reader is null after a failed tryConnect.
            if(_reader == null) {
                return false;
            }

            try {
                _reader.retainConnection();
                return true;
            }
            catch(DeviceOperationException ex){
                return false;
            }
        }

        /**
         * Replaces _reader. The old reader is disposed first, and on failure the field stays null,
         * so callers test it afterwards.
         */
        private void tryConnect(){
            if(mIsDisposing.get()){
                return;
            }

            // 切断する
            disconnect();

            ENUM_TRANSPORT transport = ENUM_TRANSPORT.ALL;
            // 接続先種別に応じて通信方式を選択
            boolean isConnectable = false;
            // A readerType matching no case leaves isConnectable false, and run treats that as a
            // failed attempt.
            switch (mConfig.readerType) {
                case Zebra_All:
                    transport = ENUM_TRANSPORT.ALL;
                    isConnectable = true;
                    break ;
                case Zebra_BT:
                    transport = ENUM_TRANSPORT.BLUETOOTH;
                    isConnectable = true;
                    break ;
                case Zebra_Serial:
                    transport = ENUM_TRANSPORT.SERVICE_SERIAL;
                    isConnectable = true;
                    break ;
            }

            if(! isConnectable){
                return ;
            }

            try {
                // ZebraReader connects inside its constructor and releases what it opened before
                // throwing.
                _reader = new ZebraReader(mContext, transport, mScanListener);
            }
            catch (DeviceOperationException e) {
                // 詳細メッセージをトーストで表示
                mMainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        String message = e.getMessage();
                        // With no message text, toString supplies the exception class name
                        // instead.
                        if(message == null || message.isEmpty()){
                            message = e.toString();
                        }

                        Toast.makeText(mContext, message, Toast.LENGTH_LONG)
                                .show();
                    }
                });
            }
        }


        private void disconnect(){
            // Does nothing when no reader is held. Clearing the field stops one reader from being
            // disposed twice.
            if(_reader == null) {
                return ;
            }

            _reader.dispose();
            _reader = null ;
        }

        /**
         * The handler runs posted states in the order they were posted.
         */
        private void postState(final RFID_DEVICE_STATE state){
            mMainHandler.post(new Runnable() {
                @Override
                public void run() {
                    mReaderStateChangedListener.onReaderStateChanged(state);
                }
            });
        }

    }

}
