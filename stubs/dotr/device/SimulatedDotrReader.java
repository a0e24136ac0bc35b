// Stand-in for a DOTR Bluetooth UHF reader (a device, not the maker's code). It appears under a
// Bluetooth address and name, takes the RFCOMM socket the library opens (see
// ShadowDotrBluetoothDevice) and answers the text protocol that CommandSender writes from its own
// state: its settings, the tags in its field with their memory and locks, the tags it has stored,
// the barcodes before its scanner, its firmware version, battery and name. Runs and tests pull its
// triggers, power it off, take it offline or stop it answering.
package dotr.device;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;

import org.robolectric.shadow.api.Shadow;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Serves each host line on its own thread and answers it at once from in-memory state. Unlike a
 * real reader, its replies take no radio time, and a read never misses a tag that the mask
 * selects.
 */
public final class SimulatedDotrReader {
    private static final Map<String, SimulatedDotrReader> readers = new ConcurrentHashMap<>();
    private static final int RESERVED = 0, EPC = 1, TID = 2, USER = 3;

    private final String address;
    private String name;
    private String firmwareVersion = "1.4.18";
    private int batteryLevel = 80;
    private int maxPower = 30;
    private int power;
    private int session, q, tagAccessFlag;
    private final TreeSet<Integer> channels = new TreeSet<>();
    private int volume, vibration, autoOff, batterySaver, txOn, txOff, reportDedup, reportSerial;
    private final List<Tag> field = new ArrayList<>();
    private final Map<String, Integer> stored = new LinkedHashMap<>();
    private final List<String> barcodes = new ArrayList<>();
    private int maskBank = -1, maskStart, maskLength;
    private String maskBits = "";
    private boolean operationRunning, scanning;
    private volatile boolean answering = true;
    private final List<String> refused = new ArrayList<>();
    private long sessionStart;
    private InputStream fromHost;
    private OutputStream toHost;
    private Thread server;

    /** A reader at this Bluetooth address, with this Bluetooth name (its prefix tells the model). */
    public SimulatedDotrReader(String address, String name) {
        this.address = address;
        setDefaults();
        readers.put(address.toUpperCase(), this);
        rename(name);
    }

    private void setDefaults() {
        power = maxPower;
        session = 0;
        q = 4;
        tagAccessFlag = 0;
        channels.clear();
        for (int channel = 5; channel <= 38; channel++) {
            channels.add(channel);
        }
        volume = 2;
        vibration = 1;
        autoOff = 600;
        batterySaver = 0;
        txOn = 100;
        txOff = 100;
        reportDedup = 0;
        reportSerial = 0;
    }

    // ------------------------------------------------------------------ what runs and tests set

    /** The EPCs (hex) of the tags in the field, each with fresh memory and no locks. */
    public synchronized void setField(String... epcs) {
        field.clear();
        for (String epc : epcs) {
            field.add(new Tag(epc.toUpperCase()));
        }
    }

    /** The barcodes the scanner reads while a scan runs. */
    public synchronized void setBarcodes(String... codes) {
        barcodes.clear();
        barcodes.addAll(Arrays.asList(codes));
    }

    public synchronized void setFirmwareVersion(String version) {
        firmwareVersion = version;
    }

    /** The reader's maximum output in dBm (its output is set back to it). */
    public synchronized void setMaxPower(int dbm) {
        maxPower = dbm;
        power = dbm;
    }

    public synchronized void setBatteryLevel(int level) {
        batteryLevel = level;
    }

    public synchronized String getName() {
        return name;
    }

    public void pullTrigger() {
        send("$trigger=1");
    }

    public void releaseTrigger() {
        send("$trigger=0");
    }

    public void pullScanTrigger() {
        send("$trigger=3");
    }

    public void releaseScanTrigger() {
        send("$trigger=2");
    }

    public void powerOff() {
        send("$pwr=0");
    }

    public void goOffline() {
        send("$online=0");
    }

    /** A reader that stops answering (out of range, say) lets the host's heartbeat run out. */
    public void setAnswering(boolean answer) {
        answering = answer;
    }

