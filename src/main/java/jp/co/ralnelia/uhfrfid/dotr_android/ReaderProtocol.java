/*
 * Each builder method starts a StringBuilder with the command name, adds comma-separated fields,
 * and passes the result to encodeWithEnding. encodeWithEnding turns the text into bytes and
 * appends the terminator chosen by the static LINE_ENDING_MODE. That mode is shared, mutable state
 * read by getLineEnding, getLineEndingLength and getLineEndingBytes, so setLineEndingMode has to
 * run before encoding for a new ending to apply. The three readers use the same test, so for any
 * stored value they agree on text, length and bytes. An integer argument equal to INVALID_INDEX,
 * or a null text argument, leaves an empty field between commas, so later fields keep their
 * positions. The three describe methods map numeric codes to fixed English text and return a
 * fallback for codes they do not list.
 */
package jp.co.ralnelia.uhfrfid.dotr_android;

/**
 * Command, response and event strings of the reader's text protocol, helpers
 * that encode a command line with the active line ending, and descriptions of
 * numeric error codes.
 */
class ReaderProtocol {

    // ------------------------------------------------------------------
    // Line terminator variants.
    // ------------------------------------------------------------------

    private static final int LINE_ENDING_MODE_LF = 1;
    /**
     * setLineEndingMode stores this value for any argument other than 1; the readers only test for
     * the LF value, so every other value is handled as CR.
     */
    private static final int LINE_ENDING_MODE_CR = 2;

    /**
     * Same two bytes as the text getLineEnding returns in mode 1, and the array getLineEndingBytes
     * hands out in that mode.
     */
    public static final byte[] CRLF_BYTES = new byte[] { (byte) 0x0D, (byte) 0x0A };
    /**
     * Single-byte terminator that getLineEndingBytes returns whenever the mode is not 1.
     */
    public static final byte[] CR_BYTES = new byte[] { (byte) 0x0D };
    /**
     * Four CR LF pairs, eight bytes in all, the same length as CR_X8_BYTES below; neither depends
     * on LINE_ENDING_MODE.
     */
    public static final byte[] CRLF_X4_BYTES = new byte[] { (byte) 0x0D, (byte) 0x0A, (byte) 0x0D, (byte) 0x0A, (byte) 0x0D, (byte) 0x0A, (byte) 0x0D, (byte) 0x0A };
    public static final byte[] CR_X8_BYTES = new byte[] { (byte) 0x0D, (byte) 0x0D, (byte) 0x0D, (byte) 0x0D, (byte) 0x0D, (byte) 0x0D, (byte) 0x0D, (byte) 0x0D };
    /**
     * Spells CMD_DISCONNECT followed by CR LF as a fixed array, so it ends in CR LF even when
     * encodeString("bye") would end in a single CR.
     */
    public static final byte[] BYE_LINE_BYTES = new byte[] { (byte) 'b', (byte) 'y', (byte) 'e', (byte) 0x0D, (byte) 0x0A };

    // Marks an integer argument that is sent as an empty field.
    public static final int INVALID_INDEX = -1;

    // Active line ending: 1 selects CR LF, any other value CR only.
    public static int LINE_ENDING_MODE = LINE_ENDING_MODE_LF;

    // ------------------------------------------------------------------
    // Session control and reader events.
    // ------------------------------------------------------------------

    public static final String GROUP_PREFIX = "g";
    public static final String CMD_CONNECT = "Cc";
    public static final String CMD_CLUSTER = "ccap";
    public static final String CMD_PAUSE = "Pause";
    public static final String CMD_RESUME = "Online";
    public static final String CMD_DISCONNECT = "bye";
    /**
     * Starts with an upper-case B, so String.equals or startsWith against the lower-case
     * CMD_BR_ALERT does not match it.
     */
    public static final String EVENT_ALARM = "Br.alert";
    public static final String EVENT_RF_STATE = "Br.sta";
    public static final String EVENT_BATTERY_REPORT = "Br.reportbatt";
    public static final String EMPTY = "";
    /**
     * Differs from CMD_BT_MAC only in the case of its first letter.
     */
    public static final String EVENT_BT_ADDRESS = "Br.bt.mac";
    public static final String CARET = "^";
    /**
     * These two keys are TOKEN_ERR_TAG and TOKEN_ERR_OP without the trailing equals sign.
     */
    public static final String ERR_TAG_KEY = "err_tag";
    public static final String ERR_OP_KEY = "err_op";
    /**
     * Every asynchronous event string below, EVENT_BT_NAME, EVENT_BT_MAC and PROMPT all begin with
     * this character, so a test on this prefix alone also matches the prompt.
     */
    public static final String EVENT_PREFIX = "$";
    /**
     * Same text as TERMINAL_PROMPT.
     */
    public static final String PROMPT = "$>";

