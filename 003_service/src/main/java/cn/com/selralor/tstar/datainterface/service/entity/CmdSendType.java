/*
 * Maps the two command send modes to fixed ints, 0 and 1, and back.
 */
package cn.com.selralor.tstar.datainterface.service.entity;

/**
 * 指令发送类型
 */
public enum CmdSendType {
    REALTIME(0),       // 实时在线发送
    OUTLINE(1);        // 离线发送

    private final int value;

    private CmdSendType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    /**
     * Reverse of getValue; any other int, for example 2, yields null rather than an exception.
     */
    public static CmdSendType findByValue(int value) {
        switch (value) {
            case 0:
                return REALTIME;
            case 1:
                return OUTLINE;
            default:
                return null;
        }
    }
}
