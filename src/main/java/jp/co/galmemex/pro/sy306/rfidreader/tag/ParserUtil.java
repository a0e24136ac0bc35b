/*
 * Static helpers for the tag parsers: reading an MSB-first bit field out of a byte array, and
 * computing one check digit from a string of digits.
 */
package jp.co.galmemex.pro.sy306.rfidreader.tag;

public class ParserUtil {
    /**
     * バイト列からビット単位で指定のlongデータを抽出する。
     */
    public static long getLongFromBytes(byte[] epc, int start, int len) {
        long result = 0;
        for (int i = start; i < start + len; i++) {
            result <<= 1;
            // Bit i sits in byte i/8, counted from that byte's high bit; e.g. start 0, len 8 over
            // a first byte of 0x30 gives 0x30.
            result |= epc[i / 8] >> (7 - (i % 8)) & 0x1;
        }
        return result;
    }



    /**
     * MODULUS 10 WAIGHT 3
     * @param numStr String 数字の文字列
     * @return String 計算の結果
     */
    public static String modulus10wait3(String numStr) {
        int even = 0;
        int odd = 0;
        for (int i = 0; i < numStr.length(); i++) {
            int index = numStr.length() - i - 1;
            int value = Integer.parseInt(numStr.substring(index, index + 1));
            // Parity follows the index from the left, so for "12" the 2 is weighted by 3 and the 1
            // by 1, a sum of 7 that gives check digit 3.
            if (0 == index % 2) {
                even += value;
            } else {
                odd += value;
            }
        }
        return String.format("%01d", ((10 - ((odd * 3) + even) % 10) % 10));
    }
}
