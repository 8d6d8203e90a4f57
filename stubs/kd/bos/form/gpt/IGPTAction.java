/*
 * Stand-in for the platform's GPT action contract (kd.bos.form.gpt.IGPTAction): an agent flow step
 * that a plug-in implements; the flow calls invokeAction with the step's action name and its input
 * variables and passes the returned map on.
 */
package kd.bos.form.gpt;

import java.util.Map;

public interface IGPTAction {

    Map<String, String> invokeAction(String action, Map<String, String> inputParam);
}