    /** Commands (their first field) that this reader answers with err=1, as firmware that lacks them. */
    public synchronized void setRefused(String... commands) {
        refused.clear();
        refused.addAll(Arrays.asList(commands));
    }

    // ------------------------------------------------------------------ the Bluetooth side

    /** A new RFCOMM socket to the reader at this address; it fails to connect when there is none. */
    static BluetoothSocket open(String address) {
        BluetoothSocket socket = Shadow.newInstanceOf(BluetoothSocket.class);
        SimulatedDotrReader reader = readers.get(address.toUpperCase());
        if (reader == null) {
            shadowOf(socket).setConnectException(new IOException("no reader at " + address));
        } else {
            reader.attach(socket);
        }
        return socket;
    }

    private synchronized void attach(BluetoothSocket socket) {
        if (server != null) {
            server.interrupt();
        }
        fromHost = shadowOf(socket).getOutputStreamSink();
        toHost = shadowOf(socket).getInputStreamFeeder();
        sessionStart = System.currentTimeMillis();
        operationRunning = false;
        scanning = false;
        InputStream in = fromHost;
        server = new Thread(() -> serve(in), "SimulatedDotrReader " + address);
        server.setDaemon(true);
        server.start();
    }

    /** Reads the host's bytes and answers each line (CR, LF or CR LF ends one). */
    private void serve(InputStream in) {
        StringBuilder line = new StringBuilder();
        boolean afterCr = false;
        try {
            while (!Thread.currentThread().isInterrupted()) {
                if (in.available() == 0) {
                    Thread.sleep(5);
                    continue;
                }
                int c = in.read();
                if (c == '\n' && afterCr) {
                    afterCr = false;
                    continue;
                }
                afterCr = c == '\r';
                if (c == '\r' || c == '\n') {
                    if (answering) {
                        handle(line.toString());
                    }
                    line.setLength(0);
                } else {
                    line.append((char) c);
                }
            }
        } catch (IOException | InterruptedException e) {
            // The host closed the socket, or a new session replaced this one.
        }
    }

    private void send(String text) {
        write(text + "\r\n");
    }

    private synchronized void write(String text) {
        try {
            if (toHost != null) {
                toHost.write(text.getBytes(StandardCharsets.ISO_8859_1));
                toHost.flush();
            }
        } catch (IOException e) {
            toHost = null;
        }
    }

    private void ok(Object... values) {
        StringBuilder reply = new StringBuilder("ok");
        for (Object value : values) {
            reply.append(',').append(value);
        }
        send(reply.toString());
    }

    // ------------------------------------------------------------------ the protocol

