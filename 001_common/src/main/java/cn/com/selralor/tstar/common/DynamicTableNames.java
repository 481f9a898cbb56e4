/*
 * Builds the name of the monthly command-send table by adding the year and month of an
 * epoch-millisecond time to a fixed prefix.
 */
package cn.com.selralor.tstar.common;

import org.apache.commons.lang3.time.FastDateFormat;

/**
 * 按时间分表的表名
 */
public class DynamicTableNames {

    private static final String COMMAND_SEND_TABLE_PREFIX = "t_command_send_";

    private static final FastDateFormat MONTH_FORMAT = FastDateFormat.getInstance("yyyyMM");

    /**
     * 命令下发表，每月一张
     */
    public static String getCommandSendTableName(long time) {
        // FastDateFormat uses the default time zone, so the month boundary follows that zone.
        return COMMAND_SEND_TABLE_PREFIX + MONTH_FORMAT.format(time);
    }
}
