/*
 * An index of the analysis system (iba_fasindex), loaded from the cache by id: its number, model,
 * aggregated measure, value and unit categories, and the agent index that uses it.
 */
package kd.macc.iba.model.index;

import java.io.Serializable;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.macc.iba.enums.FasIndexValueCategory;
import kd.macc.iba.model.agent.AgentIndex;

public class FasIndex implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Transient, so the record is not part of the serialized form; a deserialized instance holds
     * no record to read.
     */
    private final transient DynamicObject fasIndexDy;

    public FasIndex(Long fasIndexId) {
        // A missing id throws KDBizException with the id in the message, rather than leaving the
        // record null.
        this.fasIndexDy = BusinessDataServiceHelper.loadSingleFromCache(fasIndexId, "iba_fasindex");
        if (fasIndexDy == null) {
            throw new KDBizException(String.format(ResManager.loadKDString("指标（ID：%s）不存在。",
                    "FasIndex_0", "macc-iba-business"), fasIndexId));
        }
    }

    /**
     * No check is made here; the object must carry the iba_fasindex fields that the getters read.
     */
    public FasIndex(DynamicObject fasIndexDy) {
        this.fasIndexDy = fasIndexDy;
    }

    public Long getId() {
        return fasIndexDy.getLong("id");
    }

    public String getNumber() {
        return fasIndexDy.getString("number");
    }

    public String getName() {
        return fasIndexDy.getString("name");
    }

    /**
     * 指标所属分析模型ID
     */
    public Long getModelId() {
        return fasIndexDy.getLong("model_id");
    }

    /**
     * 聚合度量
     */
    public DynamicObject getAggMeasureDy() {
        return fasIndexDy.getDynamicObject("aggmeasure");
    }

    public FasIndexValueCategory getValueCategory() {
        return FasIndexValueCategory.getByCode(fasIndexDy.getString("valuecategory"));
    }

    /**
     * 单位类别编码（UnitCategoryEnum）
     */
    public String getUnitCategory() {
        return fasIndexDy.getString("unitcategory");
    }

    /**
     * 第一个使用本指标的AI语义指标，没有时返回null
     */
    public AgentIndex searchFirstAgentIndex() {
        // Searches enabled agent indexes only, checking their single-aspect field before their
        // aspect entries.
        return AgentIndex.findByFasIndexId(getId());
    }

    /**
     * 指标的显示单位名称：计量单位的名称，人民币金额显示为“元”，无单位为空串
     */
    public static String getDisplayUnitName(DynamicObject fasIndexDy) {
        DynamicObject unit = fasIndexDy.getDynamicObject("unit");
        // No unit gives "", so callers can append the result without a null check.
        if (unit == null) {
            return "";
        }
        // A unit numbered CNY is shown as the localized 元 in place of its own name; any other unit
        // shows its name, and a null name gives "".
        if ("CNY".equals(unit.getString("number"))) {
            return ResManager.loadKDString("元", "FasIndex_1", "macc-iba-business");
        }
        String name = unit.getString("name");
        return name == null ? "" : name;
    }
}