    private synchronized void handle(String line) {
        String[] a = line.split(",", -1);
        if (refused.contains(a[0])) {
            send("err=1");
            return;
        }
        switch (a[0]) {
            case "":
                write("$>");
                break;
            case "Online":
                send("$online=1");
                break;
            case "ver":
                ok("ver=" + firmwareVersion);
                break;
            case "maxp":
                ok(maxPower);
                break;
            case "br.batt":
                ok(batteryLevel);
                break;
            case "br.bt.mac":
                send("$btmac," + address.replace(":", ""));
                break;
            case "br.bt.name":
                rename(a[1]);
                ok();
                send("end=0");
                break;
            case "g":
                query(a[1]);
                break;
            case "txp":
                power = Math.max(0, Math.min(maxPower, -Integer.parseInt(a[1])));
                ok();
                break;
            case "iparam":
                session = valueOr(a[1], session);
                q = valueOr(a[2], q);
                tagAccessFlag = valueOr(a[3], tagAccessFlag);
                ok();
                break;
            case "chs":
                if ("1".equals(a[2])) {
                    channels.add(Integer.parseInt(a[1]));
                } else {
                    channels.remove(Integer.parseInt(a[1]));
                }
                ok();
                break;
            case "br.vol":
                volume = Integer.parseInt(a[1]);
                vibration = Integer.parseInt(a[2]);
                ok();
                break;
            case "br.autooff":
                autoOff = Integer.parseInt(a[1]);
                batterySaver = Integer.parseInt(a[2]);
                ok();
                break;
            case "txc":
                txOn = Integer.parseInt(a[1]);
                txOff = Integer.parseInt(a[2]);
                ok();
                break;
            case "ireport":
                reportDedup = Integer.parseInt(a[1]);
                reportSerial = Integer.parseInt(a[2]);
                ok();
                break;
            case "time":
                sessionStart = System.currentTimeMillis() - Long.parseLong(a[1]);
                ok();
                break;
            case "default":
                setDefaults();
                ok();
                break;
            case "bye":
                ok();
                break;
            case "m":
                maskLength = Integer.parseInt(a[2]);
                maskBank = Integer.parseInt(a[3]);
                maskStart = Integer.parseInt(a[4]) * 16;
                maskBits = bits(a[5]);
                ok();
                break;
            case "i":
                inventory(Integer.parseInt(a[2]));
                break;
            case "s":
                endOperation();
                break;
            case "r":
                readTag(a);
                break;
            case "w":
                writeTag(a);
                break;
            case "lock":
                lockTag(a);
                break;
            case "br.upl":
                ok();
                int index = 0;
                for (Map.Entry<String, Integer> tag : stored.entrySet()) {
                    send(++index + ":" + tag.getKey() + ",c=" + tag.getValue());
                }
                send("end=0");
                break;
            case "br.clrlist":
                stored.clear();
                ok();
                break;
            case "sc.start":
                ok();
                scanning = true;
                for (String code : barcodes) {
                    send(code);
                }
                break;
            case "sc.stop":
                if (scanning) {
                    scanning = false;
                    send("end=-1,sc.start");
                }
                break;
            default:
                send("err=1");
                break;
        }
    }

    private void query(String what) {
        switch (what) {
            case "txp":
                ok((power - maxPower) + ".0");
                break;
            case "iparam":
                ok(session, q, tagAccessFlag);
                break;
            case "chs":
                ok(channels.toArray());
                break;
            case "br.vol":
                ok(volume, vibration);
                break;
            case "br.autooff":
                ok(autoOff, batterySaver);
                break;
            case "txc":
                ok(txOn, txOff);
                break;
            default:
                send("err=1");
                break;
        }
    }

