/*
 * Unchecked exception for MC initialization failures carrying an error code; the message-only
 * constructor uses "0", while the cause constructor leaves the code null.
 */
package kd.bos.mc.init.exception;

public class MCInitException extends RuntimeException {

    // 异常码
    private String errCode;

    // 默认异常码
    private static final String DEFAULT_ERROR_CODE = "0";

    public MCInitException(String msg) {
        this(DEFAULT_ERROR_CODE, msg);
    }

    public MCInitException(String errCode, String msg) {
        super(msg);
        this.errCode = errCode;
    }

    public MCInitException(String msg, Throwable e) {
        super(msg, e);
    }

    public String getErrCode() {
        return errCode;
    }
}
