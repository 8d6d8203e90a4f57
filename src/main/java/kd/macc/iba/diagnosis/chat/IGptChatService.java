/*
 * Contract for handling chat messages, together with the process number every chat call starts.
 */
package kd.macc.iba.diagnosis.chat;

import java.util.Map;

public interface IGptChatService {

    String DEFAULT_PROCESS_NUMBER = "process-2503289E1C1386";

    void processUserMsg(String msgJson);

    void executeProcess(String userInput, Map<String, String> inputParamMap);
}
