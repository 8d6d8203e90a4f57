/*
 * The content of an error message: its text and the tips shown under it.
 */
package kd.macc.iba.diagnosis.msg;

import com.alibaba.fastjson.JSONArray;

public class ErrorMessageContent {

    private String msg;

    private JSONArray tips;

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public JSONArray getTips() {
        return tips;
    }

    public void setTips(JSONArray tips) {
        this.tips = tips;
    }
}