    private void rename(String newName) {
        name = newName;
        shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address)).setName(newName);
    }

    private static int valueOr(String field, int current) {
        return field.isEmpty() ? current : Integer.parseInt(field);
    }

    /** One round over the field; the inventory then runs until the host stops it. */
    private void inventory(int maskFlag) {
        ok();
        operationRunning = true;
        // Each selected tag is reported once per start, and every tag gets the same strength,
        // which depends only on the output power; a real reader's strength differs from tag to
        // tag.
        for (Tag tag : selected(maskFlag)) {
            String id = tag.id();
            // The signal loses 70 dB on its way to the tag and back.
            send(id + ",s=" + (power - 70) + ",t=" + (System.currentTimeMillis() - sessionStart));
            stored.merge(id, 1, Integer::sum);
        }
    }

    private void endOperation() {
        if (operationRunning) {
            operationRunning = false;
            send("end=0");
        }
    }

    /** r,count,bank,pointer,password,flag,mask flag,strength: a count of 0 reads to the bank's end. */
    private void readTag(String[] a) {
        int count = Integer.parseInt(a[1]), bank = Integer.parseInt(a[2]), pointer = Integer.parseInt(a[3]);
        ok();
        for (Tag tag : selected(Integer.parseInt(a[6]))) {
            String memory = tag.banks[bank].toString();
            int end = count == 0 ? memory.length() : (pointer + count) * 4;
            if (bank == RESERVED && tag.locked[RESERVED] && !tag.secured(a[4])) {
                send("err_tag=4,e=" + tag.id());
            } else if (pointer * 4 >= memory.length() || end > memory.length()) {
                send("err_tag=3,e=" + tag.id());
            } else {
                send(memory.substring(pointer * 4, end) + ",e=" + tag.id());
            }
        }
        send("end=0");
    }

    /** w,count,bank,pointer,data,password,flag,mask flag,strength. */
    private void writeTag(String[] a) {
        int count = Integer.parseInt(a[1]), bank = Integer.parseInt(a[2]), pointer = Integer.parseInt(a[3]);
        String data = a[4].toUpperCase();
        ok();
        for (Tag tag : selected(Integer.parseInt(a[7]))) {
            String id = tag.id();
            StringBuilder memory = tag.banks[bank];
            if (tag.locked[bank] && !tag.secured(a[5])) {
                send("err_tag=4,e=" + id);
            } else if (data.length() != count * 4 || (pointer + count) * 4 > memory.length()) {
                send("err_tag=3,e=" + id);
            } else {
                memory.replace(pointer * 4, (pointer + count) * 4, data);
                send("ok,e=" + id);
            }
        }
        send("end=0");
    }

    /** lock,user,tid,epc,access,kill,password,...: each area 1 locks, 0 unlocks, empty keeps. */
    private void lockTag(String[] a) {
        int[] areas = {USER, TID, EPC, RESERVED, RESERVED};
        ok();
        for (Tag tag : selected(Integer.parseInt(a[8]))) {
            if (!tag.secured(a[6])) {
                send("err_tag=2,e=" + tag.id());
                continue;
            }
            for (int i = 0; i < areas.length; i++) {
                if (!a[i + 1].isEmpty()) {
                    tag.locked[areas[i]] = "1".equals(a[i + 1]);
                }
            }
            send("ok,e=" + tag.id());
        }
        send("end=0");
    }

    /** The tags a command acts on: 3 those that match the access mask, 2 those that don't, else all. */
    private List<Tag> selected(int maskFlag) {
        List<Tag> tags = new ArrayList<>();
        for (Tag tag : field) {
            if (maskFlag != 2 && maskFlag != 3 || tag.matchesMask() == (maskFlag == 3)) {
                tags.add(tag);
            }
        }
        return tags;
    }

    private static String bits(String hex) {
        StringBuilder bits = new StringBuilder();
        for (char c : hex.toCharArray()) {
            String nibble = Integer.toBinaryString(Character.digit(c, 16));
            bits.append("0000", nibble.length(), 4).append(nibble);
        }
        return bits.toString();
    }

    /** A tag: its memory banks as hex (RESERVED, EPC, TID, USER) and which areas are locked. */
    private final class Tag {
        final StringBuilder[] banks = new StringBuilder[4];
        final boolean[] locked = new boolean[4];

        Tag(String epc) {
            banks[RESERVED] = new StringBuilder("0000000000000000");
            banks[EPC] = new StringBuilder("0000" + String.format("%04X", (epc.length() / 4) << 11) + epc);
            // The TID here follows from the EPC's hash, so tags with equal EPCs share a TID,
            // whereas a real tag's TID is set at manufacture whatever its EPC.
            banks[TID] = new StringBuilder("E2801100" + String.format("%016X", (long) epc.hashCode()));
            banks[USER] = new StringBuilder("0000000000000000");
        }

        /** PC and EPC followed by the CRC-16 over them, as the reader reports a tag. */
        String id() {
            String pcAndEpc = banks[EPC].substring(4);
            int crc = 0xFFFF;
            for (int i = 0; i + 1 < pcAndEpc.length(); i += 2) {
                crc ^= Integer.parseInt(pcAndEpc.substring(i, i + 2), 16) << 8;
                for (int bit = 0; bit < 8; bit++) {
                    crc = (crc & 0x8000) != 0 ? (crc << 1) ^ 0x1021 : crc << 1;
                }
            }
            return pcAndEpc + String.format("%04X", ~crc & 0xFFFF);
        }

        /** Open when its access password is zero, else only with that password ("0x" and 8 hex digits). */
        boolean secured(String password) {
            long access = Long.parseLong(banks[RESERVED].substring(8, 16), 16);
            return access == 0 || access == Long.decode(password);
        }

        boolean matchesMask() {
            if (maskBank < 0) {
                return true;
            }
            String memory = bits(banks[maskBank].toString());
            int end = maskStart + maskLength;
            return end <= memory.length() && maskLength <= maskBits.length()
                    && memory.substring(maskStart, end).equals(maskBits.substring(0, maskLength));
        }
    }
}
