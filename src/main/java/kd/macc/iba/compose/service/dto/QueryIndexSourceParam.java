/*
 * The query of an index's source view: the index and the filters of the model's dimensions (dimension
 * number -> values).
 */
package kd.macc.iba.compose.service.dto;

import java.util.Map;

import com.alibaba.fastjson.annotation.JSONField;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.macc.iba.model.index.FasIndex;

/**
 * The setters fill it from the request, and validate must run before getFasIndex is used. validate
 * rejects a missing id and only then builds the FasIndex, so getFasIndex returns null until a
 * validate call succeeds.
 */
public class QueryIndexSourceParam {

    private Long fasIndexId;

    private Map<String, Object[]> dimFilters;

    /**
     * The transient modifier keeps it out of Java serialization, and the getter's annotation keeps
     * it out of fastjson output.
     */
    private transient FasIndex fasIndex;

    /**
     * 校验参数并加载指标
     */
    public void validate() {
        if (fasIndexId == null) {
            throw new KDBizException(ResManager.loadKDString("指标ID不能为空。", "QueryIndexSourceParam_0", "macc-iba-business"));
        }
        // Each call builds a new FasIndex and replaces the one from any earlier call.
        this.fasIndex = new FasIndex(fasIndexId);
    }

    public Long getFasIndexId() {
        return fasIndexId;
    }

    public void setFasIndexId(Long fasIndexId) {
        this.fasIndexId = fasIndexId;
    }

    public Map<String, Object[]> getDimFilters() {
        return dimFilters;
    }

    public void setDimFilters(Map<String, Object[]> dimFilters) {
        this.dimFilters = dimFilters;
    }

    @JSONField(serialize = false)
    public FasIndex getFasIndex() {
        return fasIndex;
    }
}
