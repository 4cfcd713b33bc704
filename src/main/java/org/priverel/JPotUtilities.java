package org.priverel;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Date;

/**
 * Helpers for the iTunesDB: Mac dates, UTF-16 strings and byte fields.
 */
public class JPotUtilities {

    /** seconds from 1904-01-01 (the Mac epoch) to 1970-01-01 */
    private static final long MAC_EPOCH_OFFSET = 2082844800L;

    /** converts milliseconds since 1970 to the iPod's date: seconds since 1904 (unsigned 32 bit) */
    public static int unixToMacDate(long millis) {
        return (int) (millis / 1000 + MAC_EPOCH_OFFSET);
    }

    public static String humanReadableDate(int macDate) {
        long seconds = (macDate & 0xffffffffL) - MAC_EPOCH_OFFSET;
        return new Date(seconds * 1000).toString();
    }

    public static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }

    private static Charset utf16(ByteOrder order) {
        return order == ByteOrder.LITTLE_ENDIAN ? StandardCharsets.UTF_16LE : StandardCharsets.UTF_16BE;
    }

    public static byte[] toUTF16(String s, ByteOrder order) {
        if (s == null) return new byte[0];
        return s.getBytes(utf16(order));
    }

    public static String fromUTF16(byte[] data, ByteOrder order) {
        return new String(data, utf16(order));
    }

    /** byte index (0 is the lowest) of value */
    public static byte getByte(int value, int index) {
        return (byte) (value >>> (index * 8));
    }

    /** value with its byte at index (0 is the lowest) replaced by b */
    public static int setByte(int value, int index, byte b) {
        int shift = index * 8;
        return (value & ~(0xff << shift)) | ((b & 0xff) << shift);
    }

    public static long readLong(InputStream in, ByteOrder order) throws IOException {
        byte[] bytes = new byte[8];
        int n = 0;
        while (n < bytes.length) {
            int r = in.read(bytes, n, bytes.length - n);
            if (r < 0) throw new IOException("end of data");
            n += r;
        }
        return ByteBuffer.wrap(bytes).order(order).getLong();
    }
}
