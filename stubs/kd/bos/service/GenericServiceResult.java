/*
 * Stand-in for the platform's service result (kd.bos.service.GenericServiceResult): success flag,
 * code, message and data of a service call.
 */
package kd.bos.service;

public class GenericServiceResult<T> {
    private Boolean success;
    private String code;
    private String message;
    private T data;

    public GenericServiceResult() {
    }

    public GenericServiceResult(Boolean success, String code, String message, T data) {
        this.success = success;
        this.code = code;
        this.message = message;
        this.data = data;
    }

    public Boolean getSuccess() { return success; }
    public void setSuccess(Boolean success) { this.success = success; }
    public String getCode() { return code; }
    public void setCode(String code) { this.code = code; }
    public String getMessage() { return message; }
    public void setMessage(String message) { this.message = message; }
    public T getData() { return data; }
    public void setData(T data) { this.data = data; }

    public int getStatus() {
        return Boolean.TRUE.equals(success) ? 0 : 1;
    }

    @Override
    public String toString() {
        return "GenericServiceResult{success=" + success + ", code=" + code + ", message=" + message + ", data=" + data + "}";
    }
}
