/*
 * Decodes a 96-bit EPC laid out as in the table above into fixed-width code strings and a serial,
 * keeping the uppercase hex of the bytes as epc. The string form checks for 24 hex characters and
 * converts them to bytes. The byte form requires header 0x30, filter 1 and partition 0, then reads
 * 6-bit alphanumeric and 4-bit digit fields, returning null as soon as any field falls outside its
 * alphabet. Equality and hash cover the code fields and the serial but not epc.
 */
package jp.co.galmemex.pro.sy306.rfidreader.tag;

import androidx.annotation.NonNull;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * RFIDタグラベルのタグ
 * <pre>
 * 0-7     8-10    11-13      14-25     26-39  40-51  52-55  56-63   76-95
 *   Header  Filter  Partition  ブランド   品名   材質    色     サイズ   シリアル番号
 * </pre>
 */
public final class YoujiYamamotoTag {
    @NonNull
    public final String epc;
    // 企業の独自項目
    // 品番2文字
    @NonNull
    public final String brandCode;
    // 品名3桁
    @NonNull
    public final String itemCode;
    // 材質3桁
    @NonNull
    public final String materialCode;
    // 色1桁
    @NonNull
    public final String colorCode;
    // サイズ2桁
    @NonNull
    public final String sizeCode;
    // シリアル番号
    public final long serial;

    /**
     * Unlike the SGTIN96Tag pattern this one has no possessive +, but matches() still demands
     * exactly 24 hex characters.
     */
    private static final Pattern TAG_HEX_STR_PATTERN = Pattern.compile("[0-9A-Fa-f]{24}");

    /**
     * 96bitのEPCを文字列からパースする。
     *
     * @param epc
     */
    public static YoujiYamamotoTag parse(String epc) {
        Matcher matcher = TAG_HEX_STR_PATTERN.matcher(epc);
        if (!matcher.matches()) {
            return null;
        }
        byte[] epcBytes = new byte[12];
        for (int i = 0; i < epcBytes.length; i++) {
            epcBytes[i] = (byte) (Integer.parseInt(epc.substring(i * 2, (i + 1) * 2), 16));
        }
        return YoujiYamamotoTag.parse(epcBytes);
    }

    /**
     * 96bitのEPCをバイト列からパースする。
     *
     * @param epc
     */
    public static YoujiYamamotoTag parse(byte[] epc) {
        // Headerの8bitをParse
        long header = ParserUtil.getLongFromBytes(epc, 0, 8);
        // Each rejection returns null at once, so no later field is read from an EPC with the
        // wrong header, filter or partition.
        if (0x30 != header) return null;
        // Filterの3bitをParse
        long filter = ParserUtil.getLongFromBytes(epc, 8, 3);
        if (1 != filter) return null;
        // Partitionの3bitをParse
        long partition = ParserUtil.getLongFromBytes(epc, 11, 3);
        if (0 != partition) return null;
        // 独自項目:品名の前半2文字をParse
        char brandCode1 = toNumericAndAlphabet(ParserUtil.getLongFromBytes(epc, 14, 6));
        char brandCode2 = toNumericAndAlphabet(ParserUtil.getLongFromBytes(epc, 20, 6));
        // The test is against char 0, not '0', so a decoded digit zero is still accepted.
        if (0 == brandCode1 || 0 == brandCode2) return null;
        String brandCode = brandCode1 + "" + brandCode2;
        // 独自項目:品名の後半3文字をParse
        char itemCode1 = toNumericAndAlphabet(ParserUtil.getLongFromBytes(epc, 26, 6));
        // 4-bit digit fields hold 0..15; the values 10 to 15 map to '\0' and make parse return
        // null.
        char itemCode2 = toNumeric(ParserUtil.getLongFromBytes(epc, 32, 4));
        char itemCode3 = toNumeric(ParserUtil.getLongFromBytes(epc, 36, 4));
        if (0 == itemCode1 || 0 == itemCode2 || 0 == itemCode3) return null;
        String itemCode = itemCode1 + "" + itemCode2 + itemCode3;
        // 独自項目:材質3文字をParse
        char materialCode1 = toNumeric(ParserUtil.getLongFromBytes(epc, 40, 4));
        char materialCode2 = toNumeric(ParserUtil.getLongFromBytes(epc, 44, 4));
        char materialCode3 = toNumeric(ParserUtil.getLongFromBytes(epc, 48, 4));
        if (0 == materialCode1 || 0 == materialCode2 || 0 == materialCode3) return null;
        String materialCode = materialCode1 + "" + materialCode2 + materialCode3;
        // 独自項目:色1文字をParse
        char colorCode = toNumeric(ParserUtil.getLongFromBytes(epc, 52, 4));
        if (0 == colorCode) return null;
        String colorCodeStr = colorCode + "";
        // 独自項目:サイズ2文字をParse
        char sizeCode1 = toNumeric(ParserUtil.getLongFromBytes(epc, 56, 4));
        char sizeCode2 = toNumeric(ParserUtil.getLongFromBytes(epc, 60, 4));
        if (0 == sizeCode1 || 0 == sizeCode2) return null;
        String sizeCode = sizeCode1 + "" + sizeCode2;
        // シリアル番号をParse
        long serial = ParserUtil.getLongFromBytes(epc, 76, 20);


        return new YoujiYamamotoTag(YoujiYamamotoTag.toHexString(epc), brandCode, itemCode, materialCode, colorCodeStr, sizeCode, serial);
    }

