/*
 * Renders bytes as upper-case hex text, two characters per byte.
 */
package cn.com.selralor.tstar.common.utils;

/**
 * 字节数组与文本的转换
 */
public class DataConverter {

    private static final char[] HEX = "0123456789ABCDEF".toCharArray();

    /**
     * 字节数组转十六进制字符串，如 {0x1A, 0x02} -> "1A02"
     */
    public static String bytes2Hex(byte[] bytes) {
        // Null input gives an empty string rather than an exception.
        if (bytes == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            // The mask removes sign extension. For (byte)0xF0, b >> 4 is -1, and -1 & 0x0F gives
            // 15, which maps to 'F'.
            sb.append(HEX[(b >> 4) & 0x0F]).append(HEX[b & 0x0F]);
        }
        return sb.toString();
    }

    /**
     * BCD码转字符串：每个半字节一位，即十六进制文本
     */
    public static String bcd2Hex(byte[] bytes) {
        return bytes2Hex(bytes);
    }
}
