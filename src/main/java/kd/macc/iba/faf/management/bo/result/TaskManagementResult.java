/*
 * Outcome a task processor hands back: a result code, an error message and an optional payload.
 * IBATaskManagementServiceImpl treats only the code of TaskResultCodeEnum.SUCCESS, 200, as
 * success; of sets code and message, and data stays null until setData.
 */
package kd.macc.iba.faf.management.bo.result;

/**
 * @desc 任务管理请求处理结果
 */
public class TaskManagementResult {
    private String code;
    private String errorMessage;
    private Object data;

    private TaskManagementResult(String code, String errorMessage) {
        this.code = code;
        this.errorMessage = errorMessage;
    }

    public static TaskManagementResult of(String code, String errorMessage) {
        return new TaskManagementResult(code, errorMessage);
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public Object getData() {
        return data;
    }

    public void setData(Object data) {
        this.data = data;
    }
}
