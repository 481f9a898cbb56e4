/*
 * Immutable outcome holding a success flag and an error code. Builder collects the two values,
 * which default to false and 0, and build copies them into a new Result.
 */
package cn.com.selralor.tstar.datainterface.service.entity;

public class Result {
    public static class Builder {
        protected boolean success;
        protected int errorCode;

        public Builder setSuccess(boolean success) {
            this.success = success;
            return this;
        }

        public Builder setErrorCode(int errorCode) {
            this.errorCode = errorCode;
            return this;
        }

        public Result build() {
            return new Result(success, errorCode);
        }
    }

    private final boolean isSuccess;
    private final int errorCode;

    public Result(boolean isSuccess, int errorCode) {
        this.isSuccess = isSuccess;
        this.errorCode = errorCode;
    }

    public boolean isSuccess() {
        return isSuccess;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
