package cn.com.selralor.tstar.gateway.entity;

/**
 * 方向,上行/下行
 */
public enum DataDirection {
    /**
     * 上行
     */
    UP,
    /**
     * 下行
     */
    DOWN;
}
