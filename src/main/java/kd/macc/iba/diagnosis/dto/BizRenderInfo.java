/*
 * One render request of a chat run: the session, run and chat it answers, the user's input, the
 * agent whose renderer shows it and the rows fetched for it; for index queries the statistic
 * settings (keyed by index id) and the statistic parameters. The renderer leaves on it the chart
 * data to save and show, an error message, and the prompt (number, variables, input) that
 * writes the answer.
 */
package kd.macc.iba.diagnosis.dto;

import com.alibaba.fastjson.JSONObject;

import java.util.List;
import java.util.Map;

import kd.macc.iba.diagnosis.enums.AgentEnum;
import kd.macc.iba.diagnosis.param.TaskFlowParam;

/**
 * Travels from the flow to an agent's renderer and back. The constructors set the request side:
 * session, run, input, agent, rows and, when given, the statistic objects. Chart data, error
 * message and prompt fields start null and are filled only through setters. The three
 * argument-taking constructors chain, so every shared request field is assigned in the
 * six-argument one. Nothing is copied or checked, and lists, maps and JSON objects are shared with
 * the caller.
 */
public class BizRenderInfo {

    private String chatSessionId;

    private String runId;

    private String identifyType;

    private String userInput;

    private AgentEnum agentEnum;

    /**
     * Each row maps a column key to its value. The list is the caller's own, so a renderer that
     * changes it changes the caller's rows.
     */
    private List<Map<String, Object>> fetchDatas;

    private JSONObject statistic;

    private JSONObject statisticsParam;

    /**
     * Null until a setter fills it, so a reader has to allow for a run that left no chart data.
     */
    private JSONObject chartData;

    /**
     * Null unless set, and nothing here ties it to chartData, so both, either or neither may be
     * present.
     */
    private String errorMessage;

    private String promptNumber;

    private String promptUserInput;

    private Map<String, String> promptVarMap;

    /**
     * Every field starts null, and all values come from the setters.
     */
    public BizRenderInfo() {
    }

    /**
     * Leaves statistic, statisticsParam and all output fields null; the eight-argument form sets
     * the statistic objects as well.
     */
    public BizRenderInfo(String chatSessionId, String runId, String identifyType, String userInput,
                         AgentEnum agentEnum, List<Map<String, Object>> fetchDatas) {
        this.chatSessionId = chatSessionId;
        this.runId = runId;
        this.identifyType = identifyType;
        this.userInput = userInput;
        this.agentEnum = agentEnum;
        this.fetchDatas = fetchDatas;
    }

    public BizRenderInfo(String chatSessionId, String runId, String identifyType, String userInput,
                         AgentEnum agentEnum, List<Map<String, Object>> fetchDatas, JSONObject statistic,
                         JSONObject statisticsParam) {
        // Delegating keeps the six shared assignments in one place, so a request field added there
        // reaches the other two forms.
        this(chatSessionId, runId, identifyType, userInput, agentEnum, fetchDatas);
        this.statistic = statistic;
        this.statisticsParam = statisticsParam;
    }

    public BizRenderInfo(TaskFlowParam taskFlowParam, AgentEnum agentEnum, List<Map<String, Object>> fetchDatas) {
        // Reads four getters of taskFlowParam, so a null taskFlowParam throws NullPointerException
        // before any field is set. statistic and statisticsParam stay null.
        this(taskFlowParam.getChatSessionId(), taskFlowParam.getRunId(), taskFlowParam.getIdentifyType(),
                taskFlowParam.getUserInput(), agentEnum, fetchDatas);
    }

    public String getChatSessionId() {
        return chatSessionId;
    }

    public void setChatSessionId(String chatSessionId) {
        this.chatSessionId = chatSessionId;
    }

    public String getRunId() {
        return runId;
    }

    public void setRunId(String runId) {
        this.runId = runId;
    }

    public String getIdentifyType() {
        return identifyType;
    }

    public void setIdentifyType(String identifyType) {
        this.identifyType = identifyType;
    }

    public String getUserInput() {
        return userInput;
    }

    public void setUserInput(String userInput) {
        this.userInput = userInput;
    }

    public AgentEnum getAgentEnum() {
        return agentEnum;
    }

    public void setAgentEnum(AgentEnum agentEnum) {
        this.agentEnum = agentEnum;
    }

    public List<Map<String, Object>> getFetchDatas() {
        return fetchDatas;
    }

    public void setFetchDatas(List<Map<String, Object>> fetchDatas) {
        this.fetchDatas = fetchDatas;
    }

    public JSONObject getStatistic() {
        return statistic;
    }

    public void setStatistic(JSONObject statistic) {
        this.statistic = statistic;
    }

    public JSONObject getStatisticsParam() {
        return statisticsParam;
    }

    public void setStatisticsParam(JSONObject statisticsParam) {
        this.statisticsParam = statisticsParam;
    }

    public JSONObject getChartData() {
        return chartData;
    }

    public void setChartData(JSONObject chartData) {
        this.chartData = chartData;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public String getPromptNumber() {
        return promptNumber;
    }

    public void setPromptNumber(String promptNumber) {
        this.promptNumber = promptNumber;
    }

    public String getPromptUserInput() {
        return promptUserInput;
    }

    public void setPromptUserInput(String promptUserInput) {
        this.promptUserInput = promptUserInput;
    }

    public Map<String, String> getPromptVarMap() {
        return promptVarMap;
    }

    public void setPromptVarMap(Map<String, String> promptVarMap) {
        this.promptVarMap = promptVarMap;
    }
}
