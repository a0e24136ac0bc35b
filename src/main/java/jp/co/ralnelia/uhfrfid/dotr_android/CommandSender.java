/*
 * Turns each reader operation into bytes through ReaderProtocol and writes them to a
 * BluetoothManager session, which also owns connection, discovery and the buffer that replies
 * collect in. Nearly every method checks session first and does nothing once close() has set it to
 * null; setListener creates a new session in that case. Tag-access commands (read, write, lock,
 * lockperm, kill) append a three-value select triple built from the state stored by setSelectMask.
 * applyOptions sends the same triple as inventory arguments. So setSelectMask must run before
 * these commands for its values to take effect. lastCommand records which of inventory, stop or
 * scan stop was sent last.
 */
package jp.co.ralnelia.uhfrfid.dotr_android;

import java.util.UUID;

/** 各種コマンド送信クラス。 このクラスはスレッドセーフではありません。 */
class CommandSender {
  /**
   * Service UUID used by the two-argument connect; this is the standard Bluetooth Serial Port
   * Profile UUID.
   */
  protected static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

  private final String tag = this.getClass().getSimpleName();
  /**
   * Set to null only by close(). Replaced by resetSession, which setListener calls when it finds
   * the session closed.
   */
  protected BluetoothManager session = new BluetoothManager();
  protected String lastCommand;

  /** コンストラクタ。 */
  public CommandSender() {}

  /** ファイナライザ。 GCでクリーンアップされるとき close() を呼び出す。 */
  @Override
  protected void finalize() throws Throwable {
    try {
      super.finalize();
    } finally {
      // Calling close() here is harmless even after an explicit close(), because close() checks
      // for a null session first.
      close();
    }
  }

  /**
   * ListenerAdapter.onDataAvailable reads lines from this buffer until readLine returns null.
   */
  public ResponseBuffer getResponseReader() {
    return session.getReceiveBuffer();
  }

  // ----------------------------------------------------------------
  // Bluetooth関連
  // ----------------------------------------------------------------
  public void close() {
    // The null check makes repeated close() calls harmless; after this, every guarded command
    // becomes a silent no-op.
    if (session != null) {
      session.stopAll();
    }
    session = null;
  }

  public void disconnect() {
    // Clears buffered input, then tells the reader to disconnect. There is no null check, so
    // this must not be called after close().
    session.clearReceiveBuffer();
    sendBye();
  }

  public void reset() {
    // Stops the session's threads but keeps the session object. Like disconnect, it dereferences
    // session directly, so it needs a session that close() has not cleared.
    session.stopThreads();
  }

  public void connect(String address, DotrModel deviceModel) {
    // Delegates with SPP_UUID; use the three-argument overload to target a different service UUID.
    connect(address, deviceModel, SPP_UUID);
  }

  // ----------------------------------------------------------------
  public void connect(String address, DotrModel deviceModel, UUID uuid) {
    // A closed session or a null address makes the call a silent no-op, with no error reported to
    // the caller.
    if (session == null || address == null) {
      return;
    }

    session.connectByAddress(address, deviceModel, uuid);
  }

  // ----------------------------------------------------------------
  public void setListener(BluetoothListener listener) {
    // After close() this gives setListener a fresh, unconnected session instead of dropping the
    // listener.
    if (session == null) {
      resetSession();
    }
    if (session != null) {
      session.setListener(listener);
    }
  }

  public void resetSession() {
    session = new BluetoothManager();
  }

  // ----------------------------------------------------------------
  // イベント
  // ----------------------------------------------------------------
  public void requestBatteryLevel(int enabled) {
    if (session != null) {
      session.write(ReaderProtocol.buildIntCommand("br.batt", new int[]{enabled}));
    }
  }

  public void setBrAlert(int type, int onTimeMs0, int offTimeMs0, int onTimeMs1, int offTimeMs1) {
    if (session != null) {
      // type onTimeMs0 offTimeMs0 onTimeMs1 offTimeMs1
      int[] nums = {type, onTimeMs0, offTimeMs0, onTimeMs1, offTimeMs1};
      session.write(ReaderProtocol.buildIntCommand("br.alert", nums));
    }
  }

  public void setBrBeep(int enabled) {
    if (session != null) {
      session.write(ReaderProtocol.buildIntCommand("br.beep", new int[]{enabled}));
    }
  }

  public void setPowerOffDelay(int enable, int minutes) {
    if (session != null) {
      session.write(ReaderProtocol.buildIntCommand("br.autooff", new int[]{enable, minutes}));
    }
  }