    // ------------------------------------------------------------------
    // Response keywords shared across command families.
    // ------------------------------------------------------------------

    public static final String TOKEN_OK = "ok";
    public static final String TOKEN_ERR = "err=";
    public static final String TOKEN_END = "end=";
    /**
     * Prefix of err_tag=, err_op= and err_scn=, but not of the plain err= token, which has no
     * underscore.
     */
    public static final String TOKEN_ERROR_PREFIX = "err_";
    public static final String TOKEN_ERR_TAG = "err_tag=";
    public static final String TOKEN_ERR_OP = "err_op=";

    /**
     * Scanner errors use err_scn= instead of err=, so a test for TOKEN_ERR alone does not catch
     * them.
     */
    public static final String SCANNER_OK = "ok";
    public static final String SCANNER_ERR = "err_scn=";
    public static final String SCANNER_END = "end=";

    public static final String PROMPT_OK = ">ok";
    /**
     * Fixed CR LF, independent of LINE_ENDING_MODE, unlike the array getLineEndingBytes returns.
     */
    public static final byte[] PROMPT_OK_LINE_END = new byte[] { (byte) 0x0D, (byte) 0x0A };

    public static final String TERMINAL_OK = "ok";
    public static final String TERMINAL_ERR = "err=";
    /**
     * Also a fixed CR LF, whatever the active mode.
     */
    public static final byte[] TERMINAL_LINE_END = new byte[] { (byte) 0x0D, (byte) 0x0A };
    public static final String TERMINAL_PROMPT = "$>";

    // ------------------------------------------------------------------
    // Bluetooth and device commands.
    // ------------------------------------------------------------------

    public static final String CMD_BT_CONFIG = "br.bt.config";
    public static final String RESP_BT_CONFIG_OK = "ok";

    public static final String CMD_BT_NAME = "br.bt.name";
    public static final String EVENT_BT_NAME = "$btname";

    public static final String CMD_BT_MAC = "br.bt.mac";
    public static final String EVENT_BT_MAC = "$btmac";

    public static final String CMD_UPLOAD = "br.upl";
    public static final String RESP_UPLOAD_OK = "ok";
    public static final String RESP_UPLOAD_ERR = "err=";
    public static final String RESP_UPLOAD_END = "end=";

    public static final String CMD_CLEAR_LIST = "br.clrlist";
    public static final String RESP_CLEAR_LIST_OK = "ok";
    public static final String RESP_CLEAR_LIST_ERR = "err=";
    public static final String RESP_CLEAR_LIST_END = "end=";

    public static final String CMD_DEFAULT = "default";
    public static final String RESP_DEFAULT_OK = "ok";
    public static final String RESP_DEFAULT_ERR = "err=";

    public static final String RESP_EXTRA_OK = "ok";
    public static final String RESP_EXTRA_ERR = "err=";

    public static final String CMD_VERSION = "ver";
    public static final String RESP_VERSION_OK = "ok";
    public static final String RESP_VERSION_ERR = "err=";

    public static final String CMD_BT_POWER_DOWN = "br.off";
    public static final String RESP_BT_POWER_DOWN_OK = "ok";
    public static final String RESP_BT_POWER_DOWN_ERR = "err=";

    public static final String CMD_AUTO_POWER_DOWN = "br.autooff";
    public static final String RESP_AUTO_POWER_DOWN_OK = "ok";
    public static final String RESP_AUTO_POWER_DOWN_ERR = "err=";

    public static final String CMD_TIME = "time";
    public static final String RESP_TIME_OK = "ok";
    public static final String RESP_TIME_ERR = "err=";

    public static final String CMD_VOLUME = "br.vol";
    public static final String RESP_VOLUME_OK = "ok";
    public static final String RESP_VOLUME_ERR = "err=";

    public static final String CMD_BEEP = "br.beep";
    public static final String RESP_BEEP_OK = "ok";
    public static final String RESP_BEEP_ERR = "err=";

    public static final String CMD_BATTERY_QUERY = "br.batt";
    public static final String RESP_BATTERY_OK = "ok";
    public static final String RESP_BATTERY_ERR = "err=";

    public static final String CMD_ALERT = "alert";
    public static final String RESP_ALERT_OK = "ok";
    public static final String RESP_ALERT_ERR = "err=";

