/*
 * A message the user sends to the chat: the question or the reply to a card (userInput), the chat
 * it belongs to (identifyType), the answer to a card or a stop (confirm: "ok", "cancel", "stop";
 * empty for a question) and the parameters the flow runs with (operateTypeParams).
 */
package kd.macc.iba.diagnosis.msg;

import java.util.Map;

public class UserMsg {

    private String identifyType;

    private String confirm;

    private String userInput;

    private Map<String, String> operateTypeParams;

    public String getIdentifyType() {
        return identifyType;
    }

    public void setIdentifyType(String identifyType) {
        this.identifyType = identifyType;
    }

    public String getConfirm() {
        return confirm;
    }

    public void setConfirm(String confirm) {
        this.confirm = confirm;
    }

    public String getUserInput() {
        return userInput;
    }

    public void setUserInput(String userInput) {
        this.userInput = userInput;
    }

    public Map<String, String> getOperateTypeParams() {
        return operateTypeParams;
    }

    public void setOperateTypeParams(Map<String, String> operateTypeParams) {
        this.operateTypeParams = operateTypeParams;
    }
}