    private static String toHexString(byte[] bytes){
        if (null == bytes) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0, l = bytes.length; i < l; i++) {
            // For a Byte, %X formats the unsigned value, so -16 prints as F0 and each byte gives
            // two uppercase characters.
            sb.append(String.format("%02X", bytes[i]));
        }
        return sb.toString();
    }

    /**
     * Public, so a tag can be built without parse; nothing here checks the lengths or alphabets of
     * the strings.
     */
    public YoujiYamamotoTag(@NonNull String epc,
                            @NonNull String brandCode,
                            @NonNull String itemCode,
                            @NonNull String materialCode,
                            @NonNull String colorCode,
                            @NonNull String sizeCode,
                            long serial) {
        this.epc = epc;
        this.brandCode = brandCode;
        this.itemCode = itemCode;
        this.materialCode = materialCode;
        this.colorCode = colorCode;
        this.sizeCode = sizeCode;
        this.serial = serial;
        // Computed once, since every field is final; epc is left out, so two EPCs that differ only
        // in the unread bits 64 to 75 give equal tags.
        _hashCode = brandCode.hashCode() + itemCode.hashCode() + materialCode.hashCode()
                + colorCode.hashCode() + sizeCode.hashCode() + (int) serial;
    }

    private final int _hashCode;

    /**
     * Equal when every field that the hash covers is equal, so the same tag parsed twice counts
     * once in a set.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof YoujiYamamotoTag)) {
            return false;
        }
        final YoujiYamamotoTag x = (YoujiYamamotoTag) obj;
        // Comparing the cached hash first lets a mismatch return before any string is compared.
        return _hashCode == x._hashCode && serial == x.serial && brandCode.equals(x.brandCode)
                && itemCode.equals(x.itemCode) && materialCode.equals(x.materialCode)
                && colorCode.equals(x.colorCode) && sizeCode.equals(x.sizeCode);
    }

    @Override
    public int hashCode() {
        return _hashCode;
    }

    /**
     * longを0～9の数字に変換する
     *
     * @param v longデータ
     * @return 0～9の数字チャー。0～9以外の場合の戻り値は'\0'。
     */
    private static char toNumeric(long v) {
        if (v < 0 || 9 < v) {
            return (char) 0;
        }
        return (char) ('0' + v);
    }

    /**
     * longを0～9、A～Zの文字に変換する
     *
     * @param v longデータ
     * @return 0～9、A～Zの文字チャー。0～9、A～Z以外の場合の戻り値は'\0'。
     */
    private static char toNumericAndAlphabet(long v) {
        if (v < 0 || 35 < v) {
            return (char) 0;
        }
        if (0 <= v && v <= 9) {
            return (char) ('0' + v);
        }
        // 10 maps to 'A' and 35 maps to 'Z'.
        return (char) ('A' + v - 10);
    }
}