  // ----------------------------------------------------------------
  // ペアリング
  // ----------------------------------------------------------------
  public void uploadMemoryTag() {
    if (session != null) {
      session.write(ReaderProtocol.encodeString("br.upl"));
    }
  }

  public void requestMacAddress() {
    if (session != null) {
      session.write(ReaderProtocol.encodeString("br.bt.mac"));
    }
  }

  public void setBtConfig(String address) {
    if (session != null) {
      // The address goes in the third string field; the first two are sent as empty strings.
      session.write(
          ReaderProtocol.buildStringCommand("br.bt.config", new String[] {"", "", address}));
    }
  }

  public void clearMemoryTag() {
    if (session != null) {
      session.write(ReaderProtocol.encodeString("br.clrlist"));
    }
  }

  public void queryBrStatus() {
    if (session != null) {
      session.write(ReaderProtocol.encodeString("Br.sta"));
    }
  }

  public void setBrOff() {
    if (session != null) {
      session.write(ReaderProtocol.encodeString("br.off"));
    }
  }

  // ----------------------------------------------------------------
  // TX
  // ----------------------------------------------------------------
  public void setRadioPower(int dbm) {
    if (session != null) {
      session.write(ReaderProtocol.buildIntCommand("txp", new int[]{dbm}));
    }
  }

  public void setCarrierControl(int on) {
    if (session != null) {
      session.write(ReaderProtocol.buildIntCommand("Cc", new int[]{on}));
    }
  }

  public void setDefaultParameter() {
    if (session != null) {
      session.write(ReaderProtocol.encodeString("default"));
    }
  }

  public void requestMaxRadioPower() {
    if (session != null) {
      session.write(ReaderProtocol.encodeString("maxp"));
    }
  }

  public void setSystemTime(int uhfNow) {
    if (session != null) {
      session.write(ReaderProtocol.buildIntCommand("time", new int[]{uhfNow}));
    }
  }

  public void requestTxCycle() {
    if (session != null) {
      session.write(ReaderProtocol.encodeString("g,txc"));
    }
  }

  public void setTxCycle(int txCycle, int rxWindow) {
    if (session != null) {
      session.write(ReaderProtocol.buildIntCommand("txc", new int[]{txCycle, rxWindow}));
    }
  }

  public void requestRadioPower() {
    if (session != null) {
      session.write(ReaderProtocol.encodeString("g,txp"));
    }
  }

  public void setInventParam(int inventorySession, int q, int target) {
    if (session != null) {
      session.write(ReaderProtocol.buildIntCommand("iparam", new int[]{inventorySession, q, target}));
    }
  }

  public void requestInventParam() {
    if (session != null) {
      session.write(ReaderProtocol.encodeString("g,iparam"));
    }
  }

  public void setGroup(String ssid, String password) {
    if (session != null) {
      session.write(ReaderProtocol.buildStringCommand("g", new String[] {ssid, password}));
    }
  }

  public void requestRadioChannel(int channels) {
    if (session != null) {
      session.write(ReaderProtocol.buildIntCommand("g,chs", new int[]{channels}));
    }
  }

  public void requestFirmwareVersion() {
    if (session != null) {
      session.write(ReaderProtocol.encodeString("ver"));
    }
  }

  public void setOnline(int interval) {
    if (session != null) {
      session.write(ReaderProtocol.buildIntCommand("Online", new int[]{interval}));
    }
  }

  public void queryCarrierCap() {
    if (session != null) {
      session.write(ReaderProtocol.encodeString("ccap"));
    }
  }

  public void cancelDiscovery() {
    if (session != null) {
      // Discovery is delegated to the session instead of being written to the reader as a command.
      session.cancelDiscovery();
    }
  }

  public void restoreDefaults() {
    if (session != null) {
      session.write(ReaderProtocol.encodeString("default"));
    }
  }

  public void queryDeviceInfo() {
    if (session != null) {
      // Writes a prebuilt byte constant from ReaderProtocol instead of encoding a command string.
      session.write(ReaderProtocol.BYE_LINE_BYTES);
    }
  }

  public void setRadioChannel(int channel, int enabled) {
    if (session != null) {
      // The argument order is channel first, then enabled. This matches the parameter order.
      int[] nums = {channel, enabled};
      session.write(ReaderProtocol.buildIntCommand("chs", nums));
    }
  }

  public void ping() {
    if (session != null) {
      // EventHandler's MSG_RETRY triggers this.
      session.write(ReaderProtocol.encodeString(""));
    }
  }

