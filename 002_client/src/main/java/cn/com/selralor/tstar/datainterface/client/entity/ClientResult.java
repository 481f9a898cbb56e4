/*
 * Outcome of a client call: a success flag and an integer error code. Until they are set, these
 * are false and 0. The getter is named getIsSuccess.
 */
package cn.com.selralor.tstar.datainterface.client.entity;

/**
 * 客户端调用结果：是否成功及错误码
 */
public class ClientResult {
    private boolean isSuccess;
    private int errorCode;

    public boolean getIsSuccess() {
        return isSuccess;
    }

    public void setIsSuccess(boolean isSuccess) {
        this.isSuccess = isSuccess;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }
}
