/*
 * Builds the error message of an error code (ErrorCodeMapping): its default text and tips. An
 * unknown code gives a message with the code as its text and no tips.
 */
package kd.macc.iba.diagnosis.msg;

import com.alibaba.fastjson.JSONArray;

import kd.macc.iba.diagnosis.helper.AgentSendUtil;
import kd.macc.iba.enums.ErrorCodeMapping;

public class ErrorMessageFactory {

    private ErrorMessageFactory() {
    }

    public static ErrorMessageMsg createErrorMessageMsg(String code) {
        for (ErrorCodeMapping mapping : ErrorCodeMapping.values()) {
            if (mapping.getErrCode().equals(code)) {
                return AgentSendUtil.getErrorMessage(mapping);
            }
        }
        return AgentSendUtil.getErrorMessage(code, new JSONArray());
    }
}
