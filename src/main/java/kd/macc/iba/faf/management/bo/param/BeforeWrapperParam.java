/*
 * Wraps a request's parameter for a before-execution step, together with whether to cancel and, if
 * so, the result code and message. The parameter is fixed when of creates the wrapper; the cancel
 * flag, code and message can be changed later through setters.
 */
package kd.macc.iba.faf.management.bo.param;

/**
 * @desc 执行前处理参数：请求参数，以及是否取消执行、取消时的结果码和信息
 */
public class BeforeWrapperParam<P> {
    private final P param;
    private boolean cancel;
    private String errorCode;
    private String cancelMessage;

    /**
     * Private, so of is the only way to create a wrapper.
     */
    private BeforeWrapperParam(P param, boolean cancel, String errorCode, String cancelMessage) {
        this.param = param;
        this.cancel = cancel;
        this.errorCode = errorCode;
        this.cancelMessage = cancelMessage;
    }

    public static <P> BeforeWrapperParam<P> of(P param, boolean cancel, String errorCode, String cancelMessage) {
        return new BeforeWrapperParam<>(param, cancel, errorCode, cancelMessage);
    }

    public P getParam() {
        return param;
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(String errorCode) {
        this.errorCode = errorCode;
    }

    public String getCancelMessage() {
        return cancelMessage;
    }

    public void setCancelMessage(String cancelMessage) {
        this.cancelMessage = cancelMessage;
    }
}
