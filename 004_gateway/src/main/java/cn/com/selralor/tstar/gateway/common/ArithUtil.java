/*
 * Does double arithmetic through BigDecimal, so decimal inputs give decimal results.
 */
package cn.com.selralor.tstar.gateway.common;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * 精确的浮点数运算
 */
public class ArithUtil {

    /**
     * 除法，结果四舍五入保留 scale 位小数
     */
    public static double div(double v1, double v2, int scale) {
        // For example, div(1, 8, 2) gives 0.13 under HALF_UP. A zero divisor throws
        // ArithmeticException.
        return BigDecimal.valueOf(v1).divide(BigDecimal.valueOf(v2), scale, RoundingMode.HALF_UP).doubleValue();
    }

    public static double mul(double v1, double v2) {
        // BigDecimal.valueOf uses each double's shortest text form, so mul(0.1, 0.2) returns 0.02.
        return BigDecimal.valueOf(v1).multiply(BigDecimal.valueOf(v2)).doubleValue();
    }
}
