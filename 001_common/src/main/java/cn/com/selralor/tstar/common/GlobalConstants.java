/*
 * One shared charset, UTF-8, for turning strings such as terminal IDs into bytes and back.
 */
package cn.com.selralor.tstar.common;

import java.nio.charset.Charset;

public class GlobalConstants {
    // 终端ID等字符串与字节之间转换使用的字符集
    public static final Charset GLOBAL_CHARSET = Charset.forName("UTF-8");
}
