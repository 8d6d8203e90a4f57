/*
 * Holds the settings for one match request as a serializable bean: the match type and value, node
 * types to skip or add, a header flag, the hierarchy level, bill and entry identifiers, the
 * selection mode, and a period window. Every field has a plain getter and setter, with three
 * exceptions. The start and end period setters pass any object through FAFUtils.toLongPkvalue
 * before storing a Long. The period scope getter reports "0" while unset. loadPeriodDimension
 * builds the period Dimension from dimensionPk, so setDimensionPk must be called before it.
 */
package kd.macc.iba.faf.bservice;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;

import kd.macc.iba.faf.bservice.system.Dimension;
import kd.macc.iba.faf.common.FAFUtils;

public class MatchParam implements Serializable {

    public static final String MatchParam = "MatchParam";
    private static final long serialVersionUID = -429831011892266955L;
    /**
     * 匹配的类型
     */
    private int matchtype = -1;
    /**
     * 匹配值，实例类型和维度的类型相关
     */
    private Object matched;

    /**
     * 不参与匹配的节点类型
     */
    private Set<Integer> notMatchType = new HashSet<>();

    /**
     * 扩展匹配的节点类型，除匹配类型以外，扩展要匹配的类型
     */
    private Set<Integer> extMatchDataType = new HashSet<>();

    /**
     * 是否维度表头
     */
    private String matchHead = "true";

    /**
     * 匹配维度层次，默认为2
     */
    private Integer matchLevel = 2;

    /**
     * 给定单据编码
     */
    private String billnumber;

    /**
     * 给定分录所属单据编码
     */
    private String matchEntryBill;

    /**
     * 给定分录标识
     */
    private String matchEntryEntity;
    /**
     * 期间维度的维度id
     */
    private Long dimensionPk;
    /**
     * 选择模式
     */
    private String selectMode;
    /**
     * 期间匹配范围，为空时默认为0
     */
    private String periodMatchscope;
    /**
     * 起始期间
     */
    private Long startPeriod;
    /**
     * 结束期间
     */
    private Long endPeriod;

    public Long getDimensionPk() {
        return dimensionPk;
    }

    public void setDimensionPk(Long dimensionPk) {
        this.dimensionPk = dimensionPk;
    }

    public String getPeriodMatchscope() {
        // Only null is replaced by "0"; an empty string is returned as it is.
        if (periodMatchscope == null) {
            return "0";
        }
        return periodMatchscope;
    }

    public void setPeriodMatchscope(String periodMatchscope) {
        this.periodMatchscope = periodMatchscope;
    }

    public Dimension loadPeriodDimension() {
        // Builds a new Dimension on every call, using whatever dimensionPk holds at that moment.
        return Dimension.create(getDimensionPk());
    }

    public Long getStartPeriod() {
        return startPeriod;
    }

    public void setStartPeriod(Object startPeriod) {
        // The argument is any object; the stored Long is whatever FAFUtils.toLongPkvalue derives
        // from it.
        this.startPeriod = FAFUtils.toLongPkvalue(startPeriod);
    }

    public Long getEndPeriod() {
        return endPeriod;
    }

    public void setEndPeriod(Object endPeriod) {
        this.endPeriod = FAFUtils.toLongPkvalue(endPeriod);
    }

    public int getMatchtype() {
        return matchtype;
    }

    public void setMatchtype(int matchtype) {
        this.matchtype = matchtype;
    }

    public Set<Integer> getNotMatchType() {
        return this.notMatchType;
    }

    public void setNotMatchType(Set<Integer> notMatchType) {
        // Stores the caller's set reference, so later changes to that set are seen here.
        this.notMatchType = notMatchType;
    }

    public Set<Integer> getExtMatchDataType() {
        return extMatchDataType;
    }

    public void setExtMatchDataType(Set<Integer> extMatchDataType) {
        this.extMatchDataType = extMatchDataType;
    }

    public Object getMatched() {
        return matched;
    }

    public void setMatched(Object matched) {
        this.matched = matched;
    }

    public Integer getMatchLevel() {
        return matchLevel;
    }

    public void setMatchLevel(Integer matchLevel) {
        this.matchLevel = matchLevel;
    }

    public String getBillnumber() {
        return billnumber;
    }

    public void setBillnumber(String billnumber) {
        this.billnumber = billnumber;
    }

    public String getMatchEntryBill() {
        return matchEntryBill;
    }

    public void setMatchEntryBill(String matchEntryBill) {
        this.matchEntryBill = matchEntryBill;
    }

    public String getMatchEntryEntity() {
        return matchEntryEntity;
    }

    public void setMatchEntryEntity(String matchEntryEntity) {
        this.matchEntryEntity = matchEntryEntity;
    }

    public String getMatchHead() {
        return matchHead;
    }

    public void setMatchHead(String matchHead) {
        this.matchHead = matchHead;
    }

    public String getSelectMode() {
        return selectMode;
    }

    public void setSelectMode(String selectMode) {
        this.selectMode = selectMode;
    }
}
