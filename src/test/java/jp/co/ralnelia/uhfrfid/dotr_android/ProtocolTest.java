/*
 * Checks the wire format without a reader: the command text the ReaderProtocol builders produce,
 * the error texts looked up by code, how ResponseBuffer splits received bytes into lines, and the
 * lines CommandSender writes to its session. The line ending is static state, so the one test that
 * changes it restores it in a finally block.
 */
package jp.co.ralnelia.uhfrfid.dotr_android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** ReaderProtocol's builders and error tables, ResponseBuffer's line splitting, CommandSender's lines. */
@RunWith(RobolectricTestRunner.class)
public class ProtocolTest {
    /**
     * ISO-8859-1 maps every byte to one character, so command bytes compare as text one for one.
     */
    private static String text(byte[] bytes) {
        return new String(bytes, StandardCharsets.ISO_8859_1);
    }

    @Test
    public void buildersKeepEveryFieldAndEndWithTheActiveLineEnding() {
        // Only -25 reaches the line; the second value, 3, does not appear.
        assertEquals("txp,-25\r\n", text(ReaderProtocol.buildIntCommand("txp", new int[]{-25, 3})));
        assertEquals("ver\r\n", text(ReaderProtocol.buildIntCommand("ver", null)));
        // A -1 becomes an empty field: {-1, 5, -1} gives ",,5,".
        assertEquals("iparam,,5,\r\n", text(ReaderProtocol.buildIntCommand("iparam", new int[]{-1, 5, -1})));
        assertEquals("r,1,,AB,4\r\n", text(ReaderProtocol.buildMixedCommand("r", new int[]{1, -1}, "AB", new int[]{4})));
        // With all parts null only the command and one comma remain.
        assertEquals("r,\r\n", text(ReaderProtocol.buildMixedCommand("r", null, null, null)));
        assertEquals("w,2,A,\r\n", text(ReaderProtocol.buildArrayCommand("w", new int[]{2}, new String[]{"A", null}, null)));
        // The null text and the -1 each leave an empty field before the 1.
        assertEquals("kill,,,1\r\n", text(ReaderProtocol.buildCommandWithText("kill", null, new int[]{-1, 1})));
        assertEquals("sc.param,\r\n", text(ReaderProtocol.buildStringCommand("sc.param", new String[]{null})));
        try {
            // Mode 5 switches to a bare CR; the finally restores mode 1, CR LF, because the mode
            // is static and the other tests expect CR LF.
            ReaderProtocol.setLineEndingMode(5);
            assertEquals("ver\r", text(ReaderProtocol.encodeString("ver")));
            assertEquals("\r", ReaderProtocol.getLineEnding());
        } finally {
            ReaderProtocol.setLineEndingMode(1);
        }
        // A null string is encoded as the text "null".
        assertEquals("null\r\n", text(ReaderProtocol.encodeString(null)));
    }

    @Test
    public void errorTablesDescribeCodesPerModel() {
        assertEquals("Memory location is locked", ReaderProtocol.describeTagError(4));
        // Unknown codes fall back to a fixed text, spelled "Unknown error" for tags and "Unknown
        // Error" for the scanner.
        assertEquals("Unknown error", ReaderProtocol.describeTagError(9));
        // Device error texts depend on the model: code 15 reads "Bad Access Password" for DOTR920
        // and "Out of retries" with no model.
        assertEquals("Bad Access Password", ReaderProtocol.describeDeviceError(15, DotrModel.DOTR920));
        assertEquals("Internal Use", ReaderProtocol.describeDeviceError(0, DotrModel.DOTR900));
        assertEquals("Tag Lost", ReaderProtocol.describeDeviceError(6, DotrModel.DOTR2100));
        assertEquals("Out of retries", ReaderProtocol.describeDeviceError(15, null));
        assertEquals("[Scanner Busy] The scanner is currently running", ReaderProtocol.describeScannerError(12));
        assertEquals("Unknown Error", ReaderProtocol.describeScannerError(0));
    }

    private static void append(ResponseBuffer buffer, String received) {
        byte[] bytes = received.getBytes(StandardCharsets.ISO_8859_1);
        buffer.append(bytes, bytes.length);
    }

    @Test
    public void responseBufferHandsOutPromptAndWholeLines() {
        ResponseBuffer buffer = new ResponseBuffer();
        append(buffer, "$>ok,30\r\nver=1");
        // The "$>" prompt comes out as a line of its own without a line ending, while the
        // unfinished "ver=1" is held back, so readLine then gives null.
        assertEquals("$>", buffer.readLine());
        assertEquals("ok,30", buffer.readLine());
        assertNull(buffer.readLine());
        append(buffer, ".4.9\r\n$pwr=0");
        assertEquals("ver=1.4.9", buffer.readLine());
        // "$pwr=0" comes out with no line ending, as does "$online=0" below.
        assertEquals("$pwr=0", buffer.readLine());
        assertNull(buffer.readLine());
        append(buffer, "$online=0");
        assertEquals("$online=0", buffer.readLine());
        append(buffer, "$>ok,30\r\nver=1");
        // clear drops everything held, including the partial line.
        buffer.clear();
        assertNull(buffer.readLine());
        // The empty lines from the leading CR LF and the lone LF are skipped.
        append(buffer, "\r\n$>\r\n\nok\r\n");
        assertEquals("$>", buffer.readLine());
        assertEquals("ok", buffer.readLine());
        assertNull(buffer.readLine());
    }

    @Test
    public void commandSenderWritesTheLinesThatReaderProtocolNames() {
        List<String> lines = new ArrayList<>();
        CommandSender sender = new CommandSender();
        // Captures each written line, trimmed of its line ending, in place of a Bluetooth session.
        sender.session = new BluetoothManager() {
            @Override
            public void write(byte[] data) {
                lines.add(text(data).trim());
            }
        };
        // Lock bits: USER unlocked (in the mask, not in reset), EPC locked, the rest untouched.
        sender.lockTagMemory(0x220, 0x20, "0x00000001");
        sender.setSelectMask(true, true, 16, false);
        sender.readTag(2, 3, 0, "0x00000000");
        sender.inventoryTag(1, 3, 16);
        sender.requestRadioChannel(0);
        sender.setRadioPower(-25);
        sender.changeName("DOTR2100-A");
        sender.stop();
        sender.disconnect();
        // setSelectMask writes no line of its own: nine calls give eight lines, and the read line
        // after it ends in 1,2,16.
        assertEquals(Arrays.asList("lock,0,,1,,,0x00000001,0,0,0", "r,2,3,0,0x00000000,1,2,16", "i,1,3,16",
                "g,chs,0", "txp,-25", "br.bt.name,DOTR2100-A", "s", "bye"), lines);
    }
}
