/*
 * Drives a Bluetooth UHF RFID reader through a request/reply protocol. Each request method
 * enqueues a CommandCode in pendingCommands, sends the command through commandSender, waits on the
 * shared lock for up to commandTimeout, then returns the Done flag or field that the reply handler
 * filled in. Incoming lines reach processIncomingLine, which lowercases them and routes them by
 * prefix to the ack, error, event, MAC, end, command-reply and tag handlers. Reply handlers take
 * the oldest pending code, so replies are matched only by order and requests must be issued one at
 * a time. The state field decides which requests are accepted and which listener callback a tag
 * line reaches; unsolicited reader events become MSG_* codes posted to handler. connect must
 * succeed before any other request does.
 */
package jp.co.ralnelia.uhfrfid.dotr_android;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.Handler;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * DOTRシリーズの制御を行うクラス.
 */
class DotrReader {

    // Msg ID
    static final int MSG_DISCONNECTED = 2;
    /**
     * These codes are posted to handler: MSG_RETRY by processIncomingLine when a handshake line is
     * not "$>", MSG_DISCONNECTED by the Disconnect reply and by power-off or link-down events,
     * MSG_LINK_LOST when the link drops while READY or BT_CHANGING, and the four trigger codes by
     * the "$trigger=" events.
     */
    static final int MSG_RETRY = 3;
    static final int MSG_TRIGGER_ON = 4;
    static final int MSG_TRIGGER_OFF = 5;
    static final int MSG_LINK_LOST = 6;
    static final int MSG_TRIGGER_ALT_ON = 7;
    static final int MSG_TRIGGER_ALT_OFF = 8;
    private static final String LOG_TAG = "DOTR_Util"; //ログ用
    // Prefix
    public static final String EMPTY = "";
    /**
     * Bluetooth name prefixes checked by connect to pick deviceModel; a DOTR* prefix and its TSS*
     * counterpart map to the same model and differ only in legacyProtocol.
     */
    private static final String PREFIX_HQ_UHF = "HQ_UHF_READER";
    private static final String PREFIX_DOTR2100 = "DOTR2100-";
    private static final String PREFIX_DOTR2200 = "DOTR2200-";
    private static final String PREFIX_TSS91JJ = "TSS91JJ-";
    private static final String PREFIX_TSS92JJ = "TSS92JJ-";
    private static final String PREFIX_TSS2100 = "TSS2100-";
    private static final String PREFIX_TSS2200 = "TSS2200-";
    // Period
    int currentPeriod;
    /**
     * Holds the active time last given to startHeartbeat; resetPeriod copies it back into
     * currentPeriod whenever a 900/910/920 reader sends any line, so incoming traffic restores the
     * full period.
     */
    int scanPeriod;

    /**
     * Built by resetSender and rebuilt there whenever the reader is not connected; release closes
     * it and sets it to null.
     */
    CommandSender commandSender;
    /**
     * Read into a local or checked for null before every callback, so running without a listener
     * only drops the notifications.
     */
    OnDotrEventListener eventListener;
    /**
     * Written only through setConnected, which also clears device when the value becomes false.
     */
    boolean connected;
    // BD Device
    BluetoothDevice device;
    /**
     * Bluetoothアダプター.
     */
    private BluetoothAdapter bluetoothAdapter;

    /**
     * ハートビートタイムアウト値.
     */
    private final int heartbeatTimeout = 6000;

    /**
     * ハートビート送信間隔.
     */
    private final int heartbeatInterval = 1500;

    /**
     * 応答コマンドタイムアウト値.
     */
    private final long commandTimeout = 3000;
    /**
     * Bluetooth接続タイムアウト値.
     */
    private final long btConnectTimeout = 5000;
    /**
     * リーダーに対する接続タイムアウト値
     */
    private final long connectTimeout = 5000;

    /**
     * ポーリング間隔.
     */
    private final long pollIntervalMs = 100;

    /**
     * Minimum firmware versions compared by isFirmwareAtLeast: 1.4.9 gates the use of
     * maxRadioPower in setRadioPower, and 1.4.15 gates lockTagMemory on 900/910/920 models.
     */
    private final String version149 = "1.4.9";
    private final String version1415 = "1.4.15";
    private final String version1418 = "1.4.18";
    /**
     * Set from outside to break the stop/poll loops in waitForInventoryIdle and waitForScanIdle;
     * connect clears it before each connection attempt.
     */
    volatile boolean aborted = false;
    /**
     * Base for the TIME= value of inventory reports (connect time in ms plus the reader's t=
     * value); replaced after every successful connect.
     */
    private Date connectTime = new Date();
    /**
     * EPCs already reported while dedupEnabled is true; handleTagResponse adds each new EPC, and
     * only clearTagFilter empties it, so a tag stays suppressed across operations until then.
     */
    private MessageQueue tagFilter = new MessageQueue();
    /**
     * 応答待ちのコマンドを保持するキュー.
     */
    private volatile MessageQueue pendingCommands = new MessageQueue();
    /**
     * 制御状態.
     */
    private ReaderState state = ReaderState.NONE;
    /**
     * モデル識別
     */
    private DotrModel deviceModel = DotrModel.Unknown;
    /**
     * Chosen per name prefix in connect; unknown or missing names fall back to true.
     */
    private boolean legacyProtocol = true;
    /**
     * 1.4.13のチャンネルリスト
     */
    private EnChannel[] cachedChannels = new EnChannel[]{
            EnChannel.Ch05, EnChannel.Ch11, EnChannel.Ch17, EnChannel.Ch23, EnChannel.Ch24,
            EnChannel.Ch25, EnChannel.Ch26, EnChannel.Ch27, EnChannel.Ch28, EnChannel.Ch29,
            EnChannel.Ch30, EnChannel.Ch31, EnChannel.Ch32, EnChannel.Ch33, EnChannel.Ch34,
            EnChannel.Ch35, EnChannel.Ch36, EnChannel.Ch37, EnChannel.Ch38
    };
    /**
     * フィルター設定
     */
    boolean dedupEnabled = false; // Turn off by default

    // Monitor parameters
    Object lock = new Object();
    /**
     * Each *Done flag follows one pattern: its request method clears it before sending, the reply
     * handler sets it before calling notify, and the request returns it after the wait. A
     * timed-out or failed request therefore returns false.
     */
    volatile boolean connectResult = false;
    volatile boolean disconnected = false;
    volatile boolean inventoryDone = false;
    volatile boolean readDone = false;
    volatile boolean writeDone = false;
    volatile boolean accessMaskDone = false;
    volatile boolean uploadDone = false;
    volatile boolean clearDone = false;
    volatile boolean buzzerDone = false;
    volatile boolean powerOffDone = false;
    volatile boolean radioPowerDone = false;
    volatile boolean radioChannelDone = false;
    volatile boolean channel950Done = false;
    volatile boolean defaultParamDone = false;
    volatile boolean reportModeDone = false;
    volatile boolean systemTimeDone = false;
    /**
     * Empty until a GetFirmwareVersion reply carries a version. getFirmwareVersion clears it
     * before asking, and a "^" reply answering that request also leaves it empty.
     */
    volatile String firmwareVersion = "";
    /**
     * The -1 and Unknown values mean "not read"; each getter resets its field to this value before
     * asking, so a timeout returns it unchanged.
     */
    volatile EnBuzzerVolume buzzerVolume = EnBuzzerVolume.Unknown;
    volatile int powerOffDelay = -1;
    volatile int radioPower = -1;
    /**
     * Stays -1 until read; GetRadioPower replies are only converted while it is known, and
     * setRadioPower uses it as the upper limit.
     */
    volatile int maxRadioPower = -1;
    /**
     * The single-None array means no channel list has been parsed; getRadioChannels resets it to
     * this before each request.
     */
    volatile EnChannel[] radioChannels = new EnChannel[]{
            EnChannel.None
    };
    /**
     * Same convention as radioChannels, for the 950 channel list.
     */
    volatile EnChannel950[] radioChannels950 = new EnChannel950[]{
            EnChannel950.None
    };
    /**
     * Stays -1 unless the GetBatteryLevel reply's second field parses as an integer.
     */
    volatile int batteryLevel = -1;
    /**
     * Set by any successful setInventParam reply; setSession, setTagAccessFlag and setQValue
     * all share it.
     */
    volatile boolean inventParamSet = false;
    /**
     * session, qParam and tagAccessFlag are all filled by one GetInventParam reply; the NotSet and
     * -1 values make the set methods re-read them on 2100/2200 models.
     */
    volatile EnSession session = EnSession.NotSet;
    volatile int qParam = -1;
    volatile EnTagAccessFlag tagAccessFlag = EnTagAccessFlag.NotSet;
    /**
     * txCycle keeps only the first value of the GetTxCycle reply, and only when the reply has at
     * least three fields.
     */
    volatile boolean txCycleDone = false;
    volatile int txCycle = -1;
    /**
     * Result flag for readInventParam; the GetInventParam reply sets it only when all three
     * numbers parse.
     */
    volatile boolean inventParamOk = false;
    /**
     * Only changed through setHeartbeatDisabled, and only while disconnected; connect and
     * restoreDefaults skip the heartbeat while it is true.
     */
    volatile boolean heartbeatDisabled = false;
    /**
     * Completion flags for lockTagMemory, scanCode and setBluetoothName, following the same clear,
     * set and notify pattern.
     */
    volatile boolean lockDone = false;
    volatile boolean scanCodeDone = false;
    volatile boolean nameChangeDone = false;
    /**
     * Receives the MSG_* codes posted from processIncomingLine and handleEvent.
     */
    Handler handler = new EventHandler(this); // Event handler
    /**
     * Handed to each CommandSender by resetSender on rebuild and by setEventListener, so transport
     * callbacks reach this reader.
     */
    private BluetoothListener transportListener = new ListenerAdapter(this);
    /**
     * Non-null only while a heartbeat executor exists; stopScheduler shuts it down and clears the
     * reference.
     */
    ScheduledExecutorService scheduler = null;
    /**
     * The no-argument Handler binds to the Looper of the constructing thread, so the reader has to
     * be created on a thread that has one.
     */
    Handler mainHandler = new Handler();

    /**
     * Bytes parsed from the "$btmac" line; null before a reply arrives or when the hex text cannot
     * be parsed.
     */
    volatile byte[] macAddress = null;

    /**
     * コンストラクタ
     */
    public DotrReader() {
        super();
        // On the first call commandSender is null, so a bare sender is created without a listener;
        // setEventListener attaches the listener later.
        resetSender();
        // Also clears device, so connect never sees a stale device.
        setConnected(false);
    }

    /**
     * After a successful disconnect, pauses 500 ms before returning, only for DOTR2100/DOTR2200;
     * the interrupt is swallowed and the pause may end early.
     */
    private void delayForLegacyModule() {
        // The pause covers both DOTR2100 and DOTR2200 name prefixes, since connect maps the TSS
        // variants to the same models.
        if ((deviceModel == DotrModel.DOTR2100) || (deviceModel == DotrModel.DOTR2200)) {
            // 切断後に待機
            try {
                Thread.sleep(500);
            } catch (InterruptedException e1) {
                e1.getStackTrace();
            }
        }
    }

