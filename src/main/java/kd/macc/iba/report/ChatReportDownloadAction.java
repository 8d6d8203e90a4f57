/*
 * Handles a chat action that turns analysis parameters into a downloadable report and reports
 * progress to the chat session in two messages. invokeAction parses the report JSON into
 * ReportData and sends a loading card at once. GenServiceHelper then builds and stores the
 * document, and a second card is sent whose link is getUrlPrefix plus the returned URL. The input
 * map is returned unchanged on every normal path.
 */
package kd.macc.iba.report;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.net.URL;
import java.util.Collections;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.gpt.IGPTAction;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.url.UrlService;
import kd.bos.util.StringUtils;
import kd.macc.iba.diagnosis.chat.ChatMsgSender;
import kd.macc.iba.helper.AppCacheServiceHelper;
import kd.macc.iba.report.simpleDTO.ReportData;

public class ChatReportDownloadAction implements IGPTAction {
    private static final Log log = LogFactory.getLog(ChatReportDownloadAction.class);
    public Map<String, String> invokeAction(String action, Map<String, String> inputParam) {
        log.info("action: {}, params: {}",action, SerializationUtils.toJsonString(inputParam));
        String reportParams = inputParam.get("analysisParams");
        if(StringUtils.isEmpty(reportParams)){
            log.error("ChatReportDownloadAction - analysisParams is empty ");
            // With no analysis parameters, nothing is sent to the chat.
            return inputParam;
        }
        JSONObject reportJsonObj = JSON.parseObject(reportParams);
        String chatSessionId = inputParam.get("chatSessionId");

        JSONObject reportJson = reportJsonObj.getJSONObject("report");
        ReportData dto = ReportParser.parseToSimpleDTO(reportJson);

        // 即时通信，先发一个"生成中"的消息
        log.info("ChatReportDownloadAction - first send, set loading ");
        JSONObject loadingObject = createReportJson(dto.getMainTitle(), "", "", true);
        ChatMsgSender.sendMsg(chatSessionId, JSON.toJSONString(Collections.singletonList(loadingObject)));

        String  url = "";
        try{
            // generateDocument itself returns null when generation fails; only exceptions escaping
            // it reach this catch, which aborts the action after the loading card was already
            // sent.
            url = GenServiceHelper.generateDocument(dto);
        }catch (Exception e){
            log.error("ChatReportDownloadAction - failed to generate document"+e);
            throw new RuntimeException(e);
        }

        log.info("ChatReportDownloadAction - download url: "+ url);
        String prefix = getUrlPrefix();
        log.info("ChatReportDownloadAction - prefix url: "+ prefix);

        // If no URL came back, no second card is sent, so the chat keeps showing the loading card.
        if(StringUtils.isNotEmpty(url) ){
            JSONObject realObject = createReportJson(dto.getMainTitle(), "", prefix+url, false);
            log.error("ChatReportDownloadAction  -  result:"+realObject);
            ChatMsgSender.sendMsg(chatSessionId, JSON.toJSONString(Collections.singletonList(realObject)));
        }
        return inputParam;
    }

    /**
     * Builds {type: chat-report-download, content: {loading, report: {name, size, url}}}; callers
     * always pass an empty size.
     */
    private JSONObject createReportJson(String name, String size, String url, boolean isLoading){
        JSONObject mainJson = new JSONObject();
        mainJson.put("type", "chat-report-download");

        JSONObject contentJson = new JSONObject();
        contentJson.put("loading", isLoading);

        JSONObject reportJson = new JSONObject();
        reportJson.put("name", name);
        reportJson.put("size", size);
        reportJson.put("url", url);

        contentJson.put("report", reportJson);

        mainJson.put("content", contentJson);

        return mainJson;
    }



    private String getUrlPrefix(){
        // Falls back in order: the client full context path, then a prefix rebuilt from the client
        // URL, then the domain context URL when there is no client URL, then the cached urlprefix
        // value.
        String prefix = RequestContext.get().getClientFullContextPath();
        if (StringUtils.isEmpty(prefix)) {
            String originalUrl = RequestContext.get().getClientUrl();
            if (StringUtils.isEmpty(originalUrl)) {
                prefix = UrlService.getDomainContextUrl();
            } else {
                try {
                    URL url = new URL(originalUrl);
                    String protocol = url.getProtocol();
                    String host = url.getHost();
                    int port = url.getPort();
                    String[] segs = url.getPath().split("/");
                    String basePath = segs[1];
                    prefix = protocol + "://" + host + (port == -1 ? "" : (":" + port)) + "/" + basePath + "/";

                } catch (Exception e) {
                    log.error(e);
                }
            }
        }

        if(StringUtils.isEmpty(prefix)) {
            prefix = AppCacheServiceHelper.get("urlprefix");
        }
        // A non-empty prefix always ends with a slash, so the returned URL can be appended
        // directly.
        if(StringUtils.isNotEmpty(prefix) && !prefix.endsWith("/")){
            prefix +="/";
        }
        return prefix;
    }


}
