/*
 * One risk on the risk page: the event, whether the user read it ("1") or not ("0"), its level and
 * color, the index, title, org, period, other-dimension values, description and trigger rules.
 */
package kd.macc.iba.entity;

import java.io.Serializable;
import java.util.List;

/**
 * Serializable holder; every field starts null until set, the rule list included.
 */
public class IndexRiskVO implements Serializable {

    private static final long serialVersionUID = 1L;

    private String id;
    /**
     * Kept as a String, so callers compare it with the text "1" or "0" rather than a boolean.
     */
    private String read;
    private String color;
    private String level;
    private String indexName;
    private String indexId;
    private String title;
    private String orgName;
    private String periodName;
    /**
     * Stored as plain text even though its setter accepts any CharSequence.
     */
    private String otherDimensionValue;
    private String desc;
    /**
     * Null until set, in which case toString prints rule=null.
     */
    private List<String> rule;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getRead() {
        return read;
    }

    public void setRead(String read) {
        this.read = read;
    }

    public String getColor() {
        return color;
    }

    public void setColor(String color) {
        this.color = color;
    }

    public String getLevel() {
        return level;
    }

    public void setLevel(String level) {
        this.level = level;
    }

    public String getIndexName() {
        return indexName;
    }

    public void setIndexName(String indexName) {
        this.indexName = indexName;
    }

    public String getIndexId() {
        return indexId;
    }

    public void setIndexId(String indexId) {
        this.indexId = indexId;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getOrgName() {
        return orgName;
    }

    public void setOrgName(String orgName) {
        this.orgName = orgName;
    }

    public String getPeriodName() {
        return periodName;
    }

    public void setPeriodName(String periodName) {
        this.periodName = periodName;
    }

    public String getOtherDimensionValue() {
        return otherDimensionValue;
    }

    /**
     * Takes any CharSequence, such as a StringBuilder the caller built the text in, and stores a
     * String of its current content, so later appends to that builder do not change this field;
     * null stays null.
     */
    public void setOtherDimensionValue(CharSequence otherDimensionValue) {
        this.otherDimensionValue = otherDimensionValue == null ? null : otherDimensionValue.toString();
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public List<String> getRule() {
        return rule;
    }

    /**
     * Stores the list reference as given, not a copy.
     */
    public void setRule(List<String> rule) {
        this.rule = rule;
    }

    /**
     * Leaves out color, index, org, period and other-dimension fields, so a log line shows only
     * the event's id, read flag, level, title, description and rules.
     */
    @Override
    public String toString() {
        return "IndexRiskVO{id=" + id + ", read=" + read + ", level=" + level + ", title=" + title + ", desc=" + desc + ", rule=" + rule + "}";
    }
}