  // ----------------------------------------------------------------
  // タグ操作
  // ----------------------------------------------------------------
  public void setTagAccessMask(int bank, int length, int zeroLength, int address, String tagMask, int pass, int count) {
    if (session != null) {
      // Argument layout: bank, length, zeroLength and address come before the mask text, and pass
      // and count follow it, all supplied by the caller.
      int[] nums = {bank, length, zeroLength, address};
      int[] sizes = {pass, count};
      session.write(ReaderProtocol.buildMixedCommand("m", nums, tagMask, sizes));
    }
  }

  public void sendMaskFilter(int bank, int start, int length, String tagMask, int count) {
    if (session != null) {
      // The first field is fixed at 0 and the pass slot at -1. This differs from
      // setTagAccessMask, where the caller supplies both.
      int[] nums = {0, bank, start, length};
      int[] sizes = {-1, count};
      session.write(ReaderProtocol.buildMixedCommand("m", nums, tagMask, sizes));
    }
  }

  public void readTag(int wordCount, int bank, int wordPointer, String password) {
    if (session != null) {
      int[] nums = {wordCount, bank, wordPointer};
      // Trailing triple built from setSelectMask state. Values are flagA → 1/0; then 0 if not
      // active, otherwise 3 for master and 2 for not master; then select strength. For example,
      // setSelectMask(true, true, 5, false) gives {1, 2, 5}. Before setSelectMask the triple is
      // {0, 0, 0}.
      int[] sizes = {lastFlagA ? 1 : 0, lastActive ? (lastRole ? 3 : 2) : 0, lastSelectStrength};
      session.write(ReaderProtocol.buildMixedCommand("r", nums, password, sizes));
    }
  }

  public void writeTag(int wordCount, int bank, int wordPointer, String password, String data) {
    if (session != null) {
      // Word count, bank and word pointer come first, in the same order as readTag.
      int[] nums = {wordCount, bank, wordPointer};
      // The data string is placed before the password, the reverse of the parameter order. The
      // protocol receives them in that order.
      String[] texts = {data, password};
      // Same triple as in readTag.
      int[] bools = {lastFlagA ? 1 : 0, lastActive ? (lastRole ? 3 : 2) : 0, lastSelectStrength};
      session.write(ReaderProtocol.buildArrayCommand("w", nums, texts, bools));
    }
  }

  public void lockTagMemory(int soft, int hard, String password) {
    if (session != null) {
      // soft の対象ビットが立っていなければ -1、立っていれば hard の同じビットに応じて 1 または 0
      int[] nums = {
        ((soft & 0x0200) == 0x0200) ? (((hard & 0x0200) == 0x0200) ? 1 : 0) : -1,
        ((soft & 0x0080) == 0x0080) ? (((hard & 0x0080) == 0x0080) ? 1 : 0) : -1,
        ((soft & 0x0020) == 0x0020) ? (((hard & 0x0020) == 0x0020) ? 1 : 0) : -1,
        ((soft & 0x0008) == 0x0008) ? (((hard & 0x0008) == 0x0008) ? 1 : 0) : -1,
        ((soft & 0x0002) == 0x0002) ? (((hard & 0x0002) == 0x0002) ? 1 : 0) : -1
      };

      // Same select triple as readTag, appended after the password.
      int[] sizes = {lastFlagA ? 1 : 0, lastActive ? (lastRole ? 3 : 2) : 0, lastSelectStrength};
      session.write(ReaderProtocol.buildMixedCommand("lock", nums, password, sizes));
    }
  }

  public void killTag(String password) {
    if (session != null) {
      // Kill has no leading numeric fields, only the password text followed by the select triple.
      int[] sizes = {lastFlagA ? 1 : 0, lastActive ? (lastRole ? 3 : 2) : 0, lastSelectStrength};
      session.write(ReaderProtocol.buildCommandWithText("kill", password, sizes));
    }
  }

  public void stop() {
    if (session != null) {
      // lastCommand is written before the send. Only this method, inventoryTag and stopScan
      // update it.
      lastCommand = "s";
      session.write(ReaderProtocol.buildIntCommand(lastCommand, null));
    }
  }

  public void requestBuzzerVolume() {
    if (session != null) {
      session.write(ReaderProtocol.encodeString("g,br.vol"));
    }
  }

  public void setBuzzerVolume(int level, int vibration) {
    if (session != null) {
      session.write(ReaderProtocol.buildIntCommand("br.vol", new int[]{level, vibration}));
    }
  }

  public void requestPowerOffDelay() {
    if (session != null) {
      session.write(ReaderProtocol.encodeString("g,br.autooff"));
    }
  }

