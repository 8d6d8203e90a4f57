/*
 * Ends a GPT action chain by handing back the caller's parameter map itself, unchanged, as the
 * result.
 */
package kd.macc.iba.diagnosis.classification;

import java.util.Map;

import kd.bos.form.gpt.IGPTAction;

/**
 * 原样返回输入参数
 */
public class FinalizerAction implements IGPTAction {

    @Override
    public Map<String, String> invokeAction(String action, Map<String, String> inputParam) {
        return inputParam;
    }
}