    /**
     * Differs from CMD_ALERT only by the br. prefix, so a test with endsWith("alert") would match
     * both.
     */
    public static final String CMD_BR_ALERT = "br.alert";
    public static final String RESP_BR_ALERT_OK = "ok";
    public static final String RESP_BR_ALERT_ERR = "err=";

    // ------------------------------------------------------------------
    // Tag access commands.
    // ------------------------------------------------------------------

    public static final String CMD_INVENTORY = "i";
    public static final String RESP_INVENTORY_OK = "ok";
    public static final String RESP_INVENTORY_ERR = "err=";
    public static final String RESP_INVENTORY_END = "end=";

    /**
     * Only an end= reply is defined for this command, with no ok or err= token.
     */
    public static final String CMD_HALT = "s";
    public static final String RESP_HALT_END = "end=";

    public static final String CMD_INVENTORY_REPORT = "ireport";
    public static final String RESP_INVENTORY_REPORT_OK = "ok";
    public static final String RESP_INVENTORY_REPORT_ERR = "err=";

    /**
     * CMD_MAX_POWER_LEVEL begins with the same letter, so only an exact comparison separates the
     * two.
     */
    public static final String CMD_MASK = "m";
    public static final String RESP_MASK_OK = "ok";
    public static final String RESP_MASK_ERR = "err=";

    /**
     * Every rf. command name begins with this letter too, so compare with equals rather than
     * startsWith.
     */
    public static final String CMD_READ = "r";
    public static final String RESP_READ_OK = "ok";
    public static final String RESP_READ_ERR = "err=";

    public static final String CMD_WRITE = "w";
    public static final String RESP_WRITE_OK = "ok";
    public static final String RESP_WRITE_ERR = "err=";

    /**
     * kill and both lock families add err_tag= and err_op= replies to the usual ok and err=.
     */
    public static final String CMD_KILL = "kill";
    public static final String RESP_KILL_OK = "ok";
    public static final String RESP_KILL_ERR = "err=";
    public static final String RESP_KILL_INVALID_TAG = "err_tag=";
    public static final String RESP_KILL_INVALID_OP = "err_op=";

    /**
     * lock is a prefix of CMD_LOCK_PERMISSION, so only an exact comparison tells the two apart.
     */
    public static final String CMD_LOCK_MEMORY = "lock";
    public static final String RESP_LOCK_MEMORY_OK = "ok";
    public static final String RESP_LOCK_MEMORY_ERR = "err=";
    public static final String RESP_LOCK_MEMORY_INVALID_TAG = "err_tag=";
    public static final String RESP_LOCK_MEMORY_INVALID_OP = "err_op=";

    public static final String CMD_LOCK_PERMISSION = "lockperm";
    public static final String RESP_LOCK_PERMISSION_OK = "ok";
    public static final String RESP_LOCK_PERMISSION_ERR = "err=";
    public static final String RESP_LOCK_PERMISSION_INVALID_TAG = "err_tag=";
    public static final String RESP_LOCK_PERMISSION_INVALID_OP = "err_op=";

    // ------------------------------------------------------------------
    // Radio settings commands.
    // ------------------------------------------------------------------

    public static final String CMD_INVENTORY_PARAMS = "iparam";
    public static final String RESP_INVENTORY_PARAMS_OK = "ok";
    public static final String RESP_INVENTORY_PARAMS_ERR = "err=";

    /**
     * The one command that buildIntCommand handles specially, sending a single integer.
     */
    public static final String CMD_TX_POWER = "txp";
    public static final String RESP_TX_POWER_OK = "ok";
    public static final String RESP_TX_POWER_ERR = "err=";

    public static final String CMD_MAX_POWER_LEVEL = "maxp";
    public static final String RESP_MAX_POWER_LEVEL_OK = "ok";
    public static final String RESP_MAX_POWER_LEVEL_ERR = "err=";

    /**
     * These two are regular expressions, not literal tokens: ok,.* needs a comma after ok, so with
     * String.matches, which tests the whole string, a bare ok line does not match.
     */
    public static final String RESP_REGEX_OK = "ok,.*";
    /**
     * Matches err= followed by any characters, including none; by default the dot does not match
     * line terminators, so the text has to be a single line.
     */
    public static final String RESP_REGEX_ERR = "err=.*";

    public static final String CMD_CARRIER = "txc";
    public static final String RESP_CARRIER_OK = "ok";
    public static final String RESP_TX_CARRIER_ERR = "err=";

    public static final String CMD_CHANNEL_SCAN = "chs";
    public static final String RESP_CHANNEL_SCAN_OK = "ok";
    public static final String RESP_CHANNEL_SCAN_ERR = "err=";