    /**
     * Reads session, Q and tag access flag in one request during connect; returns true only when
     * all three fields of the reply parsed.
     */
    private boolean readInventParam() {
        // モデル共通
        inventParamOk = false;

        if (!isReady()) {
            return inventParamOk;
        }

        // The code is enqueued before the request goes out, so a reply that arrives at once still
        // finds it at the head of the queue.
        pendingCommands.enqueue(CommandCode.GetInventParam);
        commandSender.requestInventParam();
        // The wait ends on notify or after commandTimeout, 3000 ms; the method then returns
        // whatever the GetInventParam reply stored in inventParamOk.
        synchronized (lock) {
            try {
                lock.wait(commandTimeout);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        return inventParamOk;
    }

    private boolean isReady() {
        // Any busy state such as INVENTORY, READ or SCAN_CODE makes this false, so request methods
        // refuse to start until an end= line or a handler restores READY.
        if (!isConnected()) {
            return false;
        }

        if (getState() != ReaderState.READY) {
            return false;
        }

        return true;
    }

    private void resetPeriod() {
        // Called for each received line from a 900/910/920 reader, restoring currentPeriod to the
        // full active time.
        currentPeriod = scanPeriod;
    }

    final void stopScheduler() {
        if (scheduler != null) {
            // shutdown stops further scheduled runs; dropping the reference makes the next
            // startHeartbeat build a new executor.
            scheduler.shutdown();
            scheduler = null;
        }
    }

    /**
     * Restarts the heartbeat from scratch; with connect's values the task runs every 1500 ms,
     * first after 1500 ms, with a 6000 ms active time.
     */
    private void startHeartbeat(int activeTime, int interval) {
        // Any previous heartbeat is stopped first, so at most one executor stays referenced by
        // scheduler.
        if (scheduler != null) {
            stopScheduler();
        }

        // Save
        scanPeriod = activeTime;
        if (commandSender != null) {
            // The active time is also handed to the sender; the null check allows a heartbeat
            // restart after release has cleared the sender.
            commandSender.setOnline(activeTime);
        }

        // スキャン時間
        currentPeriod = scanPeriod;

        // ハートビート用スケジューラー
        scheduler = Executors.newSingleThreadScheduledExecutor();

        // 指定された周期でタスクを実行
        scheduler.scheduleAtFixedRate(new HeartbeatTask(this, interval, activeTime),
                interval,
                interval,
                TimeUnit.MILLISECONDS);
    }

    /**
     * エラー応答を解析します.
     *
     * @param data       応答データ文字列
     * @param dataSplite 応答データをカンマで分割した配列
     */
    private synchronized void handleError(String data, String[] dataSplite) {
        // The local copy of the listener is what gets checked for null and then called, so a
        // listener swapped between those two steps does not matter.
        OnDotrEventListener eventListener;
        String output;

        // err= means the reader accepted the command and then failed; this answers the oldest
        // pending command, so later replies still line up with their own commands, and wakes the
        // waiter, whose Done flag is still false, so the request reports failure without waiting
        // out the timeout.
        if (data.indexOf("err=") == 0) { // 指令が無事に受信されたが、その後の処理が失敗した。
            pendingCommands.poll();
            synchronized (lock) {
                lock.notify();
            }
        } else if (data.indexOf("err_tag=") == 0) {
            // タグからのエラーコードの取得
            int errorCode = Integer.parseInt(dataSplite[0].replace("err_tag=", ""));
            // The code is parsed as a decimal before the EPC is checked; a line with no EPC field
            // or a short one is dropped with no callback. For example, "err_tag=16,e=30001111abcd"
            // gives code 16, printed as 0x10, and EPC "30001111".
            if (dataSplite.length < 2) {
                // 対象データなし
                return;
            }

            // EPCを取得
            String epc = dataSplite[1].replace("e=", "");
            if (epc.length() < 4) {
                // 対象データなし
                return;
            }
            // The last four characters of the e= field are dropped, so the EPC matches the form
            // used by handleTagResponse.
            epc = epc.substring(0, epc.length() - 4);
            output = "ERR:" + ReaderProtocol.describeTagError(errorCode) + "(Tag Error Code:"
                    + String.format("0x%1$02X", errorCode) + "),EPC:" + epc;

            // Only READ, WRITE and LOCK deliver the message; a tag error in any other state is
            // discarded.
            switch (getState()) {
                case READ: // Read
                    eventListener = this.eventListener;

                    if (eventListener != null) {
                        eventListener.onReadTagData("", output);
                    }
                    break;
                case WRITE: // Write
                    eventListener = this.eventListener;

                    if (eventListener != null) {
                        eventListener.onWriteTagData(output);
                    }
                    break;
                case LOCK:
                    eventListener = this.eventListener;

                    if (eventListener != null) {
                        eventListener.onTagMemoryLocked(output);
                    }
                    break;
            }
        } else if (data.indexOf("err_op=") == 0) {
            // 操作からのエラーコードの取得(通信モジュールからのエラー)
            int errorCode = Integer.parseInt(dataSplite[0].replace("err_op=", ""));
            if (dataSplite.length < 2) {
                // 対象データなし
                return;
            }

            // EPCを取得
            String epc = dataSplite[1].replace("e=", "");
            if (epc.length() < 4) {
                // 対象データなし
                return;
            }
            epc = epc.substring(0, epc.length() - 4);
            // Produces, for example, "ERR:<text>(Module Error Code:0x05),EPC:30001111".
            output = "ERR:" + ReaderProtocol.describeDeviceError(errorCode, deviceModel)
                    + "(Module Error Code:" + String.format("0x%1$02X", errorCode)
                    + "),EPC:" + epc;

            switch (getState()) {
                case READ: // Read
                    eventListener = this.eventListener;

                    if (eventListener != null) {
                        eventListener.onReadTagData("", output);
                    }
                    break;
                case WRITE: // Write
                    eventListener = this.eventListener;

                    if (eventListener != null) {
                        eventListener.onWriteTagData(output);
                    }
                    break;
                case LOCK:
                    eventListener = this.eventListener;

                    if (eventListener != null) {
                        eventListener.onTagMemoryLocked(output);
                    }
                    break;
            }
        } else if (data.indexOf("err_scn=") == 0) {
            if (dataSplite.length < 1) {
                return;
            }

            // スキャナーからのエラーコードの取得
            int errorCode = Integer.parseInt(dataSplite[0].replace("err_scn=", ""));
            output = "ERR:" + ReaderProtocol.describeScannerError(errorCode)
                    + "(Scanner Error Code:" + String.format("0x%1$02X", errorCode) + ")";

            // Delivered only while scanCode has put the reader into SCAN_CODE.
            switch (getState()) {
                case SCAN_CODE:
                    eventListener = this.eventListener;

                    if (eventListener != null) {
                        eventListener.onScanCode(output);
                    }
                    break;
            }
        } else {
            return;
        }
    }

    /**
     * 受信データを処理します.
     *
     * @param response データ
     */
    synchronized void processIncomingLine(String response) {
        // Null or empty lines are ignored before any state change, so they do not restore the
        // heartbeat period.
        if ((response == null) || (response.length() <= 0)) {
            return;
        }

        // Everything after this works on the lowercase text, so all prefix tests are
        // case-insensitive and EPCs, read data and scan codes reach listeners in lowercase.
        String lowerResponse = response.toLowerCase();
        // The -1 limit keeps trailing empty fields, e.g. "ok,5," splits into three elements, so
        // the field counts checked by the handlers match the raw line.
        String[] dataSplit = lowerResponse.split(",", -1);

        // 発送タイマー初期化
        if (isConnected() && (lowerResponse.length() > 0)) {
            // Any received line counts as a sign of life for the heartbeat, but only on models
            // that run one.
            if ((deviceModel == DotrModel.DOTR900) || (deviceModel == DotrModel.DOTR910)
                    || (deviceModel == DotrModel.DOTR920)) {
                // 受信データがあれば止めない
                resetPeriod();
            }
        }

        // Before setConnected(true), only the handshake and heartbeat-timeout states react; every
        // other line is dropped, including replies that arrive too late for connect.
        if (!isConnected()) {
            switch (getState()) {
                case DOTR_CONNECTING:
                    // A line starting with "$>" completes the reader handshake; the state changes
                    // before notify so connect's loop sees DOTR_CONNECT when it wakes.
                    if (lowerResponse.indexOf("$>") == 0) { // OK
                        setState(ReaderState.DOTR_CONNECT);

                        synchronized (lock) {
                            lock.notify();
                        }

                        // ping応答
                        commandSender.ping();
                    } else { // retry
                        // Any other line during the handshake asks the event handler to retry,
                        // while connect keeps resending its own request up to three times.
                        handler.sendEmptyMessage(MSG_RETRY);
                    }
                    break;
                case HEARTBEAT_TIMEOUT:
                    // In HEARTBEAT_TIMEOUT, any line that arrives closes the transport, drops
                    // pending codes and returns to NONE.
                    setConnected(false);
                    commandSender.close();
                    pendingCommands.clear();
                    setState(ReaderState.NONE);
                    break;
            }
            return;
        }

        /** 送信データの応答 */
        if (lowerResponse.contains("^")) {
            // A line starting with "^" counts only while GetFirmwareVersion is pending and is
            // dropped otherwise; a "^" anywhere else in the line always goes to handleAckResponse.
            if ((lowerResponse.indexOf("^") == 0) &&
                    ((pendingCommands.isEmpty() || !pendingCommands.contains(
                            CommandCode.GetFirmwareVersion)))) {
                // 接続時ファームバージョン取得以外
                return;
            }
            handleAckResponse(lowerResponse);
            return;
        }

        /** エラーの応答 */
        if ((lowerResponse.indexOf("err_") == 0) || (lowerResponse.indexOf("err=") == 0)) {
            handleError(lowerResponse, dataSplit);
            return;
        }

        /** 発送データの応答 */
        if ((lowerResponse.indexOf("$") == 0) && (!(lowerResponse.indexOf("$btmac") == 0))) {
            handleEvent(lowerResponse, dataSplit);
            return;
        }

        if (lowerResponse.indexOf("$btmac") == 0) {
            // 応答待ちのコマンドを取り出す
            if (!pendingCommands.isEmpty()) {
                // Removes the head code without checking that it is GetMacAddress, then parses the
                // second field, e.g. "$btmac,0011aabbccdd" gives six bytes.
                pendingCommands.poll();
            }

            macAddress = hexToBytes(dataSplit[1]);

            synchronized (lock) {
                lock.notify();
            }
            return;
        }

        // end= lines close a running inventory, read, write, upload, lock or scan by returning the
        // state to READY.
        if (lowerResponse.indexOf("end=") == 0) {
            handleEndResponse(lowerResponse, dataSplit);
            return;
        }

        // "ok,e=" lines are tag results; any other ok line answers the oldest pending command and
        // is ignored when nothing is pending.
        if (lowerResponse.startsWith("ok") || lowerResponse.startsWith(">ok")) {
            // タグ検索モード
            if (lowerResponse.indexOf("ok,e=") == 0) {
                handleTagResponse(lowerResponse, dataSplit);
            } else {
                // Get系以外
                if (pendingCommands.isEmpty()) {
                    return;
                }

                handleCommandResponse(lowerResponse, dataSplit);
            }
            return;
        }

        // Lines matching no prefix are treated as tag data and routed by the current state.
        handleTagResponse(lowerResponse, dataSplit);
    }


    /**
     * 終了応答を処理します.
     *
     * @param data       応答データ文字列
     * @param dataSplite 応答データをカンマで分割した配列
     */
    private synchronized void handleEndResponse(String data, String[] dataSplite) {
        // Only this exact end line wakes a waiter; other end= lines just set READY, and the
        // pollers in waitForInventoryIdle and waitForScanIdle see that on their next 100 ms check.
        if (data.equalsIgnoreCase("end=-1,sc.start")) {
            setState(ReaderState.READY);

            synchronized (lock) {
                lock.notify();
            }
            return;
        }

        if (data.indexOf("end=") == 0) {
            setState(ReaderState.READY);
        }
    }

    /**
     * Clearing connected also drops device, so connect re-resolves the device on the next call.
     */
    private void setConnected(boolean connected) {
        // Clearing device here means connect cannot reuse a device from an earlier session after a
        // disconnect or link loss.
        this.connected = connected;

        if (!connected) {
            device = null;
        }
    }

    private synchronized void handleAckResponse(String rawResponse) {
        // Removes the oldest pending code whatever it is; only setRadioChannel and
        // GetFirmwareVersion get special handling, and every other code is just dequeued before
        // the waiter is woken.
        CommandCode cmd = (CommandCode) pendingCommands.poll();

        switch (cmd) {
            case setRadioChannel:
                // A "^" reply counts as success for a channel, so setRadioChannel accepts either
                // reply form.
                radioChannelDone = true;

                break;
            case GetFirmwareVersion:
                firmwareVersion = "";
                break;
        }

        synchronized (lock) {
            lock.notify();
        }
    }


    /**
     * 受信データを処理します.
     *
     * @param data       応答データ文字列
     * @param dataSplite 応答データをカンマで分割した配列
     */
    private synchronized void handleCommandResponse(String data, String[] dataSplite) {
        // The code is removed before the reply is examined, so each ok line consumes exactly one
        // pending command even when it carries no value.
        CommandCode cmd = (CommandCode) pendingCommands.poll();

        if (data.indexOf("err") == 0) {
            synchronized (lock) {
                lock.notify();
            }
            return;
        }

        // Every case stores its flag or parsed value before calling notify, so the woken request
        // sees the result. ChangeName and unknown codes reach the notify at the end of the method.
        switch (cmd) {
            // Connect replies do not wake anyone; connect waits on the handshake instead.
            case Connect:
                return;

            case Disconnect:
                disconnected = true;
                // Connected must be false before resetSender, which keeps the current sender while
                // connected and would otherwise skip the rebuild.
                setConnected(false);

                resetSender();

                // Any codes still waiting are discarded, so replies from a later connection start
                // with an empty queue.
                pendingCommands.clear();
                setState(ReaderState.NONE);

                // Notify command finished
                synchronized (lock) {
                    lock.notify();
                }

                // Posted after notify, so disconnect can return before the handler acts on the
                // stop.
                handler.sendEmptyMessage(MSG_DISCONNECTED);
                return;

            case ScanCode:
                scanCodeDone = true;

                // Notify command finished
                synchronized (lock) {
                    lock.notify();
                }
                return;

            case StopScan:
                // Notify command finished
                synchronized (lock) {
                    lock.notify();
                }
                return;

            case Stop:
                // Notify command finished
                synchronized (lock) {
                    lock.notify();
                }
                return;

            case SetTagAccessMask:
                accessMaskDone = true;

                // Notify command finished
                synchronized (lock) {
                    lock.notify();
                }
                return;

            case InventoryTag:
                inventoryDone = true;

                // Notify command finished
                synchronized (lock) {
                    lock.notify();
                }
                return;

            case ReadTag:
                readDone = true;

                // Notify command finished
                synchronized (lock) {
                    lock.notify();
                }
                return;
            case WriteTag:
                writeDone = true;

                // Notify command finished
                synchronized (lock) {
                    lock.notify();
                }
                return;

            case UploadMemoryTag:
                uploadDone = true;

                // Notify command finished
                synchronized (lock) {
                    lock.notify();
                }
                return;

            case ClearMemoryTag:
                clearDone = true;

                // Notify command finished
                synchronized (lock) {
                    lock.notify();
                }
                return;

            case LockTagMemory:
                lockDone = true;

                // Notify command finished
                synchronized (lock) {
                    lock.notify();
                }
                return;

            case GetFirmwareVersion:
                if (dataSplite.length >= 2) {
                    // "ok,ver=1.4.15" gives "1.4.15"; a reply with no second field leaves the
                    // version empty, which connect treats as failure on 900/910/920.
                    firmwareVersion = dataSplite[1].replace("ver=", "");
                }

                // Notify command finished
                synchronized (lock) {
                    lock.notify();
                }
                return;

            // The $btmac branch of processIncomingLine handles the actual MAC reply.
            case GetMacAddress:
                // Dequeued without notify; the "$btmac" branch of processIncomingLine wakes
                // getMacAddress once the address line arrives.
                return;

            case setBuzzerVolume:
                buzzerDone = true;

                // Notify command finished
                synchronized (lock) {
                    lock.notify();
                }
                return;

            case setPowerOffDelay:
                powerOffDone = true;

                // Notify command finished
                synchronized (lock) {
                    lock.notify();
                }
                return;

            case setRadioPower:
                radioPowerDone = true;

                // Notify command finished
                synchronized (lock) {
                    lock.notify();
                }
                return;

            case setRadioChannel:
                radioChannelDone = true;

                // Notify command finished
                synchronized (lock) {
                    lock.notify();
                }
                return;

            case setDefaultParameter:
                defaultParamDone = true;

                // Notify command finished
                synchronized (lock) {
                    lock.notify();
                }
                return;

            case setInventoryReportMode:
                reportModeDone = true;

                // Notify command finished
                synchronized (lock) {
                    lock.notify();
                }
                return;

            case setSystemTime:
                systemTimeDone = true;

                // Notify command finished
                synchronized (lock) {
                    lock.notify();
                }
                return;

            case setTxCycle:
                txCycleDone = true;

                // Notify command finished
                synchronized (lock) {
                    lock.notify();
                }
                return;

            case setInventParam:
                inventParamSet = true;

                // Notify command finished
                synchronized (lock) {
                    lock.notify();
                }
                return;

            case setRadioChannel950:
                channel950Done = true;

                synchronized (lock) {
                    lock.notify();
                }
                return;

            case GetBuzzerVolume:
                if (dataSplite.length >= 2) {
                    try {
                        // 0, 1 and 2 map to Mute, Low and High; any other number gives Unknown,
                        // and a non-number leaves Unknown from getBuzzerVolume.
                        switch (Integer.valueOf(dataSplite[1])) {
                            case 0:
                                buzzerVolume = EnBuzzerVolume.Mute;
                                break;
                            case 1:
                                buzzerVolume = EnBuzzerVolume.Low;
                                break;
                            case 2:
                                buzzerVolume = EnBuzzerVolume.High;
                                break;
                            default:
                                buzzerVolume = EnBuzzerVolume.Unknown;
                                break;
                        }
                    } catch (NumberFormatException ex) {
                        ex.getStackTrace();
                    }
                }

                synchronized (lock) {
                    lock.notify();
                }
                return;

            case GetPowerOffDelay:
                if (dataSplite.length >= 2) {
                    // "ok,600" gives 600.
                    powerOffDelay = Integer.valueOf(dataSplite[1]);
                }

                synchronized (lock) {
                    lock.notify();
                }
                return;

            case GetRadioPower:
                // The reply is an offset from the maximum, so maxRadioPower must be known. With a
                // maximum of 30, "-4.6" rounds to -5 and gives 25; with an unknown maximum,
                // radioPower stays -1.
                if ((dataSplite.length >= 2) && (maxRadioPower != -1)) {
                    try {
                        radioPower = maxRadioPower + Math.round(Float.valueOf(dataSplite[1]));
                    } catch (Exception ex) {
                        ex.getStackTrace();
                    }
                }

                synchronized (lock) {
                    lock.notify();
                }
                return;

            // Rounded to the nearest integer, e.g. "27.4" gives 27; getMaxRadioPower then treats
            // 29 as 30.
            case GetMaxRadioPower:
                if (dataSplite.length >= 2) {
                    try {
                        maxRadioPower = Math.round(Float.valueOf(dataSplite[1]));
                    } catch (Exception ex) {
                        ex.getStackTrace();
                    }
                }

                synchronized (lock) {
                    lock.notify();
                }
                return;

            case GetRadioChannel:
                if (dataSplite.length >= 2) {
                    // 使用可能なチャンネルリスト
                    ArrayList<EnChannel> channels = new ArrayList<>();
                    boolean isPresent;

                    // Walks the enum, not the reply, so the result follows declaration order and
                    // skips reply values that match no constant. Reply "ok,5,11" keeps each
                    // constant whose getValue() prints as "5" or "11".
                    for (EnChannel channel : EnChannel.values()) {
                        isPresent = false;
                        String checkChannel = String.valueOf(channel.getValue());

                        for (int i = 1; i < dataSplite.length; i++) {
                            if (dataSplite[i].equals(checkChannel)) {
                                isPresent = true;
                                break;
                            }
                        }

                        if (isPresent) {
                            channels.add(channel);
                        }
                    }

                    // Switch
                    radioChannels = channels.toArray(new EnChannel[0]);
                }

                synchronized (lock) {
                    lock.notify();
                }
                return;

            case GetBatteryLevel:
                // A non-numeric field leaves batteryLevel at -1, the value getBatteryLevel set
                // before asking.
                if (dataSplite.length >= 2) {
                    try {
                        batteryLevel = Integer.valueOf(dataSplite[1]);
                    } catch (Exception ex) {
                        ex.getStackTrace();
                    }
                }

                synchronized (lock) {
                    lock.notify();
                }
                return;

            case GetTxCycle:
                // Three fields are required but only the first value is kept, e.g. "ok,100,100"
                // gives 100.
                if (dataSplite.length >= 3) {
                    txCycle = Integer.valueOf(dataSplite[1]);
                }

                synchronized (lock) {
                    lock.notify();
                }
                return;

            case GetInventParam:
                // Needs session, Q and flag fields. "ok,1,4,0" gives Session1, Q 4 and FlagA. A
                // bad field after a good one leaves the earlier fields updated but inventParamOk
                // false.
                if (dataSplite.length >= 4) {
                    try {
                        // Session
                        switch (Integer.valueOf(dataSplite[1])) {
                            case 0:
                                session = EnSession.Session0;
                                break;
                            case 1:
                                session = EnSession.Session1;
                                break;
                            case 2:
                                session = EnSession.Session2;
                                break;
                            case 3:
                                session = EnSession.Session3;
                                break;
                            default:
                                session = EnSession.NotSet;
                                break;
                        }

                        // Q値
                        qParam = Integer.valueOf(dataSplite[2]);

                        // 浮遊タグ対策設定
                        switch (Integer.valueOf(dataSplite[3])) {
                            case 0:
                                tagAccessFlag = EnTagAccessFlag.FlagA;
                                break;
                            case 1:
                                tagAccessFlag = EnTagAccessFlag.FlagB;
                                break;
                            case 2:
                                tagAccessFlag = EnTagAccessFlag.FlagAandB;
                                break;
                            default:
                                tagAccessFlag = EnTagAccessFlag.NotSet;
                                break;
                        }

                        inventParamOk = true;
                    } catch (NumberFormatException ex) {
                        ex.getStackTrace();
                        inventParamOk = false;
                    }

                }

                synchronized (lock) {
                    lock.notify();
                }
                return;

            case GetRadioChannel950:
                if (dataSplite.length >= 2) {
                    // 使用可能なチャンネルリスト
                    ArrayList<EnChannel950> channels = new ArrayList<>();
                    boolean isPresent;

                    // Same matching as GetRadioChannel, over the EnChannel950 constants.
                    for (EnChannel950 channel : EnChannel950.values()) {
                        isPresent = false;
                        String checkChannel = String.valueOf(channel.getValue());

                        for (int i = 1; i < dataSplite.length; i++) {
                            if (dataSplite[i].equals(checkChannel)) {
                                isPresent = true;
                                break;
                            }
                        }

                        if (isPresent) {
                            channels.add(channel);
                        }
                    }

                    // Switch
                    radioChannels950 = channels.toArray(new EnChannel950[0]);
                }

                synchronized (lock) {
                    lock.notify();
                }
                return;

            case ChangeName:
                // Notified here and again after the switch; a second notify with no thread waiting
                // has no effect.
                nameChangeDone = true;

                // Notify command finished
                synchronized (lock) {
                    lock.notify();
                }
                break;

            default:
                break;
        }

        synchronized (lock) {
            lock.notify();
        }
    }

    /**
     * Sent during connect with offset 0; its result decides whether a 900/910/920 connection is
     * kept.
     */
    private boolean sendSystemTime(int timeOffset) {
        systemTimeDone = false;

        // Called by connect right after READY is set with offset 0; for 900/910/920 a false result
        // aborts the connection.
        if (!isReady()) {
            return systemTimeDone;
        }

        pendingCommands.enqueue(CommandCode.setSystemTime);
        commandSender.setSystemTime(timeOffset);
        synchronized (lock) {
            try {
                lock.wait(commandTimeout);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        return systemTimeDone;
    }

    /**
     * タグの受信データを処理します.
     *
     * @param data       応答データ文字列
     * @param dataSplite 応答データをカンマで分割した配列
     */
    private synchronized void handleTagResponse(String data, String[] dataSplite) {
        String result;
        // The state is read once, so one line is handled by one state even if another thread
        // changes it meanwhile.
        ReaderState state = getState();

        // EPCを取得する
        switch (state) {
            case READ: // Read
                // "0123abcd,e=30001111aaaa" reports read data "0123abcd" for EPC "30001111"; a
                // line with no EPC field gives no callback.
                if (dataSplite.length >= 2) {
                    result = dataSplite[1].replace("e=", "");

                    if (result.length() < 4) {
                        // 対象データなし
                        return;
                    }

                    result = result.substring(0, result.length() - 4);

                    // 同じタグは送信しない 重複チェック
                    if (isDedupEnabled()) {
                        if (tagFilter.contains(result)) {
                            return;
                        } else {
                            tagFilter.enqueue(result);
                        }
                    }

                    String readData = dataSplite[0];

                    if (eventListener != null) {
                        eventListener.onReadTagData(readData, result);
                    }
                }
                break;
            case WRITE: // Write
                if (dataSplite.length >= 2) {
                    result = dataSplite[1].replace("e=", "");

                    if (result.length() < 4) {
                        // 対象データなし
                        return;
                    }

                    result = result.substring(0, result.length() - 4);

                    // 同じタグは送信しない 重複チェック
                    if (isDedupEnabled()) {
                        if (tagFilter.contains(result)) {
                            return;
                        } else {
                            tagFilter.enqueue(result);
                        }
                    }

                    if (eventListener != null) {
                        eventListener.onWriteTagData(result);
                    }
                }
                break;
            case LOCK:
                if (dataSplite.length >= 2) {
                    result = dataSplite[1].replace("e=", "");

                    if (result.length() < 4) {
                        // 対象データなし
                        return;
                    }

                    result = result.substring(0, result.length() - 4);

                    // 同じタグは送信しない 重複チェック
                    if (isDedupEnabled()) {
                        if (tagFilter.contains(result)) {
                            return;
                        } else {
                            tagFilter.enqueue(result);
                        }
                    }

                    if (eventListener != null) {
                        eventListener.onTagMemoryLocked(result);
                    }
                }
                break;
            case SCAN_CODE:
                // The whole first field is passed on as the scanned code, with no length check.
                result = dataSplite[0];

                if (eventListener != null) {
                    eventListener.onScanCode(result);
                }
                break;
            case UPLOAD:
                if (dataSplite.length >= 2) {
                    // The EPC follows the first ":" of the first field. "x:30001111aaaa,c=3"
                    // becomes "30001111,COUNT=3". Upload lines are not filtered for duplicates.
                    result = dataSplite[0].split(":", -1)[1];

                    if (result.length() < 4) {
                        // 対象データなし
                        return;
                    }

                    // EPCを取得
                    result = result.substring(0, result.length() - 4);

                    if (dataSplite.length >= 2) {
                        // 数を置き換え
                        String count = dataSplite[1].replace("c=", "COUNT=");

                        result = result + "," + count;

                        if (eventListener != null) {
                            eventListener.onUploadTagData(result);
                        }
                    }
                }
                break;

            case INVENTORY:
                // Here the first field is the EPC itself, with the same four trailing characters
                // stripped.
                result = dataSplite[0];

                if (result.length() < 4) {
                    // 対象データなし
                    return;
                }

                // EPCを取得
                result = result.substring(0, result.length() - 4);

                // 同じタグは送信しない 重複チェック
                if (isDedupEnabled()) {
                    if (tagFilter.contains(result)) {
                        return;
                    } else {
                        tagFilter.enqueue(result);
                    }
                }

                // Trace: "30001111aaaa,s=-60,t=1500" with connectTime 1000000 ms becomes
                // "30001111aaaa,RSSI=-60,TIME=1001500", and the rebuild below gives
                // "30001111,RSSI=-60,TIME=1001500".
                String message = data;

                // Alt
                message = message.replace("s=", "RSSI=");

                if (dataSplite.length >= 2) {
                    for (String item : dataSplite) {
                        // Only the first t= field is converted; its whole text, e.g. "t=1500", is
                        // replaced in the message.
                        if (item.startsWith("t=")) {
                            message = message.replace(item,
                                    "TIME=" + String.valueOf(
                                            connectTime.getTime() + Long.valueOf(
                                                    item.replace("t=", ""))));
                            break;
                        }
                    }
                }

                // メッセージ修正(EPCの後ろ4桁を除去)
                message = result + message.substring(result.length() + 4);

                if (eventListener != null) {
                    eventListener.onInventoryEPC(message);
                }
                break;

            default:
                break;
        }
    }

    /**
     * Each of the three parts is left-padded with zeros to five characters and the strings are
     * compared. 1.4.9 becomes "000010000400009" and 1.4.15 becomes "000010000400015", so 1.4.9 is
     * below 1.4.15. firmwareVersion needs three dot-separated parts as well.
     */
    private boolean isFirmwareAtLeast(String version) {
        String current = firmwareVersion;
        String[] parse = current.split("\\.", -1);
        String[] target = version.split("\\.", -1);

        // parse
        if (target.length != 3) {
            throw new IllegalArgumentException("パラメータの形式が正しくありません");
        }

        current = "";
        current += String.format("%5s", parse[0]).replace(' ', '0');
        current += String.format("%5s", parse[1]).replace(' ', '0');
        current += String.format("%5s", parse[2]).replace(' ', '0');

        version = "";
        version += String.format("%5s", target[0]).replace(' ', '0');
        version += String.format("%5s", target[1]).replace(' ', '0');
        version += String.format("%5s", target[2]).replace(' ', '0');

        return current.compareTo(version) >= 0;
    }

    /**
     * Two hex digits make one byte, e.g. "0a1b" gives {0x0a, 0x1b}; an odd length or a non-hex
     * digit raises an exception inside the loop, and the method returns null.
     */
    private byte[] hexToBytes(String data) {
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();

            for (int i = 0; i < data.length(); ) {
                int first = Integer.parseInt(data.substring(i++, i), 16);
                int second = Integer.parseInt(data.substring(i++, i), 16);

                first = (first * 16 + second);
                baos.write(first);
            }

            return baos.toByteArray();
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * Both accessors are synchronized on this, the same monitor as the handlers, so the reply
     * thread and the request threads see the latest state.
     */
    private synchronized ReaderState getState() {
        return this.state;
    }

    synchronized void setState(ReaderState state) {
        this.state = state;
    }


    private synchronized void handleEvent(String data, String[] dataSplite) {
        // Power-off is acted on only for DOTR2100/DOTR2200. It counts as an intended disconnect
        // while STOPPING, as link loss while READY, and as a disconnect in any other state.
        if (data.indexOf("$pwr=0") == 0) { // 電源が切れる
            Log.d(LOG_TAG, "[PROCS]processTransmissionPacket : " + data);

            if ((deviceModel == DotrModel.DOTR2100) || (deviceModel == DotrModel.DOTR2200)) {
                switch (getState()) {
                    case STOPPING:
                        handler.sendEmptyMessage(MSG_DISCONNECTED);

                        break;
                    case READY:
                        handler.sendEmptyMessage(MSG_LINK_LOST);
                        break;
                    default:
                        handler.sendEmptyMessage(MSG_DISCONNECTED);
                        break;
                }
            }
            return;
        }

        // Low-battery notices and lines starting with $releaseDeviceManager are consumed with no
        // action.
        if (data.indexOf("$lowbat=1") == 0) { // 低電圧
            return;
        }

        if (data.indexOf("$releaseDeviceManager") == 0) { // ファームアップ
            return;
        }

        // Trigger values 0 to 3 map to off, on, alt off and alt on; the handler receives them on
        // its own thread.
        if (data.indexOf("$trigger=0") == 0) { // Trigger off
            handler.sendEmptyMessage(MSG_TRIGGER_OFF);
            return;
        }

        if (data.indexOf("$trigger=1") == 0) { // Trigger on
            handler.sendEmptyMessage(MSG_TRIGGER_ON);
            return;
        }

        if (data.indexOf("$trigger=2") == 0) { // Trigger alt off
            handler.sendEmptyMessage(MSG_TRIGGER_ALT_OFF);
            return;
        }

        if (data.indexOf("$trigger=3") == 0) { // Trigger alt on
            handler.sendEmptyMessage(MSG_TRIGGER_ALT_ON);
            return;
        }

        if (data.indexOf("$online=0") == 0) { // 接続断
            // The heartbeat stops first, then the link is marked down and the sender closed, so no
            // request can still be sent on the dead link.
            stopScheduler();

            // Terminate
            setConnected(false);
            commandSender.close();

            pendingCommands.clear();

            // 状態で通知を切り替える
            switch (getState()) {
                case STOPPING:
                    handler.sendEmptyMessage(MSG_DISCONNECTED);
                    break;
                case READY:
                // BT_CHANGING is left by setBluetoothName, so a link drop after a name change is
                // reported as link loss, the same as in READY.
                case BT_CHANGING:
                    handler.sendEmptyMessage(MSG_LINK_LOST);
                    break;
                default:
                    handler.sendEmptyMessage(MSG_DISCONNECTED);
                    break;
            }
        }
    }

    /**
     * コマンド送信オブジェクトの設定を行います.
     */
    final synchronized void resetSender() {
        if (commandSender == null) {
            commandSender = new CommandSender();
        } else {
            // A connected sender is kept; replacing it would cut the live link.
            if (isConnected()) {
                // 接続状態なので再作成不要
                return;
            }

            // The old sender is closed before a new one is made, and the new one gets the listener
            // at once so incoming lines are not lost.
            commandSender.close(); // 破棄
            commandSender = new CommandSender(); // 作成
            commandSender.setListener(transportListener); // リスナー設定
        }
    }

    /**
     * リソースを解放します.
     */
    private void release() {
        if (commandSender != null) {

            // The heartbeat is stopped before the link is torn down.
            if ((deviceModel == DotrModel.DOTR900) || (deviceModel == DotrModel.DOTR910) || (
                    deviceModel == DotrModel.DOTR920)) {
                stopScheduler();
            }
            // 完了待機
            waitForInventoryIdle();

            if (isConnected()) {
                // 切断送信
                commandSender.disconnect();
            }

            try {
                // The 500 ms pause gives the disconnect command time to go out before the sender
                // is closed.
                Thread.sleep(500);
            } catch (InterruptedException e1) {
                e1.printStackTrace();
            }

            commandSender.close();
            commandSender = null;
            pendingCommands.clear();
        }
    }

    /**
     * イベントリスナーを設定します.
     *
     * @param eventListener リスナー。
     */
    protected void setEventListener(OnDotrEventListener eventListener) {
        this.eventListener = eventListener;

        // The transport listener is attached to the existing sender, covering the one made on
        // first construction without a listener.
        if (commandSender != null) {
            commandSender.setListener(transportListener);
        }
    }

    /**
     * 送信データの重複フィルタ設定.
     */
    protected void setDedupEnabled(boolean enabled) {
        this.dedupEnabled = enabled;
    }

    /**
     * 送信データの重複フィルタ設定.
     */
    protected boolean isDedupEnabled() {
        return dedupEnabled;
    }

    /**
     * 無線出力の変更します.
     *
     * @param power 無線出力値．
     * @return 変更結果
     */
    protected boolean setRadioPower(int power) {
        radioPowerDone = false;

        if (!isReady()) {
            return radioPowerDone;
        }

        // 上限値
        int maxPower = 10;
        boolean isLegacySupport = (deviceModel == DotrModel.DOTR900)
                || (deviceModel == DotrModel.DOTR910) || (deviceModel == DotrModel.DOTR920);

        // For other models the maximum is fetched when still unknown; getMaxRadioPower is only
        // called when maxRadioPower is -1.
        if (isLegacySupport ? (isFirmwareAtLeast(version149) && (maxRadioPower != -1))
                : ((maxRadioPower != -1) || (getMaxRadioPower() >= 0))) {
            maxPower = maxRadioPower;
        }

        // Clamped into 0..maxPower, e.g. 35 with a maximum of 30 sends 30, and -3 sends 0.
        if (power < 0) {
            power = 0;
        } else if (power > maxPower) {
            power = maxPower;
        }

        // 負値で送信
        int devicePower = power * -1;
        pendingCommands.enqueue(CommandCode.setRadioPower);
        commandSender.setRadioPower(devicePower);
        synchronized (lock) {
            try {
                lock.wait(commandTimeout);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        return radioPowerDone;
    }

    /**
     * 動作モード時間変更を行います.
     *
     * @param timeoutSeconds   タイムアウト(秒)
     * @param batterySaverMode バッテリーセーバーモード
     * @return 変更結果
     */
    protected boolean setPowerOffDelay(int timeoutSeconds, boolean batterySaverMode) {
        powerOffDone = false;

        if (!isReady()) {
            return powerOffDone;
        }

        // Accepted range is 0 to 7200 seconds inclusive; this is checked only after isReady, so a
        // busy reader also returns false.
        if ((0 > timeoutSeconds) || (timeoutSeconds > 7200)) {
            return false;
        }

        pendingCommands.enqueue(CommandCode.setPowerOffDelay);
        commandSender.setPowerOffDelay(timeoutSeconds, batterySaverMode ? 1 : 0);
        synchronized (lock) {
            try {
                lock.wait(commandTimeout);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        return powerOffDone;
    }

    /**
     * タグメモリをロック・アンロックします.
     *
     * @param password   パスワード．
     * @param isSelect   Select
     * @param maskFlag   対象．
     * @param bitPointer 開始位置(bit)．
     * @param lockFlag   ロック・アンロック．
     * @return ロック・アンロック結果．
     */
    protected boolean lockTagMemory(long password, boolean isSelect, EnMaskFlag maskFlag,
            int bitPointer, EnTagLockFlag... lockFlag) {
        lockDone = false;

        // The firmware check runs before the password and ready checks, so older 900/910/920
        // firmware throws even when disconnected.
        if ((deviceModel == DotrModel.DOTR900) || (deviceModel == DotrModel.DOTR910)
                || (deviceModel == DotrModel.DOTR920)) {
            if (!isFirmwareAtLeast(version1415)) {
                throw new UnsupportedOperationException(
                        "このバージョンでは、このメソッドはサポートされません");
            }
        }

        // The password has to fit in 32 bits, 0 to 0xFFFFFFFF; it goes out as "0x" plus eight
        // lowercase hex digits, e.g. 0x12AB becomes "0x000012ab".
        if (0 > password) {
            return lockDone;
        }

        if (password > 0xFFFFFFFFL) {
            return lockDone;
        }

        if (!isReady()) {
            return lockDone;
        }

        if (lockFlag.length == 0) {
            return lockDone;
        }

        String hexPassword = String.format("0x%1$08x", password);

        // モードに応じてロック・アンロックを制御
        int mask = 0;
        int reset = 0;

        // Each flag marks its area in mask; Lock sets the matching bit in reset and Unlock clears
        // it, so a later flag for the same area wins. USERLock plus TIDUnlock gives mask 0x280 and
        // reset 0x200.
        for (EnTagLockFlag flag : lockFlag) {
            switch (flag) {
                case USERLock:
                    mask |= 0x200;
                    reset |= 0x200;
                    break;
                case USERUnlock:
                    mask |= 0x200;
                    reset &= ~0x200;
                    break;
                case TIDLock:
                    mask |= 0x80;
                    reset |= 0x80;
                    break;
                case TIDUnlock:
                    mask |= 0x80;
                    reset &= ~0x80;
                    break;
                case EPCLock:
                    mask |= 0x20;
                    reset |= 0x20;
                    break;
                case EPCUnlock:
                    mask |= 0x20;
                    reset &= ~0x20;
                    break;
                case AccessPwdLock:
                    mask |= 0x8;
                    reset |= 0x8;
                    break;
                case AccessPwdUnlock:
                    mask |= 0x8;
                    reset &= ~0x8;
                    break;
                case KillPwdLock:
                    mask |= 0x2;
                    reset |= 0x2;
                    break;
                case KillPwdUnlock:
                    mask |= 0x2;
                    reset &= ~0x2;
                    break;
                default:
                    break;
            }
        }

        // 空なら
        if (mask == 0) {
            return lockDone;
        }

        // Filter設定
        boolean enabled = (maskFlag == EnMaskFlag.SelectMask)
                || (maskFlag == EnMaskFlag.UnSelectMask);
        boolean session = (maskFlag == EnMaskFlag.SelectMask);
        commandSender.setSelectMask(isSelect, enabled, bitPointer, session);

        // LOCK is set before sending, so tag and error lines from this operation go to
        // onTagMemoryLocked.
        setState(ReaderState.LOCK); // ロック必須
        pendingCommands.enqueue(CommandCode.LockTagMemory);
        commandSender.lockTagMemory(mask, reset, hexPassword);

        synchronized (lock) {
            try {
                lock.wait(commandTimeout);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        return lockDone;
    }

    /**
     * 接続します.
     *
     * @param deviceAddress BDアドレス．
     * @return 接続結果．
     */
    protected boolean connect(String deviceAddress) {
        connectResult = false;

        // A null or empty address fails before the adapter is touched.
        if ((deviceAddress == null) || (deviceAddress.equals(EMPTY))) {
            return connectResult;
        }

        // 接続済み
        if (isConnected()) {
            // When already connected, a matching address (case-insensitive) counts as success,
            // while a different address returns false without disconnecting.
            if (device.getAddress().equalsIgnoreCase(deviceAddress)) {
                connectResult = true;
            }

            return connectResult;
        }

        // ローカルアダプター確認
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // A missing adapter or Bluetooth turned off fails before any state change.
        if (bluetoothAdapter == null) {
            return connectResult;
        }
        if (!bluetoothAdapter.isEnabled()) {
            // Bluetooth is not enable
            return connectResult;
        }

        // 接続先
        BluetoothDevice remoteDevice = bluetoothAdapter.getRemoteDevice(deviceAddress);
        // The model comes from the Bluetooth name prefix; an unnamed device or an unmatched prefix
        // leaves Unknown, and the next check rejects it.
        deviceModel = DotrModel.Unknown;
        String deviceName = remoteDevice.getName();

        if ((deviceName == null) || "".equalsIgnoreCase(deviceName)) {
            // Device name is null
            deviceModel = DotrModel.Unknown;
            legacyProtocol = true;
        } else if (deviceName.startsWith(PREFIX_HQ_UHF)) {

            deviceModel = DotrModel.DOTR900;
            legacyProtocol = true;
        } else if (deviceName.startsWith(PREFIX_TSS91JJ)) {
            deviceModel = DotrModel.DOTR910;
            legacyProtocol = false;
        } else if (deviceName.startsWith(PREFIX_TSS92JJ)) {
            deviceModel = DotrModel.DOTR920;
            legacyProtocol = false;
        } else if (deviceName.startsWith(PREFIX_DOTR2100)) {
            deviceModel = DotrModel.DOTR2100;
            legacyProtocol = true;
        } else if (deviceName.startsWith(PREFIX_DOTR2200)) {
            deviceModel = DotrModel.DOTR2200;
            legacyProtocol = true;
        } else if (deviceName.startsWith(PREFIX_TSS2100)) {
            deviceModel = DotrModel.DOTR2100;
            legacyProtocol = false;
        } else if (deviceName.startsWith(PREFIX_TSS2200)) {
            deviceModel = DotrModel.DOTR2200;
            legacyProtocol = false;
        } else {
            deviceModel = DotrModel.Unknown;
            legacyProtocol = true;
        }

        if (deviceModel == DotrModel.Unknown) {
            // Create message
            String message =
                    "お使いのリーダーは当SDKでは接続できません" + "\r\n" + "デバイス名：" + deviceName + "\n"
                            + "詳細は以下までお問い合わせください" + "\r\n"
                            + "--------------------------------------------------" + "\r\n"
                            + "合同会社　エグザンプル" + "\r\n"
                            + "お客様窓口" + "\r\n" + "TEL : 000-000-0000" + "\r\n"
                            + "--------------------------------------------------";
            // An unknown model throws and does not return false; the message includes the device
            // name.
            throw new RuntimeException(message);
        }

        setState(ReaderState.BT_CONNECTING);
        // Clears any abort left over from an earlier session, so the idle-wait loops of this
        // connection can run.
        aborted = false;

        // Bluetooth Connect to Device
        int retry = 3;

        // Up to three link attempts, each waiting up to 5000 ms and then pausing 500 ms, including
        // after a success, so this phase can take about 16.5 s.
        while (getState() != ReaderState.BT_CONNECT) {

            if (retry <= 0) {
                break;
            }

            // Bluetooth Connect to Device
            commandSender.connect(deviceAddress, deviceModel);
            synchronized (lock) {
                try {
                    // Wait for connect ready
                    lock.wait(btConnectTimeout);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            retry--;

            try {
                // Wait for before connect again
                Thread.sleep(500);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        if (getState() != ReaderState.BT_CONNECT) {
            // Connect fail
            return connectResult;
        }

        retry = 3;
        // Handshake phase: processIncomingLine moves DOTR_CONNECTING to DOTR_CONNECT when "$>"
        // arrives.
        setState(ReaderState.DOTR_CONNECTING);

        // Up to three handshake requests, each waiting up to 3000 ms, about 9 s at most.
        while (getState() != ReaderState.DOTR_CONNECT) {
            if (retry <= 0) {
                break;
            }

            // ポーリング
            commandSender.sendConnectRequest();

            synchronized (lock) {
                try {
                    lock.wait(commandTimeout);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                retry--;
            }
        }

        if (getState() != ReaderState.DOTR_CONNECT) {
            // Connect fail
            return connectResult;
        }

        // READY is set before the follow-up queries because each of them requires isReady.
        setConnected(true);
        setState(ReaderState.READY);

        // ready state -> Request device information
        boolean isLegacySupport = ((deviceModel == DotrModel.DOTR900) || (deviceModel
                == DotrModel.DOTR910)
                || (deviceModel == DotrModel.DOTR920));

        // 最大送信パワーを取得します
        if ((getMaxRadioPower() == -1) && isLegacySupport) {
            // Invoke remote device error
            setConnected(false);
            setState(ReaderState.NONE);
            return connectResult;
        }

        // 総合Q値を取得します
        if (!readInventParam() && isLegacySupport) {
            // Invoke remote device error
            setConnected(false);
            setState(ReaderState.NONE);
            return connectResult;
        }

        // ファームウェアバージョン取得
        String version = this.getFirmwareVersion();

        if (version.equals(EMPTY) && isLegacySupport) {
            setConnected(false);
            setState(ReaderState.NONE);
            return connectResult;
        }

        // システム時間設定
        sendSystemTime(0);

        // Each failure here marks the connection closed, so no half-open link is left READY.
        if (!systemTimeDone && isLegacySupport) {// Invoke remote device error
            setConnected(false);
            setState(ReaderState.NONE);
            return connectResult;
        }

        // 接続時刻を設定
        connectTime = new Date();

        // DOTR900/910/920の場合はハートビートを開始
        if (!heartbeatDisabled && ((deviceModel == DotrModel.DOTR900) || (deviceModel
                == DotrModel.DOTR910) || (deviceModel == DotrModel.DOTR920))) {
            startHeartbeat(heartbeatTimeout, heartbeatInterval);
        }

        // On non-900/910/920 models failed reads may leave their codes queued; clearing them keeps
        // later replies matched to the right requests.
        if (!isLegacySupport) {
            // 応答待ちをリセット
            if (!pendingCommands.isEmpty()) {
                pendingCommands.clear();
            }
        }

        // Connect success
        connectResult = true;

        if (eventListener != null) {
            // The callback runs on the thread that called connect.
            eventListener.onConnected();
        }

        return connectResult;
    }

    /**
     * 操作音の変更を行います.
     *
     * @param volume    ボリューム値
     * @param vibration 振動ON/OFF
     * @return 変更結果
     */
    protected boolean setBuzzerVolume(EnBuzzerVolume volume, boolean vibration) {
        buzzerDone = false;

        if (!isReady()) {
            return buzzerDone;
        }

        if (volume == null) {
            return buzzerDone;
        }

        int deviceValue = volume.getValue();
        pendingCommands.enqueue(CommandCode.setBuzzerVolume);
        // The volume's getValue() and the vibration flag, as 1 or 0, are sent together.
        commandSender.setBuzzerVolume(deviceValue, vibration ? 1 : 0);
        synchronized (lock) {
            try {
                lock.wait(commandTimeout);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        return buzzerDone;
    }


    /**
     * mask must be non-null; maskLength, memory bank and word pointer are sent with fixed values
     * for the other parameters.
     */
    protected boolean setAccessMask(EnMemoryBank memBank, int wordPointer, int maskLength,
            byte[] mask) {
        accessMaskDone = false;

        if (!isReady()) {
            return accessMaskDone;
        }

        // HEXに変換
        StringBuilder hex = new StringBuilder();
        // Adding 0x200 forces three hex digits for any byte, and substring(1) keeps the last two:
        // 0x0A gives "20a", then "0a"; -1 gives 511, "1ff", then "ff".
        for (int i = 0; i < mask.length; i++) {
            hex.append(Integer.toHexString(mask[i] + 0x0200).substring(1));
        }

        // 設定から必要なデータを取得
        int deviceMemoryBank = memBank.getValue();
        String hexMask = hex.toString();

        //パラメータタイプ以外固定値
        pendingCommands.enqueue(CommandCode.SetTagAccessMask);
        // Only length, bank, word pointer and mask come from the caller.
        commandSender.setTagAccessMask(0, maskLength, deviceMemoryBank, wordPointer, hexMask, 4, 0);
        synchronized (lock) {
            try {
                lock.wait(commandTimeout);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        return accessMaskDone;
    }

    /**
     * Sessionの値を変更します.
     *
     * @param session 変更する値
     * @return 変更結果
     */
    protected boolean setSession(EnSession session) {
        this.inventParamSet = false;

        if (!isReady()) {
            return this.inventParamSet;
        }

        int se = session.getValue();
        int q = this.qParam;
        int target = 0;

        // The set command carries session, Q and flag together, so on 2100/2200 unknown values are
        // read first; 900/910/920 rely on the values readInventParam stored at connect.
        if ((deviceModel == DotrModel.DOTR2100) || (deviceModel == DotrModel.DOTR2200)) {
            // パラメータを先取り
            if (q == -1) {
                getQValue();
            }

            if (tagAccessFlag == EnTagAccessFlag.NotSet) {
                getTagAccessFlag();
            }
        }

        q = this.qParam;
        target = this.tagAccessFlag.getValue();
        pendingCommands.enqueue(CommandCode.setInventParam);
        commandSender.setInventParam(se, q, target);
        synchronized (lock) {
            try {
                lock.wait(commandTimeout);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        // The stored session changes only after the reader confirms, so a failed set keeps the old
        // value for the next combined command.
        if (inventParamSet) {
            this.session = session;
        }

        return inventParamSet;
    }

    /**
     * 浮遊タグ・残留タグ対策設定.
     *
     * @param tagAccessFlag 設定値
     * @return 設定結果
     */
    protected boolean setTagAccessFlag(EnTagAccessFlag tagAccessFlag) {
        this.inventParamSet = false;

        if (!isReady()) {
            return this.inventParamSet;
        }

        int se;
        int q;
        int target = 0;

        // Same pre-read as setSession, here for session and Q.
        if ((deviceModel == DotrModel.DOTR2100) || (deviceModel == DotrModel.DOTR2200)) {
            // パラメータを先取り
            if (this.session == EnSession.NotSet) {
                getSession();
            }

            if (qParam == -1) {
                getQValue();
            }
        }

        se = this.session.getValue();
        q = this.qParam;
        target = tagAccessFlag.getValue();

        // コマンド送信
        pendingCommands.enqueue(CommandCode.setInventParam);
        commandSender.setInventParam(se, q, target);
        synchronized (lock) {
            try {
                lock.wait(commandTimeout);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        // As in setSession, the stored flag changes only on success.
        if (inventParamSet) {
            this.tagAccessFlag = tagAccessFlag;
        }

        return inventParamSet;
    }

    /**
     * タグへの書き込み命令を発行します.
     *
     * @param accessParam      アクセスパラメーター
     * @param data             書き込み文字列
     * @param isSelect         Select
     * @param enableFilterMask Filter
     * @param filterLength     Filter対象
     * @return 書き込み結果
     */
    protected boolean writeTag(TagAccessParameter accessParam, String data, boolean isSelect,
            EnMaskFlag enableFilterMask, int filterLength) {
        writeDone = false;

        // A running operation is stopped first; false means the reader is not connected.
        if (!waitForInventoryIdle()) {
            return writeDone;
        }

        if (!isReady()) {
            return writeDone;
        }

        boolean enabled = (enableFilterMask == EnMaskFlag.SelectMask)
                || (enableFilterMask == EnMaskFlag.UnSelectMask);
        boolean session = (enableFilterMask == EnMaskFlag.SelectMask);
        // The select mask is sent without waiting for a reply, just before the write.
        commandSender.setSelectMask(isSelect, enabled, filterLength, session);

        // 設定から必要なデータを取得
        int wordCount = accessParam.getWordCount();
        int deviceMemoryBank = accessParam.getMemoryBank().getValue();
        int deviceWordPointer = accessParam.getWordOffset();
        String hexPwd = String.format("0x%1$08x", accessParam.getPassword());

        // WRITE is set before sending so tag and error lines go to onWriteTagData; an end= line
        // returns the state to READY.
        setState(ReaderState.WRITE); // 書き込み必須
        pendingCommands.enqueue(CommandCode.WriteTag);
        commandSender.writeTag(wordCount, deviceMemoryBank, deviceWordPointer, hexPwd, data);

        // コマンド完了待機
        synchronized (lock) {
            try {
                lock.wait(commandTimeout);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        return writeDone;
    }

    /**
     * タグから読み込みを行います.
     *
     * @param accessParam      アクセスパラメーター
     * @param isSelect         Select
     * @param enableFilterMask Filter
     * @param maskLength       Filter対象
     * @return 読み込み結果
     */
    protected boolean readTag(TagAccessParameter accessParam, boolean isSelect,
            EnMaskFlag enableFilterMask, int maskLength) {
        readDone = false;

        if (!waitForInventoryIdle()) {
            return readDone;
        }

        if (!isReady()) {
            return readDone;
        }

        boolean enabled = (enableFilterMask == EnMaskFlag.SelectMask)
                || (enableFilterMask == EnMaskFlag.UnSelectMask);
        boolean session = (enableFilterMask == EnMaskFlag.SelectMask);
        commandSender.setSelectMask(isSelect, enabled, maskLength, session);

        // 設定から必要なデータを取得
        int wordCount = accessParam.getWordCount();
        int deviceMemoryBank = accessParam.getMemoryBank().getValue();
        int deviceWordPointer = accessParam.getWordOffset();
        String hexPwd = String.format("0x%1$08x", accessParam.getPassword());

        // READ routes result lines to onReadTagData until an end= line restores READY.
        setState(ReaderState.READ); // 読み込み必須
        pendingCommands.enqueue(CommandCode.ReadTag);
        commandSender.readTag(wordCount, deviceMemoryBank, deviceWordPointer, hexPwd);

        // コマンド完了待機
        synchronized (lock) {
            try {
                lock.wait(commandTimeout);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        return readDone;
    }


    /**
     * タグの在庫を調べます.
     *
     * @param isSelect         Select
     * @param enableFilterMask Filter
     * @param filterLength     Filter対象
     * @return 結果
     */
    protected boolean inventoryTags(boolean isSelect, EnMaskFlag enableFilterMask,
            int filterLength) {
        inventoryDone = false;

        if (!waitForInventoryIdle()) {
            return inventoryDone;
        }

        if (!isReady()) {
            return inventoryDone;
        }

        // Unlike read and write, no separate select mask is sent; the filter mask value goes
        // inside the inventory command.
        int deviceEnableFilterMask = enableFilterMask.getValue();
        // INVENTORY stays after this returns, while EPC lines keep arriving; other requests refuse
        // until an end= line or waitForInventoryIdle returns the state to READY.
        setState(ReaderState.INVENTORY);
        pendingCommands.enqueue(CommandCode.InventoryTag);
        commandSender.inventoryTag(isSelect ? 1 : 0, deviceEnableFilterMask, filterLength);

        // コマンド完了待機
        synchronized (lock) {
            try {
                lock.wait(commandTimeout);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        return inventoryDone;
    }

    /**
     * 棚卸しモードを設定します.
     *
     * @param isRmDup        重複除外
     * @param isAppendSerial シリアル番号
     * @return 設定結果
     */
    protected boolean setInventoryReportMode(boolean isRmDup, boolean isAppendSerial) {
        this.reportModeDone = false;
        if (!this.isReady()) {
            return this.reportModeDone;
        } else {
            this.pendingCommands.enqueue(CommandCode.setInventoryReportMode);
            // Both options go to the reader as 1 or 0.
            this.commandSender.setInventoryReportMode(isRmDup ? 1 : 0, isAppendSerial ? 1 : 0);

            synchronized (this.lock) {
                try {
                    this.lock.wait(commandTimeout);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                return this.reportModeDone;
            }
        }
    }

    /**
     * 使用チャンネルの設定を行います.
     *
     * @param channels チャンネル配列
     * @return 設定結果
     */
    protected boolean setRadioChannel950(EnChannel950... channels) {
        channel950Done = false;

        if (!isReady()) {
            return channel950Done;
        }

        // Only available 900/910/920 models
        if (!((deviceModel == DotrModel.DOTR900) || (deviceModel == DotrModel.DOTR910)
                || (deviceModel == DotrModel.DOTR920))) {
            return channel950Done;
        }

        if (channels.length == 0) {
            return channel950Done;
        }

        boolean result = true;

        // One command per channel constant other than None and ALL, each with its own wait, so the
        // call can take up to 3000 ms per channel. A channel gets target 1 when it is listed or
        // ALL is listed; passing only None turns every channel off.
        for (EnChannel950 channel : EnChannel950.values()) {
            channel950Done = false;

            // All item
            if ((channel == EnChannel950.None) || (channel == EnChannel950.ALL)) {
                continue;
            }

            int deviceSetChannel = channel.getValue();

            // チャネルが設定されるかを確認する
            int target = 0;

            for (EnChannel950 targetChannel : channels) {
                if (targetChannel == EnChannel950.None) {
                    continue;
                }

                if ((targetChannel == channel) || (targetChannel == EnChannel950.ALL)) {
                    target = 1;
                    break;
                }
            }

            // コマンド送信
            pendingCommands.enqueue(CommandCode.setRadioChannel950);
            commandSender.setRadioChannel(deviceSetChannel, target);
            synchronized (lock) {
                try {
                    lock.wait(commandTimeout);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            // The overall result is true only if every per-channel command was confirmed.
            result &= channel950Done;
        }

        channel950Done = result;
        return channel950Done;
    }


    /**
     * 使用チャンネルの設定を行います.
     *
     * @param channels チャンネル配列
     * @return 設定結果
     */
    protected boolean setRadioChannel(EnChannel... channels) {
        radioChannelDone = false;

        if (!isReady()) {
            return radioChannelDone;
        }

        if (channels.length == 0) {
            return radioChannelDone;
        }

        // 最大出力24dBmかつ1.4.13のみチャンネルを置き換える
        if (((deviceModel == DotrModel.DOTR900) || (deviceModel == DotrModel.DOTR910)
                || (deviceModel == DotrModel.DOTR920)) && (maxRadioPower == 24)
                && "1.4.13".equals(firmwareVersion)) {
            EnChannel[] checkChannels;

            // ALL is expanded to every real channel first, so the mapping can apply to Ch05 and
            // Ch36 to Ch38.
            if (Arrays.asList(channels).contains(EnChannel.ALL)) {
                ArrayList<EnChannel> channelList = new ArrayList<>(Arrays.asList(EnChannel.values()));
                // None&ALL削除
                channelList.remove(EnChannel.None);
                channelList.remove(EnChannel.ALL);
                checkChannels = channelList.toArray(new EnChannel[0]);
            } else {
                ArrayList<EnChannel> channelList = new ArrayList<>(Arrays.asList(channels));
                // None削除
                channelList.remove(EnChannel.None);

                // A request of only None stays as {None}, which the loop below sends as every
                // channel off.
                if (channelList.size() == 0) {
                    checkChannels = new EnChannel[]{
                            EnChannel.None
                    };
                } else {
                    checkChannels = channelList.toArray(new EnChannel[0]);
                }
            }

            cachedChannels = checkChannels;

            ArrayList<EnChannel> checkedList = new ArrayList<>();
            for (EnChannel channel : checkChannels) {
                if (EnChannel.Ch05.equals(channel)) {
                    channel = EnChannel.Ch11;
                }
                if (EnChannel.Ch36.equals(channel)) {
                    channel = EnChannel.Ch35;
                }
                if (EnChannel.Ch37.equals(channel)) {
                    channel = EnChannel.Ch35;
                }
                if (EnChannel.Ch38.equals(channel)) {
                    channel = EnChannel.Ch35;
                }

                // 重複排除
                if (checkedList.contains(channel)) {
                    continue;
                }

                checkedList.add(channel);
            }

            // override
            channels = checkedList.toArray(new EnChannel[0]);
        }

        boolean result = true;

        // Confirmation can come as an ok line or as a "^" line; both set radioChannelDone.
        for (EnChannel channel : EnChannel.values()) {
            radioChannelDone = false;

            // All item
            if ((channel == EnChannel.None) || (channel == EnChannel.ALL)) {
                continue;
            }

            int deviceSetChannel = channel.getValue();

            // チャネルが設定されるかを確認する
            int target = 0;

            for (EnChannel targetChannel : channels) {
                if (targetChannel == EnChannel.None) {
                    continue;
                }

                if ((targetChannel == channel) || (targetChannel == EnChannel.ALL)) {
                    target = 1;
                    break;
                }
            }

            // コマンド送信
            pendingCommands.enqueue(CommandCode.setRadioChannel);
            commandSender.setRadioChannel(deviceSetChannel, target);
            synchronized (lock) {
                try {
                    lock.wait(commandTimeout);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            result &= radioChannelDone;
        }

        radioChannelDone = result;
        return radioChannelDone;
    }

    /**
     * 切断します.
     *
     * @return 切断結果．
     */
    protected boolean disconnect() {
        // When not connected the sender is rebuilt and the call reports success; an aborted wait
        // still returns true and the disconnect goes ahead.
        if (!waitForInventoryIdle()) {
            resetSender();
            return true;
        }

        disconnected = false;
        // The heartbeat stops before the disconnect goes out.
        stopScheduler();

        // コマンド送信
        setState(ReaderState.STOPPING);
        pendingCommands.enqueue(CommandCode.Disconnect);
        commandSender.disconnect();
        synchronized (lock) {
            try {
                lock.wait(commandTimeout);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        if (disconnected) {
            // The 500 ms pause runs only after a confirmed disconnect.
            delayForLegacyModule();
        }
        return disconnected;
    }

    /**
     * Q値の設定を行います.
     *
     * @param q 設定Q値
     * @return 設定結果
     */
    protected boolean setQValue(int q) {
        inventParamSet = false;

        // Q must be 0 to 15; out-of-range values fail before the connection is checked.
        if ((0 > q)) {
            return inventParamSet;
        }

        if (q > 15) {
            return inventParamSet;
        }

        if (!isReady()) {
            return inventParamSet;
        }

        int s;
        int target = 0;

        // Same pre-read as setSession, here for session and flag.
        if ((deviceModel == DotrModel.DOTR2100) || (deviceModel == DotrModel.DOTR2200)) {
            // パラメータを先取り
            if (session == EnSession.NotSet) {
                getSession();
            }

            if (tagAccessFlag == EnTagAccessFlag.NotSet) {
                getTagAccessFlag();
            }
        }

        // コマンド送信
        s = session.getValue();
        target = tagAccessFlag.getValue();
        pendingCommands.enqueue(CommandCode.setInventParam);
        commandSender.setInventParam(s, q, target);
        synchronized (lock) {
            try {
                lock.wait(commandTimeout);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        // qParam changes only when the reader confirms.
        if (inventParamSet) {
            qParam = q;
        }

        return inventParamSet;
    }

    /**
     * 接続状態のまま、BT名称の設定を行います.
     *
     * @param newName 新しい名前
     * @return 変更結果
     */
    protected boolean setBluetoothName(String newName) {
        nameChangeDone = false;

        if (!waitForInventoryIdle()) {
            return nameChangeDone;
        }

        if (!isReady()) {
            return nameChangeDone;
        }

        // The state stays BT_CHANGING after the reply; no code here restores READY, and a later
        // "$online=0" is reported as link loss.
        setState(ReaderState.BT_CHANGING);
        pendingCommands.enqueue(CommandCode.ChangeName);
        commandSender.changeName(newName);
        synchronized (lock) {
            try {
                lock.wait(commandTimeout);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        return nameChangeDone;
    }

    /**
     * このインスタンスにおける自動切断無効化の設定を行います.
     */
    protected boolean setHeartbeatDisabled(boolean disabled) {
        // Uses deviceModel from the last connect; before any connect it is Unknown and this
        // returns false.
        if (isConnected()) {
            return false;
        }

        if (!((deviceModel == DotrModel.DOTR900) || (deviceModel == DotrModel.DOTR910) || (
                deviceModel == DotrModel.DOTR920))) {
            return false;
        }

        this.heartbeatDisabled = disabled;
        return true;
    }


    /**
     * 接続状態を返します.
     *
     * @return 接続状態(true=接続済み)
     */
    protected boolean isConnected() {
        return this.connected;
    }


    /**
     * 発送時間の設定を行います.
     *
     * @param microSeconds マイクロセコンド
     * @return 設定結果
     */
    protected boolean setTxCycle(int microSeconds) {
        txCycleDone = false;

        // Accepted range is 40 to 400; the checks run before isReady.
        if (microSeconds < 40) {
            return txCycleDone;
        }

        if (microSeconds > 400) {
            return txCycleDone;
        }

        if (!isReady()) {
            return txCycleDone;
        }

        int rxWindow;

        // The second value shrinks as the cycle grows up to 150: 100 gives 100, 150 gives 50, and
        // anything above 150 also gives 50.
        if (microSeconds <= 150) {
            rxWindow = 200 - microSeconds;
        } else {
            rxWindow = 50;
        }

        pendingCommands.enqueue(CommandCode.setTxCycle);
        commandSender.setTxCycle(microSeconds, rxWindow);
        synchronized (lock) {
            try {
                lock.wait(commandTimeout);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        return txCycleDone;
    }

    /**
     * 本体に格納されているタグデータをアップロードします
     *
     * @return 設定結果
     */
    protected boolean uploadTags() {
        uploadDone = false;

        if (!waitForInventoryIdle()) {
            return uploadDone;
        }

        if (!isReady()) {
            return uploadDone;
        }

        // UPLOAD routes stored tag lines to onUploadTagData until an end= line restores READY.
        setState(ReaderState.UPLOAD);
        pendingCommands.enqueue(CommandCode.UploadMemoryTag);
        commandSender.uploadMemoryTag();
        synchronized (lock) {
            try {
                lock.wait(commandTimeout);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        return uploadDone;
    }

    /**
     * 本体に格納されているタグデータをクリアします.
     *
     * @return 設定結果
     */
    protected boolean clearTags() {
        clearDone = false;

        // Unlike upload, this does not stop a running operation first; a busy reader makes isReady
        // fail.
        if (!isReady()) {
            return clearDone;
        }

        pendingCommands.enqueue(CommandCode.ClearMemoryTag);
        commandSender.clearMemoryTag();
        synchronized (lock) {
            try {
                lock.wait(commandTimeout);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        return clearDone;
    }

    /**
     * 在庫中の処理終了を待機します
     */
    protected boolean waitForInventoryIdle() {
        if (!isConnected()) {
            return false;
        }

        while (true) {
            // SCAN_CODE is not in this list; waitForScanIdle handles scans.
            if ((getState() == ReaderState.INVENTORY) || (getState() == ReaderState.READ)
                    || (getState() == ReaderState.WRITE) || (getState() == ReaderState.UPLOAD)
                    || (getState() == ReaderState.LOCK)) {
                if (aborted) {
                    break;
                }

                // A stop command is re-sent about every 100 ms until a reply moves the state out
                // of the busy set or aborted is set. Both cases return true, and only a
                // disconnected reader returns false.
                commandSender.stop();

                synchronized (lock) {
                    try {
                        lock.wait(pollIntervalMs);
                        continue;
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        continue;
                    }
                }
            }
            break;
        }
        return true;
    }

    @Override
    protected void finalize() {
        // release runs in the finally block, so the link is closed even if the superclass
        // finalizer throws.
        try {
            super.finalize();
        } catch (Throwable e) {
            e.printStackTrace();
        } finally {
            release();
        }
    }

    protected void clearTagFilter() {
        // Lets EPCs that were suppressed by duplicate filtering be reported again.
        tagFilter.clear();
    }

    /**
     * Restarts the heartbeat with the same 6000/1500 ms as connect for 900/910/920, whatever the
     * reply.
     */
    protected boolean restoreDefaults() {
        this.defaultParamDone = false;
        if (!this.isReady()) {
            return this.defaultParamDone;
        } else {
            this.pendingCommands.enqueue(CommandCode.setDefaultParameter);
            this.commandSender.setDefaultParameter();

            synchronized (this.lock) {
                try {
                    this.lock.wait(commandTimeout);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            if (!this.heartbeatDisabled && ((this.deviceModel == DotrModel.DOTR900) || (
                    this.deviceModel == DotrModel.DOTR910) || (this.deviceModel
                    == DotrModel.DOTR920))) {
                this.startHeartbeat(heartbeatTimeout, heartbeatInterval);
            }

            return this.defaultParamDone;
        }
    }

    protected String getFirmwareVersion() {
        // Cleared first, so a timeout or a "^" reply returns the empty string, which connect
        // treats as failure on 900/910/920.
        this.firmwareVersion = "";

        if (!this.isReady()) {
            return this.firmwareVersion;
        } else {
            this.pendingCommands.enqueue(CommandCode.GetFirmwareVersion);
            this.commandSender.requestFirmwareVersion();

            synchronized (this.lock) {
                try {
                    this.lock.wait(commandTimeout);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                return this.firmwareVersion;
            }
        }
    }

    protected EnBuzzerVolume getBuzzerVolume() {
        this.buzzerVolume = EnBuzzerVolume.Unknown;
        if (!this.isReady()) {
            return this.buzzerVolume;
        } else {
            this.pendingCommands.enqueue(CommandCode.GetBuzzerVolume);
            this.commandSender.requestBuzzerVolume();

            synchronized (this.lock) {
                try {
                    this.lock.wait(commandTimeout);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                return this.buzzerVolume;
            }
        }
    }

    protected int getPowerOffDelay() {
        this.powerOffDelay = -1;
        if (!this.isReady()) {
            return this.powerOffDelay;
        } else {
            this.pendingCommands.enqueue(CommandCode.GetPowerOffDelay);
            this.commandSender.requestPowerOffDelay();

            synchronized (this.lock) {
                try {
                    this.lock.wait(commandTimeout);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                return this.powerOffDelay;
            }
        }
    }

    protected int getRadioPower() {
        this.radioPower = -1;
        if (!this.isReady()) {
            return this.radioPower;
        } else {
            this.pendingCommands.enqueue(CommandCode.GetRadioPower);
            this.commandSender.requestRadioPower();

            synchronized (this.lock) {
                try {
                    this.lock.wait(commandTimeout);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                return this.radioPower;
            }
        }
    }

    protected int getMaxRadioPower() {
        // Reset to -1 first, so setRadioPower and GetRadioPower see it as unknown until the reply
        // arrives.
        this.maxRadioPower = -1;
        if (!this.isReady()) {
            return this.maxRadioPower;
        } else {
            this.pendingCommands.enqueue(CommandCode.GetMaxRadioPower);
            this.commandSender.requestMaxRadioPower();

            synchronized (this.lock) {
                try {
                    this.lock.wait(commandTimeout);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                // 29は30として扱う
                if (this.maxRadioPower == 29) {
                    this.maxRadioPower = 30;
                }

                return this.maxRadioPower;
            }
        }
    }

    protected EnChannel[] getRadioChannels() {
        this.radioChannels = new EnChannel[]{
                EnChannel.None
        };
        if (!this.isReady()) {
            return this.radioChannels;
        } else {
            if (((this.deviceModel == DotrModel.DOTR900) || (this.deviceModel == DotrModel.DOTR910)
                    || (this.deviceModel == DotrModel.DOTR920))) {
                // On 900/910/920 with a 24 dBm maximum and firmware 1.4.13, the reader is not
                // asked. The cached list is returned: the initial fixed list, or the last channels
                // passed to setRadioChannel before mapping.
                if ((this.maxRadioPower == 24) && "1.4.13".equals(this.firmwareVersion)) {
                    return this.cachedChannels;
                }
            } else {
                // Other models fill in firmware version and maximum power first when they are
                // unknown.
                if ("".equals(this.firmwareVersion)) {
                    this.getFirmwareVersion();
                }

                if (this.maxRadioPower <= 0) {
                    this.getMaxRadioPower();
                }
            }

            this.pendingCommands.enqueue(CommandCode.GetRadioChannel);
            // The same request as getRadioChannels950; the pending code decides which list the
            // reply fills.
            this.commandSender.requestRadioChannel(0);

            synchronized (this.lock) {
                try {
                    this.lock.wait(commandTimeout);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                return this.radioChannels;
            }
        }
    }

    protected EnChannel950[] getRadioChannels950() {
        this.radioChannels950 = new EnChannel950[]{
                EnChannel950.None
        };
        if (!this.isReady()) {
            return this.radioChannels950;
        } else {
            this.pendingCommands.enqueue(CommandCode.GetRadioChannel950);
            // The 950 list is requested the same way; GetRadioChannel950 at the head of the queue
            // makes the reply fill radioChannels950.
            this.commandSender.requestRadioChannel(0);

            synchronized (this.lock) {
                try {
                    this.lock.wait(commandTimeout);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                return this.radioChannels950;
            }
        }
    }

    protected int getBatteryLevel() {
        this.batteryLevel = -1;
        if (!this.isReady()) {
            return this.batteryLevel;
        } else {
            this.pendingCommands.enqueue(CommandCode.GetBatteryLevel);
            // The argument 0 is passed as is; a timeout or an unparsable reply returns -1.
            this.commandSender.requestBatteryLevel(0);

            synchronized (this.lock) {
                try {
                    this.lock.wait(commandTimeout);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                return this.batteryLevel;
            }
        }
    }

    /**
     * The reply also refreshes Q and tag access flag; getQValue and getTagAccessFlag send the
     * same request.
     */
    protected EnSession getSession() {
        this.session = EnSession.NotSet;
        if (!this.isReady()) {
            return this.session;
        } else {
            this.pendingCommands.enqueue(CommandCode.GetInventParam);
            this.commandSender.requestInventParam();

            synchronized (this.lock) {
                try {
                    this.lock.wait(commandTimeout);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                return this.session;
            }
        }
    }

    protected int getQValue() {
        // Only qParam is reset before asking, but the reply also overwrites session and
        // tagAccessFlag.
        this.qParam = -1;

        if (!this.isReady()) {
            return this.qParam;
        } else {
            this.pendingCommands.enqueue(CommandCode.GetInventParam);
            this.commandSender.requestInventParam();

            synchronized (this.lock) {
                try {
                    this.lock.wait(commandTimeout);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                return this.qParam;
            }
        }
    }

    protected EnTagAccessFlag getTagAccessFlag() {
        // Only tagAccessFlag is reset; the same reply also refreshes session and Q.
        this.tagAccessFlag = EnTagAccessFlag.NotSet;

        if (!this.isReady()) {
            return this.tagAccessFlag;
        } else {
            this.pendingCommands.enqueue(CommandCode.GetInventParam);
            this.commandSender.requestInventParam();

            synchronized (this.lock) {
                try {
                    this.lock.wait(commandTimeout);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                return this.tagAccessFlag;
            }
        }
    }

    protected int getTxCycle() {
        // Returns -1 on timeout or when the reply has fewer than three fields.
        this.txCycle = -1;
        if (!this.isReady()) {
            return this.txCycle;
        } else {
            this.pendingCommands.enqueue(CommandCode.GetTxCycle);
            this.commandSender.requestTxCycle();

            synchronized (this.lock) {
                try {
                    this.lock.wait(commandTimeout);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                return this.txCycle;
            }
        }
    }

    protected boolean scanCode() {
        this.scanCodeDone = false;

        if (!this.waitForInventoryIdle()) {
            return this.scanCodeDone;
        } else if (!this.isReady()) {
            return this.scanCodeDone;
        } else if ((this.deviceModel == DotrModel.DOTR900) || (this.deviceModel
                == DotrModel.DOTR910) || (this.deviceModel == DotrModel.DOTR920)) {
            return this.scanCodeDone;
        } else {
            this.setState(ReaderState.SCAN_CODE);
            this.pendingCommands.enqueue(CommandCode.ScanCode);
            this.commandSender.scanCode();

            synchronized (this.lock) {
                try {
                    this.lock.wait(commandTimeout);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                return this.scanCodeDone;
            }
        }
    }

    protected boolean waitForScanIdle() {
        if (!this.isConnected()) {
            return false;
        } else if ((this.deviceModel != DotrModel.DOTR900) && (this.deviceModel
                != DotrModel.DOTR910) && (this.deviceModel != DotrModel.DOTR920)) {
            // Sends stopScan about every 100 ms until the state leaves SCAN_CODE or aborted is
            // set; returns false at once on 900/910/920 or when disconnected.
            while ((this.getState() == ReaderState.SCAN_CODE) && !this.aborted) {
                this.commandSender.stopScan();

                synchronized (this.lock) {
                    try {
                        this.lock.wait(pollIntervalMs);
                        continue;
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        continue;
                    }
                }
            }

            return true;
        } else {
            return false;
        }
    }

    protected byte[] getMacAddress() {
        this.macAddress = null;
        if (!this.isReady()) {
            return this.macAddress;
        } else {
            this.pendingCommands.enqueue(CommandCode.GetMacAddress);
            // The address arrives on a "$btmac" line, not in the ok reply, and that branch both
            // dequeues and notifies.
            this.commandSender.requestMacAddress();

            synchronized (this.lock) {
                try {
                    this.lock.wait(commandTimeout);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                return this.macAddress;
            }
        }
    }
}
