/*
 * Result of checking a sent command's state: the base success flag and error code, plus the
 * command's status, reply time and reply body, built only through the nested Builder.
 */
package cn.com.selralor.tstar.datainterface.service.entity;

public class CmdCheckResult extends Result {
    public static class Builder extends Result.Builder {
       
        /**
         * Unset builder fields keep Java defaults, so a result built without these setters has
         * status 0, reply time 0 and a null body.
         */
        private int cmdStatus;
        private long cmdReplyTime;
        private byte[] cmdReplyBody;

        public Builder setCmdStatus(int cmdStatus) {
            this.cmdStatus = cmdStatus;
            return this;
        }

        public Builder setCmdReplyTime(long cmdReplyTime) {
            this.cmdReplyTime = cmdReplyTime;
            return this;
        }

        public Builder setCmdReplyBody(byte[] cmdReplyBody) {
            this.cmdReplyBody = cmdReplyBody;
            return this;
        }

        public CmdCheckResult build() {
            return new CmdCheckResult(this.success, this.errorCode, cmdStatus, cmdReplyTime, cmdReplyBody);
        }
    }

    private final int cmdStatus;
    private final long cmdReplyTime;
    private final byte[] cmdReplyBody;

    /**
     * The builder passes primitives, which box to Integer and Long here and unbox back, so no null
     * reaches the unboxing.
     */
    private CmdCheckResult(boolean isSuccess, int errorCode, Integer cmdStatus, Long cmdReplyTime, byte[] cmdReplyBody) {
        super(isSuccess, errorCode);
        this.cmdStatus = cmdStatus;
        this.cmdReplyTime = cmdReplyTime;
        this.cmdReplyBody = cmdReplyBody;
    }

    public int getCmdStatus() {
        return cmdStatus;
    }

    public long getCmdReplyTime() {
        return cmdReplyTime;
    }

    public byte[] getCmdReplyBody() {
        return cmdReplyBody;
    }
}