    public static final String CMD_LBT = "lbt";
    public static final String RESP_LBT_OK = "ok";
    public static final String RESP_LBT_ERR = "err=";

    public static final String CMD_LINK_PROFILE = "linkp";
    public static final String RESP_LINK_PROFILE_OK = "ok";
    public static final String RESP_LINK_PROFILE_ERR = "err=";

    public static final String CMD_CLEAR_LINES = "clr";
    public static final String RESP_CLEAR_LINES_OK = "ok";
    public static final String RESP_CLEAR_LINES_ERR = "err=";

    public static final String CMD_OEM_IF = "oemif";
    public static final String RESP_OEM_IF_OK = "ok";
    public static final String RESP_OEM_IF_ERR = "err=";

    public static final String CMD_TAG_TABLE = "br.taglist";
    public static final String RESP_TAG_TABLE_OK = "ok";
    public static final String RESP_TAG_TABLE_ERR = "err=";

    public static final String CMD_VIBRATE = "br.vib";
    public static final String RESP_VIBRATE_OK = "ok";
    public static final String RESP_VIBRATE_ERR = "err=";

    public static final String CMD_AUTO_STOP = "br.autostop";
    public static final String RESP_AUTO_STOP_OK = "ok";
    public static final String RESP_AUTO_STOP_ERR = "err=";

    // ------------------------------------------------------------------
    // "rf." command families.
    // ------------------------------------------------------------------

    public static final String CMD_RF_POWER_CYCLE = "rf.ss";
    public static final String RESP_RF_POWER_CYCLE_OK = "ok";
    public static final String RESP_RF_POWER_CYCLE_ERR = "err=";
    public static final String RESP_RF_POWER_CYCLE_END = "end=";

    public static final String CMD_BARCODE_BEAM_START = "rf.ms";
    public static final String RESP_BARCODE_BEAM_START_OK = "ok";
    public static final String RESP_BARCODE_BEAM_START_ERR = "err=";
    public static final String RESP_BARCODE_BEAM_START_END = "end=";

    public static final String CMD_BARCODE_BEAM_CANCEL = "rf.ws";
    public static final String RESP_BARCODE_BEAM_CANCEL_OK = "ok";
    public static final String RESP_BARCODE_BEAM_CANCEL_ERR = "err=";
    public static final String RESP_BARCODE_BEAM_CANCEL_END = "end=";

    /**
     * Defines no end= token, unlike rf.ss and rf.ms.
     */
    public static final String CMD_BARCODE_INVENTORY_START = "rf.ssl";
    public static final String RESP_BARCODE_INVENTORY_START_OK = "ok";
    public static final String RESP_BARCODE_INVENTORY_START_ERR = "err=";

    public static final String CMD_BARCODE_POWER_QUERY = "rf.gsl";
    public static final String RESP_BARCODE_POWER_QUERY_OK = "ok";
    public static final String RESP_BARCODE_POWER_QUERY_ERR = "err=";
    public static final String RESP_BARCODE_POWER_QUERY_END = "end=";

    public static final String CMD_BARCODE_POWER_SET = "rf.csl";
    public static final String RESP_BARCODE_POWER_SET_OK = "ok";
    public static final String RESP_BARCODE_POWER_SET_ERR = "err=";

    public static final String CMD_BARCODE_BEAM_POWER_SET = "rf.bw";
    public static final String RESP_BEAM_POWER_OK = "ok";
    public static final String RESP_BEAM_POWER_ERR = "err=";
    public static final String RESP_BEAM_POWER_END = "end=";

    public static final String CMD_BEEP_ENCODE = "rf.be";
    public static final String RESP_BEEP_ENCODE_OK = "ok";
    public static final String RESP_BEEP_ENCODE_ERR = "err=";
    public static final String RESP_BEEP_ENCODE_END = "end=";

    /**
     * Each of these rf. feature names has a matching GROUP_EVENT_ entry below.
     */
    public static final String FEATURE_TAG_ACTIVATION = "rf.tagfocus";
    public static final String RESP_FEATURE_TAG_ACTIVATION_OK = "ok";
    public static final String RESP_FEATURE_TAG_ACTIVATION_ERR = "err=";

    public static final String FEATURE_FAST_INVENTORY = "rf.fastid";
    public static final String RESP_FEATURE_FAST_INVENTORY_OK = "ok";
    public static final String RESP_FEATURE_FAST_INVENTORY_ERR = "err=";

    public static final String FEATURE_INVENTORY_DATA = "rf.data";
    public static final String RESP_FEATURE_INVENTORY_DATA_OK = "ok";
    public static final String RESP_FEATURE_INVENTORY_DATA_ERR = "err=";

