/*
 * What the chart builders of one index query share: the statistic settings (by index id) and parameters,
 * the card and header maps they fill (one key a chart block), and the index being drawn: its merged row,
 * asked name, id and value rows.
 */
package kd.macc.iba.diagnosis.dto;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.List;
import java.util.Map;

public class DiagramPrepareDTO {

    private JSONObject statisticObj;

    private JSONObject statisticsParam;

    private Map<String, JSONArray> cardMap;

    private Map<String, JSONObject> headMap;

    private Map<String, Object> data;

    private String askIndexName;

    private String indexId;

    private List<Map<String, Object>> indexDatas;

    public JSONObject getStatisticObj() {
        return statisticObj;
    }

    public void setStatisticObj(JSONObject statisticObj) {
        this.statisticObj = statisticObj;
    }

    public JSONObject getStatisticsParam() {
        return statisticsParam;
    }

    public void setStatisticsParam(JSONObject statisticsParam) {
        this.statisticsParam = statisticsParam;
    }

    public Map<String, JSONArray> getCardMap() {
        return cardMap;
    }

    public void setCardMap(Map<String, JSONArray> cardMap) {
        this.cardMap = cardMap;
    }

    public Map<String, JSONObject> getHeadMap() {
        return headMap;
    }

    public void setHeadMap(Map<String, JSONObject> headMap) {
        this.headMap = headMap;
    }

    public Map<String, Object> getData() {
        return data;
    }

    public void setData(Map<String, Object> data) {
        this.data = data;
    }

    public String getAskIndexName() {
        return askIndexName;
    }

    public void setAskIndexName(String askIndexName) {
        this.askIndexName = askIndexName;
    }

    public String getIndexId() {
        return indexId;
    }

    public void setIndexId(String indexId) {
        this.indexId = indexId;
    }

    public List<Map<String, Object>> getIndexDatas() {
        return indexDatas;
    }

    public void setIndexDatas(List<Map<String, Object>> indexDatas) {
        this.indexDatas = indexDatas;
    }
}
