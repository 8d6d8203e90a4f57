/*
 * Holds a sync condition text and the measures to zero when a row fails it. It turns the text into
 * a CalculateCondition by wrapping it in JSON under the key filter.
 */
package kd.macc.iba.faf.datasync.exec.data;

import java.io.Serializable;
import java.util.Collections;
import java.util.List;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.utils.StringUtils;
import kd.macc.iba.faf.util.CalculateCondition;

/**
 * 同步条件（取数方案 synccondition）：写入明细前对每行目标数据（维度、度量及虚拟维度）判断，
 * 不满足条件的行度量置为零。条件表达式见 CalculateCondition。
 */
public class DataSyncCondition implements Serializable {

    private static final long serialVersionUID = -7023359427061781152L;

    private final String condition;

    /**
     * 不满足条件时置零的度量
     */
    private final List<String> measures;

    public DataSyncCondition(String condition, List<String> measures) {
        this.condition = condition;
        // A null list becomes empty, so callers can loop without a null check.
        this.measures = measures == null ? Collections.emptyList() : measures;
    }

    public boolean isConfig() {
        // A null or blank condition means none is configured.
        return StringUtils.isNotBlank(condition);
    }

    public String getCondition() {
        return condition;
    }

    public List<String> getMeasures() {
        return measures;
    }

    public CalculateCondition toCalculateCondition() {
        // The text becomes the value of "filter", giving a JSON object with that single key; the
        // first constructor argument is null.
        return new CalculateCondition(null, JSON.toJSONString(Collections.singletonMap("filter", condition)));
    }
}