    public static final String FEATURE_FIXED_PAYLOAD = "rf.fixdata";
    public static final String RESP_FEATURE_FIXED_PAYLOAD_OK = "ok";
    public static final String RESP_FEATURE_FIXED_PAYLOAD_ERR = "err=";

    public static final String FEATURE_OUTPUT_PREFIX = "rf.prefix";
    public static final String RESP_FEATURE_OUTPUT_PREFIX_OK = "ok";
    public static final String RESP_FEATURE_OUTPUT_PREFIX_ERR = "err=";

    /**
     * rf.suffix1 and rf.suffix2 differ only in their final digit.
     */
    public static final String FEATURE_OUTPUT_SUFFIX = "rf.suffix1";
    public static final String RESP_FEATURE_OUTPUT_SUFFIX_OK = "ok";
    public static final String RESP_FEATURE_OUTPUT_SUFFIX_ERR = "err=";

    public static final String FEATURE_TRAILING_METADATA = "rf.suffix2";
    public static final String RESP_FEATURE_TRAILING_METADATA_OK = "ok";
    public static final String RESP_FEATURE_TRAILING_METADATA_ERR = "err=";

    // ------------------------------------------------------------------
    // Barcode scanner ("sc.") command families.
    // ------------------------------------------------------------------

    public static final String CMD_BARCODE_BEAM_TYPE = "sc.type";
    public static final String RESP_BARCODE_BEAM_TYPE_OK = "ok";
    public static final String RESP_BARCODE_BEAM_TYPE_ERR = "err_scn=";

    public static final String CMD_SCAN_START = "sc.start";
    public static final String RESP_SCAN_START_OK = "ok";
    public static final String RESP_SCAN_START_ERR = "err_scn=";
    public static final String RESP_SCAN_START_END = "end=";

    /**
     * No reply tokens of its own are defined here.
     */
    public static final String CMD_SCAN_STOP = "sc.stop";
    /**
     * Begins with end=, so a prefix test on RESP_SCAN_START_END also accepts it; only the exact
     * text with -1 and sc.start separates it from a normal end.
     */
    public static final String RESP_SCAN_START_ABORTED = "end=-1,sc.start";

    public static final String CMD_SCAN_PARAMS = "sc.param";
    public static final String RESP_SCAN_PARAMS_OK = "ok";
    public static final String RESP_SCAN_PARAMS_ERR = "err_scn=";

    public static final String CMD_SCAN_DEFAULT = "sc.default";
    public static final String RESP_SCAN_DEFAULT_OK = "ok";
    public static final String RESP_SCAN_DEFAULT_ERR = "err_scn=";

    public static final String CMD_SCAN_VERSION = "sc.ver";
    public static final String RESP_SCAN_VERSION_OK = "ok";
    public static final String RESP_SCAN_VERSION_ERR = "err_scn=";

    /**
     * Only an error token is defined for this command.
     */
    public static final String CMD_SCAN_FIRMWARE = "sc.fw";
    public static final String RESP_SCAN_FIRMWARE_ERR = "err_scn=";

    public static final String CMD_SCAN_REPORT = "sc.report";
    public static final String RESP_SCAN_REPORT_OK = "ok";
    public static final String RESP_SCAN_REPORT_ERR = "err_scn=";

    // ------------------------------------------------------------------
    // Group channel event types.
    // ------------------------------------------------------------------

    public static final String GROUP_EVENT_ALERT = "g,alert";
    public static final String GROUP_EVENT_BR_ALERT = "g,br.alert";
    public static final String GROUP_EVENT_AUTO_POWER_DOWN = "g,br.autooff";
    public static final String GROUP_EVENT_VIBRATE = "g,br.vib";
    public static final String GROUP_EVENT_VOLUME = "g,br.vol";
    public static final String GROUP_EVENT_CHANNEL_SCAN = "g,chs";
    public static final String GROUP_EVENT_INVENTORY_PARAMS = "g,iparam";
    public static final String GROUP_EVENT_INVENTORY_REPORT = "g,ireport";
    public static final String GROUP_EVENT_LBT = "g,lbt";
    public static final String GROUP_EVENT_LINK_PROFILE = "g,linkp";
    public static final String GROUP_EVENT_INVENTORY_DATA = "g,rf.data";
    public static final String GROUP_EVENT_FAST_INVENTORY = "g,rf.fastid";
    public static final String GROUP_EVENT_FIXED_PAYLOAD = "g,rf.fixdata";
    public static final String GROUP_EVENT_OUTPUT_PREFIX = "g,rf.prefix";
    public static final String GROUP_EVENT_OUTPUT_SUFFIX = "g,rf.suffix1";
    public static final String GROUP_EVENT_TRAILING_METADATA = "g,rf.suffix2";
    public static final String GROUP_EVENT_TAG_ACTIVATION = "g,rf.tagfocus";
    public static final String GROUP_EVENT_SCAN_PARAMS = "g,sc.param";
    public static final String GROUP_EVENT_SCAN_REPORT = "g,sc.report";
    public static final String GROUP_EVENT_TIME = "g,time";
    public static final String GROUP_EVENT_TX_POWER = "g,txp";
    public static final String GROUP_EVENT_CARRIER = "g,txc";

