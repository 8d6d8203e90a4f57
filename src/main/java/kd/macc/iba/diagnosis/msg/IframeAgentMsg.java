/*
 * A message showing a page (a chart) in an iframe: its element id, iframe id, source URL and
 * inline style.
 */
package kd.macc.iba.diagnosis.msg;

import java.util.HashMap;
import java.util.Map;

public class IframeAgentMsg extends AgentMsg {

    private String eleId;

    private String iframeId;

    private String src;

    private Map<String, String> style = new HashMap<>(4);

    public IframeAgentMsg() {
        super("iframe");
    }

    public String getEleId() {
        return eleId;
    }

    public void setEleId(String eleId) {
        this.eleId = eleId;
    }

    public String getIframeId() {
        return iframeId;
    }

    public void setIframeId(String iframeId) {
        this.iframeId = iframeId;
    }

    public String getSrc() {
        return src;
    }

    public void setSrc(String src) {
        this.src = src;
    }

    public Map<String, String> getStyle() {
        return style;
    }

    public void setStyle(Map<String, String> style) {
        this.style = style;
    }
}
