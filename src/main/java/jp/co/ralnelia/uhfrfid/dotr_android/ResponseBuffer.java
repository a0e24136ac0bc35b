package jp.co.ralnelia.uhfrfid.dotr_android;

import android.util.Log;

/**
 * Accumulates bytes received from the reader and hands them out again as
 * response lines.
 */
class ResponseBuffer {
    private StringBuilder buffer = new StringBuilder();
    private char[] charBuffer = null;
    private int capacity = 0;
    public final String LOG_TAG = getClass().getSimpleName();

    /** Returns the given substring and removes everything up to its end from the buffer. */
    public synchronized String extract(int startIndex, int length) {
        // Everything before startIndex is dropped too. For example, with "xx$>" buffered,
        // extract(2, 2) returns "$>" and leaves the buffer empty.
        String response = buffer.substring(startIndex, startIndex + length);
        buffer.delete(0, startIndex + length);
        return response;
    }

    /** Clears all pending text and resets the staging array. */
    public synchronized void clear() {
        buffer.setLength(0);
        buffer.delete(0, buffer.length());
        charBuffer = null;
        capacity = 0;
    }

    /** Appends a byte block, mapping each byte to the char of the same value (0-255). */
    public synchronized void append(byte[] buff, int length) {
        if (capacity < length) {
            // The array grows to twice the block size so later blocks up to that size reuse it. It
            // shrinks only on clear.
            capacity = length << 1;
            charBuffer = new char[capacity];
        }
        for (int i = 0; i < length; i++) {
            charBuffer[i] = (char) (buff[i] & 0xff);
        }
        buffer.append(charBuffer, 0, length);
    }

    /** Returns the next complete line and removes it from the buffer, or null if none is complete yet. */
    public synchronized String readLine() {
        String str = buffer.toString();
        String line_ending = ReaderProtocol.getLineEnding();
        str = str.trim();
        // Leading whitespace goes from the buffer too, so indices in str apply to the buffer.
        buffer.delete(0, buffer.indexOf(str));
        // special case for "$>"
        int index = str.indexOf("$>");
        // The prompt has no line ending, so it is returned as soon as it leads the text, before
        // any line split.
        if ((index >= 0) && (str.replace("\n", "").indexOf("$>") == 0)) {
            return extract(index, "$>".length());
        }
        String[] tokens = str.split(line_ending);
        if (tokens.length > 0) {
            String maxString = tokens[0];
            if (maxString != null && maxString.length() > 0) {
                // the line must be followed by its line ending, except for power-off and offline events
                if ((maxString.length() + line_ending.length() <= buffer.length()) ||
                        maxString.startsWith("$pwr=0") || maxString.startsWith("$online=0")) {
                    if (maxString.length() == 1 || maxString.length() > 40) {
                        Log.d(LOG_TAG, "str\u304c\u77ed\u3044\u307e\u305f\u306f\u9577\u3059\u304e\u308b : " + maxString);
                    }
                    // Math.min keeps the delete within the buffer for power-off and offline lines
                    // that arrived without their line ending.
                    buffer.delete(0, Math.min(buffer.length(), maxString.length() + line_ending.length()));
                    return maxString;
                }
            }
        }
        // A null result means no complete line is buffered yet.
        return null;
    }

}