    // ------------------------------------------------------------------
    // Asynchronous device events.
    // ------------------------------------------------------------------

    public static final String EVENT_POWER_OFF = "$pwr=0";
    public static final String EVENT_BATTERY_LOW = "$lowbat=1";
    public static final String EVENT_RELEASE_DEVICE_MANAGER = "$releaseDeviceManager";
    public static final String EVENT_TRIGGER = "$trigger=";
    public static final String EVENT_OFFLINE = "$online=0";
    public static final String EVENT_BATTERY = "$batt=";

    /** Returns the active line ending as text. */
    public static final String getLineEnding() {
        // Uses the same test as getLineEndingLength and getLineEndingBytes: mode 1 gives two
        // characters, and any other value gives one.
        return (LINE_ENDING_MODE == LINE_ENDING_MODE_LF) ? "\r\n" : "\r";
    }

    /** Encodes a command into bytes terminated by the active line ending. */
    public static final byte[] encodeString(String command) {
        // Concatenating with an empty string turns a null command into the text null instead of
        // throwing, so a null argument is encoded as those four letters.
        return encodeWithEnding("" + command);
    }

    /** Selects the active line ending: 1 for CR LF, any other value for CR only. */
    public static void setLineEndingMode(int mode) {
        // Normalises the stored value to 1 or 2: setLineEndingMode(0) or setLineEndingMode(5) both
        // store 2, and every later encoded command then ends in a single CR.
        LINE_ENDING_MODE = (mode == LINE_ENDING_MODE_LF) ? LINE_ENDING_MODE_LF : LINE_ENDING_MODE_CR;
    }

    /** Returns the length of the active line ending marker in bytes. */
    public static int getLineEndingLength() {
        // Always equals getLineEndingBytes().length; encodeWithEnding relies on this to size its
        // array.
        return (LINE_ENDING_MODE == LINE_ENDING_MODE_LF) ? 2 : 1;
    }

    /** Builds a command followed by a text argument and integer arguments. */
    public static final byte[] buildCommandWithText(String cmd, String text_param, int[] indeces) {
        StringBuilder sb = new StringBuilder();
        sb.append(cmd);
        // The comma after the command is written even when text_param is null and indeces is
        // empty, so buildCommandWithText("x", null, null) yields x followed by one comma.
        sb.append(",");
        if (text_param != null) {
            sb.append(text_param);
        }
        // Each integer gets its own leading comma, and INVALID_INDEX leaves the field empty: ("w",
        // "ABC", {1, -1, 3}) builds w,ABC,1,,3 before the line ending.
        if (indeces != null && indeces.length > 0) {
            for (int i = 0; i < indeces.length; i++) {
                sb.append(',');
                if (indeces[i] != INVALID_INDEX) {
                    sb.append(indeces[i]);
                }
            }
        }
        // Text is copied without escaping, so a comma inside text_param produces an extra field on
        // the wire.
        return encodeWithEnding(sb.toString());
    }

    /** Builds a command carrying only integer arguments. */
    public static final byte[] buildIntCommand(String cmd, int[] intArray) {
        StringBuilder sb = new StringBuilder();
        sb.append(cmd);
        // For txp only the first integer is sent and the rest are ignored: ("txp", {20, 5}) builds
        // txp,20, and an empty array still gives txp followed by a comma.
        if (CMD_TX_POWER.equals(cmd)) {
            // special case. just one parameter
            sb.append(',');
            if (intArray.length > 0) {
                // Written as is, with no INVALID_INDEX check on this path, so -1 goes out as the
                // text -1.
                sb.append(intArray[0]);
            }
        } else {
            // A null or empty array leaves the bare command name with no comma; ("iparam", {1, -1,
            // 2}) builds iparam,1,,2.
            if (intArray != null && intArray.length > 0) {
                for (int i = 0; i < intArray.length; i++) {
                    sb.append(',');
                    if (intArray[i] != INVALID_INDEX) {
                        sb.append(intArray[i]);
                    }
                }
            }
        }
        return encodeWithEnding(sb.toString());
    }

