/*
 * Immutable outcome of checking a request parameter: a valid flag and an error message, both fixed
 * at creation through of, since the constructor is private and the fields final.
 */
package kd.macc.iba.faf.management.bo.result;

/**
 * @desc 请求参数校验结果
 */
public class ParamCheckResult {
    private final boolean valid;
    private final String errorMessage;

    private ParamCheckResult(boolean valid, String errorMessage) {
        this.valid = valid;
        this.errorMessage = errorMessage;
    }

    public static ParamCheckResult of(boolean valid, String errorMessage) {
        return new ParamCheckResult(valid, errorMessage);
    }

    public boolean isValid() {
        return valid;
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}