  public void setAlert(int mode) {
    if (session != null) {
      session.write(ReaderProtocol.buildIntCommand("alert", new int[]{mode}));
    }
  }

  // ----------------------------------------------------------------
  // オプション
  // ----------------------------------------------------------------
  protected boolean lastFlagA;
  /**
   * These four fields change only through setSelectMask and are read at send time, not when
   * options are set.
   */
  protected boolean lastActive;
  /**
   * Third value of the select triple, copied unchanged from the ssb argument of setSelectMask.
   */
  protected int lastSelectStrength;
  /**
   * Chooses 3 over 2 in the triple's second slot, and only when lastActive is true; otherwise that
   * slot is 0.
   */
  protected boolean lastRole;

  /**
   * Only stores the values; nothing is sent until the next tag-access command or applyOptions.
   */
  public void setSelectMask(boolean flagA, boolean active, int ssb, boolean master) {
    lastFlagA = flagA;
    lastActive = active;
    lastSelectStrength = ssb;
    lastRole = master;
  }

  public void applyOptions() {
    // Sends the select triple as the three inventory arguments. For example, setSelectMask(false,
    // true, 4, true) leads to inventoryTag(0, 3, 4). inventoryTag also sets lastCommand to "i" and
    // performs the session null check.
    inventoryTag(lastFlagA ? 1 : 0, lastActive ? (lastRole ? 3 : 2) : 0, lastSelectStrength);
  }

  public void requestStatus() {
    if (session != null) {
      // Writes a prebuilt byte constant from ReaderProtocol, as sendConnectRequest does with a
      // different constant.
      session.write(ReaderProtocol.CR_X8_BYTES);
    }
  }

  public void sendConnectRequest() {
    if (session != null) {
      session.write(ReaderProtocol.CRLF_X4_BYTES);
    }
  }

  public void pause() {
    if (session != null) {
      session.write(ReaderProtocol.encodeString("Pause"));
    }
  }

  public void sendBye() {
    if (session != null) {
      session.write(ReaderProtocol.encodeString("bye"));
    }
  }

  public void setParamSecond(int value) {
    if (session != null) {
      // -1 fills the two iparam slots that are not being set. setInventParam uses the same
      // three-slot layout with all slots filled. setSessionParam and setParamThird put the value
      // in slots one and three instead.
      int[] numbers = {-1, value, -1};
      session.write(ReaderProtocol.buildIntCommand("iparam", numbers));
    }
  }

  public void setSessionParam(int value) {
    if (session != null) {
      int[] numbers = {value, -1, -1};
      session.write(ReaderProtocol.buildIntCommand("iparam", numbers));
    }
  }

  public void setParamThird(int value) {
    if (session != null) {
      int[] numbers = {-1, -1, value};
      session.write(ReaderProtocol.buildIntCommand("iparam", numbers));
    }
  }

  public void setInventoryReportMode(int removeDuplicates, int appendSerial) {
    if (session != null) {
      session.write(ReaderProtocol.buildIntCommand("ireport", new int[]{removeDuplicates, appendSerial}));
    }
  }

  public void startDiscovery() {
    if (session != null) {
      session.startDiscovery();
    }
  }

  public void inventoryTag(int select, int maskFlag, int filterLength) {
    if (session != null) {
      lastCommand = "i";
      // lastCommand is updated before the write. The same string is then used as the command name.
      this.session.write(ReaderProtocol.buildIntCommand(lastCommand, new int[]{select, maskFlag, filterLength}));
    }
  }

  public void setLockPerm(int bank, int mode, String pass) {
    if (session != null) {
      session.write(ReaderProtocol.buildMixedCommand("lockperm", new int[]{bank, mode},
          pass, new int[]{lastFlagA ? 1 : 0, lastActive ? (lastRole ? 3 : 2) : 0, lastSelectStrength}));
    }
  }

  public void scanCode() {
    if (session != null) {
      session.write(ReaderProtocol.encodeString("sc.start"));
    }
  }

  public void stopScan() {
    if (session != null) {
      // Records the scan stop in lastCommand, like stop and inventoryTag. The literal is written
      // again instead of reading the field.
      lastCommand = "sc.stop";
      session.write(ReaderProtocol.encodeString("sc.stop"));
    }
  }

  public void changeName(String name) {
    if (session != null) {
      session.write(ReaderProtocol.buildStringCommand(ReaderProtocol.CMD_BT_NAME, new String[] {name}));
    }
  }

  public void setBatteryReport(int threshold) {
    if (session != null) {
      session.write(ReaderProtocol.buildIntCommand("Br.reportbatt", new int[]{threshold}));
    }
  }
}