    /** Builds a command carrying leading integer arguments, a text argument and trailing integers. */
    public static final byte[] buildMixedCommand(String cmd, int[] pre_intArray, String text_param, int[] post_intArray) {
        StringBuilder sb = new StringBuilder();
        sb.append(cmd);
        if (pre_intArray != null && pre_intArray.length > 0) {
            for (int i = 0; i < pre_intArray.length; i++) {
                sb.append(',');
                if (pre_intArray[i] != INVALID_INDEX) {
                    sb.append(pre_intArray[i]);
                }
            }
        }
        // This separator is always written, so a null text still leaves an empty field; ("r", {1,
        // 2}, "00", {4}) builds r,1,2,00,4.
        sb.append(",");
        if (text_param != null) {
            sb.append(text_param);
        }
        if (post_intArray != null && post_intArray.length > 0) {
            for (int i = 0; i < post_intArray.length; i++) {
                sb.append(',');
                if (post_intArray[i] != INVALID_INDEX) {
                    sb.append(post_intArray[i]);
                }
            }
        }
        return encodeWithEnding(sb.toString());
    }

    /** Builds a command carrying leading integer arguments, text arguments and trailing integers. */
    public static final byte[] buildArrayCommand(String cmd, int[] pre_intArray, String[] array_params, int[] post_intArray) {
        StringBuilder sb = new StringBuilder();
        sb.append(cmd);
        if (pre_intArray != null && pre_intArray.length > 0) {
            for (int i = 0; i < pre_intArray.length; i++) {
                sb.append(',');
                if (pre_intArray[i] != INVALID_INDEX) {
                    sb.append(pre_intArray[i]);
                }
            }
        }
        // Unlike buildMixedCommand, no comma is added unless a text element exists: each element
        // brings its own comma, and a null element leaves an empty field. ("x", {1}, {"a", null},
        // {-1}) builds x,1,a,, with two empty fields.
        if (array_params != null) {
            for (int i = 0; i < array_params.length; i++) {
                sb.append(",");
                if (array_params[i] != null) {
                    sb.append(array_params[i]);
                }
            }
        }
        if (post_intArray != null && post_intArray.length > 0) {
            for (int i = 0; i < post_intArray.length; i++) {
                sb.append(',');
                if (post_intArray[i] != INVALID_INDEX) {
                    sb.append(post_intArray[i]);
                }
            }
        }
        return encodeWithEnding(sb.toString());
    }

    /** Builds a command carrying only text arguments. */
    public static final byte[] buildStringCommand(String cmd, String[] array_params) {
        StringBuilder sb = new StringBuilder();
        sb.append(cmd);
        // ("sc.param", {"a", null, "b"}) builds sc.param,a,,b, and a null or empty array gives the
        // bare name.
        if (array_params != null && array_params.length > 0) {
            for (int i = 0; i < array_params.length; i++) {
                sb.append(",");
                if (array_params[i] != null) {
                    sb.append(array_params[i]);
                }
            }
        }
        return encodeWithEnding(sb.toString());
    }

    /** Encodes each char of the command as its low 8 bits and appends the active line ending. */
    public static final byte[] encodeWithEnding(String cmd) {
        // Sized for the characters plus the terminator: ver becomes 5 bytes in mode 1 (v, e, r,
        // CR, LF) and 4 bytes in CR mode.
        char[] cmd_c = cmd.toCharArray();
        byte[] bytes = new byte[cmd_c.length + getLineEndingLength()];
        int p = 0;
        for (int i = 0; i < cmd_c.length; i++) {
            // Characters above 255 lose their high byte, so U+3042 is stored as 0x42; values 128
            // to 255 keep their bit pattern but read as negative Java bytes.
            bytes[p++] = (byte) (cmd_c[i] & 0xFF);
        }
        // Copies the terminator after the text, so p finishes equal to bytes.length.
        for (int i = 0; i < getLineEndingLength(); i++) {
            bytes[p++] = getLineEndingBytes()[i];
        }
        return bytes;
    }

    /** Returns the bytes of the active line ending. */
    public static final byte[] getLineEndingBytes() {
        // Returns the shared static arrays themselves, so callers should treat the result as
        // read-only; writing into it would change the terminator of every later command.
        return (LINE_ENDING_MODE == LINE_ENDING_MODE_LF) ? CRLF_BYTES : CR_BYTES;
    }

