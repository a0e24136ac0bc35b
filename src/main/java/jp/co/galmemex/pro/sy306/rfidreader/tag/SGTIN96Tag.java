/*
 * Decodes a 96-bit EPC, given as 24 hex characters or as 12 bytes, into an indicator digit, a
 * 13-digit code ending in a check digit, and a serial number. The string form validates and
 * converts to bytes, then hands them to the byte form. The byte form reads the header and
 * partition, sizes the company prefix and item reference from the partition, and builds the code
 * with ParserUtil. Any rejected value returns null. Instances are only made by parse.
 */
package jp.co.galmemex.pro.sy306.rfidreader.tag;

import androidx.annotation.NonNull;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SGTIN96Tag {
    @NonNull
    public final String indicator;
    @NonNull
    public final String jan;
    public final long serial;

    /**
     * matches() requires the whole string to be exactly 24 hex digits, one per nibble of the 96
     * bits.
     */
    private static final Pattern SGTIN96_TAG_STR_PATTERN = Pattern.compile("[0-9A-Fa-f]{24}+");

    /**
     * 96bitのEPCを文字列からパースする。
     *
     * @param epc
     */
    public static SGTIN96Tag parse(String epc) {
        if (null == epc) {
            return null;
        }

        Matcher matcher = SGTIN96_TAG_STR_PATTERN.matcher(epc);
        if (!matcher.matches()) {
            return null;
        }

        byte[] epcBytes = new byte[12];
        for (int i = 0; i < epcBytes.length; i++) {
            // Each pair of hex characters gives 0..255, stored as a signed byte; e.g. "F0" becomes
            // -16.
            epcBytes[i] = (byte) (Integer.parseInt(epc.substring(i * 2, (i + 1) * 2), 16));
        }
        return SGTIN96Tag.parse(epcBytes);
    }

    /**
     * 96bitのEPCをバイト列からパースする。
     *
     * @param epc
     */
    public static SGTIN96Tag parse(byte[] epc) {

        // Headerの8bitをParse
        long header = ParserUtil.getLongFromBytes(epc, 0, 8);
        if (0x30 != header) {
            return null;
        }

        // Filterの3bitをParse
        long filter = ParserUtil.getLongFromBytes(epc, 8, 3);

        // Partitionの3bitをParse
        int partition = (int) ParserUtil.getLongFromBytes(epc, 11, 3);
        int companyPrefixBits;
        int companyPrefixLen;
        // 0:40,12 1:37,11 2:34,10 3:30,9 4:27,8 5:24,7 6:20,6
        int itemReferenceBits;
        int itemReferenceLen;
        // In every case the prefix bits plus the item-reference bits total 44 and the digit counts
        // total 13, so bits 14 to 57 are always consumed and the serial always starts at bit 58;
        // partition 7 returns null.
        switch (partition) {
            case 0:
                companyPrefixBits = 40;
                companyPrefixLen = 12;
                itemReferenceBits = 4;
                itemReferenceLen = 1;
                break;
            case 1:
                companyPrefixBits = 37;
                companyPrefixLen = 11;
                itemReferenceBits = 7;
                itemReferenceLen = 2;
                break;
            case 2:
                companyPrefixBits = 34;
                companyPrefixLen = 10;
                itemReferenceBits = 10;
                itemReferenceLen = 3;
                break;
            case 3:
                companyPrefixBits = 30;
                companyPrefixLen = 9;
                itemReferenceBits = 14;
                itemReferenceLen = 4;
                break;
            case 4:
                companyPrefixBits = 27;
                companyPrefixLen = 8;
                itemReferenceBits = 17;
                itemReferenceLen = 5;
                break;
            case 5:
                companyPrefixBits = 24;
                companyPrefixLen = 7;
                itemReferenceBits = 20;
                itemReferenceLen = 6;
                break;
            case 6:
                companyPrefixBits = 20;
                companyPrefixLen = 6;
                itemReferenceBits = 24;
                itemReferenceLen = 7;
                break;
            default:
                return null;
        }

        // 企業プレフィックスをParse
        long companyPrefix = ParserUtil.getLongFromBytes(epc, 14, companyPrefixBits);
        String companyPrefixStr = String.format("%0" + Integer.toString(companyPrefixLen) + "d", companyPrefix);
        // The %0Nd format pads to at least N digits but never truncates, so a value too large for
        // N digits, such as 10^12 or more in the 40 bits of partition 0, yields a longer string
        // and is rejected.
        if (companyPrefixStr.length() > companyPrefixLen) {
            return null;
        }

        // 品目参照をParse
        long itemReference = ParserUtil.getLongFromBytes(epc, 14 + companyPrefixBits, itemReferenceBits);
        String itemReferenceStr = String.format("%0" + Integer.toString(itemReferenceLen) + "d", itemReference);
        if (itemReferenceStr.length() > itemReferenceLen) {
            return null;
        }

        // The first item-reference digit becomes the indicator and the rest follow the company
        // prefix, giving 12 digits; e.g. partition 5 gives 7 + 5, and the check digit makes 13.
        String prefixIR = itemReferenceStr.substring(0, 1);
        String IRStr = itemReferenceStr.substring(1);
        String preCheckdigitStr = companyPrefixStr + IRStr;
        String checkdigit = ParserUtil.modulus10wait3(preCheckdigitStr);
        preCheckdigitStr += checkdigit;

        // The remaining 38 bits, 58 to 95, hold the serial.
        long serial = ParserUtil.getLongFromBytes(epc, 58, 38);

        return new SGTIN96Tag(prefixIR, preCheckdigitStr, serial);
    }


    private SGTIN96Tag(@NonNull String indicator, @NonNull String jan, long serial) {
        this.indicator = indicator;
        this.jan = jan;
        this.serial = serial;
    }

}