    /** Describes a barcode scanner error code. */
    public static final String describeScannerError(int errorcode) {
        // Returned for any code outside 1 to 12, including 0 and negative codes.
        String detail = "Unknown Error";
        switch (errorcode) {
            case 1:
                detail = "[Normal error] Is not specified, common error occurred";
                break;
            case 2:
                detail = "[Initialize error] An error occurred during initialization scanner";
                break;
            case 3:
                detail = "[Stop error] Reserved";
                break;
            case 4:
                detail = "[Verify Checksum] It was a checksum error occurs in data received from the scanner";
                break;
            case 5:
                detail = "[Verify OpCode] It was received from the scanner is invalid opcode";
                break;
            case 6:
                detail = "[UART Timeout] This timeout occurred during communication scanner";
                break;
            case 7:
                detail = "[Unknown Engine] Not know the scanner engine type";
                break;
            case 8:
                detail = "[Invalid Command] The invalid command";
                break;
            case 9:
                detail = "[Invalid OpCode] The invalid OpCode";
                break;
            case 10:
                detail = "[Invalid Parameter] The invalid parameter";
                break;
            case 11:
                detail = "[Buffer OverRun] The length of the bar code was received exceeds the buffer size";
                break;
            case 12:
                detail = "[Scanner Busy] The scanner is currently running";
                break;
        }
        return detail;
    }

    /** Describes an error code reported by a tag. */
    public static final String describeTagError(int errorcode) {
        // Returned for 9, 10, 12 to 14, negative codes and codes above 15; it uses a lower-case e,
        // unlike the fallback in describeScannerError.
        String detail = "Unknown error";
        switch (errorcode) {
            case 0:
                detail = "Other error";
                break;
            case 1:
                detail = "The Tag does not support the specified parameters or feature";
                break;
            case 2:
                detail = "The Interrogator did not authenticate itself with sufficient privileges for the Tag to perform the operation";
                break;
            case 3:
                detail = "Memory location does not exist or the PC value is not supported by the tag";
                break;
            case 4:
                detail = "Memory location is locked";
                break;
            case 5:
                detail = "Catch-all for errors specified by the cryptographic suite";
                break;
            case 6:
                detail = "The Interrogator did not encapsulate the command in an AuthComm or SecureComm as required";
                break;
            case 7:
                detail = "The operation failed because the Response Buffer overflowed";
                break;
            case 8:
                detail = "The command failed because the Tag is in a security timeout";
                break;
            case 11:
                detail = "Tag has insufficient power to perform the memory write";
                break;
            case 15:
                detail = "Tag does not support error-specific codes";
                break;
        }
        return detail;
    }

    /** Describes a device-side failure code; DOTR900, DOTR910 and DOTR920 use their own code table. */
    public static final String describeDeviceError(int errorcode, DotrModel model) {
        // The model is compared by reference with ==, so a null model fails all three tests and
        // uses the second table.
        if (model == DotrModel.DOTR900
                || model == DotrModel.DOTR910
                || model == DotrModel.DOTR920) {
            switch (errorcode) {
                case 1:
                    return "Read after write verify failed";
                case 2:
                    return "Problem transmitting tag command";
                case 3:
                    return "CRC error on tag response to write";
                case 4:
                    return "CRC error on the read packet when verifying the write";
                case 5:
                    return "Maximum retry's on the write exceeded";
                case 6:
                    return "Failed waiting for read data from tag, possible timeout";
                case 7:
                    return "Failure requesting a new tag handle";
                case 10:
                    return "Error waiting for tag response, possible timeout";
                case 11:
                    return "CRC error on tag response to a kill";
                case 12:
                    return "Problem transmitting 2nd half of tag kill";
                case 13:
                    return "Tag responded with an invalid handle on first kill command";
                case 15:
                    return "Bad Access Password";
                // Any unlisted code, such as 0, 8, 9 or 14, is reported as Internal Use.
                default:
                    return "Internal Use";
            }
        }
        // In this table codes 1 to 9 have text and every other code yields Out of retries; code
        // 15, for example, means Bad Access Password in the first table but Out of retries here.
        switch (errorcode) {
            case 1:
                return "Handle Mismatch";
            case 2:
                return "CRC error on tag response";
            case 3:
                return "No tag Reply";
            case 4:
                return "Invalid Password";
            case 5:
                return "Zero Kill Password";
            case 6:
                return "Tag Lost";
            case 7:
                return "CMD Format Error";
            case 8:
                return "Read Count Invalid";
            case 9:
                // Same text as code 11 in the first table.
                return "CRC error on tag response to a kill";
            default:
                return "Out of retries";
        }
    }
}
