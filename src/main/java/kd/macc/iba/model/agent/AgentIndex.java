/*
 * Reads one iba_agentindex record, loaded from the cache by id or given as an object, and answers
 * its fact-table indexes, derived indexes, chart units and dimension rows. Single-aspect and
 * multi-aspect indexes are kept apart: fasindex holds the single one, aspectentry one per aspect,
 * entryentity the derived ones. Dimension rows are wrapped as AIDimension and keyed by dimension
 * id or number. The static findByFasIndexId goes the other way, from a FasIndex id to the agent
 * index that uses it.
 */
package kd.macc.iba.model.agent;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.macc.iba.diagnosis.enums.ChartUnitEnum;
import kd.macc.iba.enums.AgentIndexAspectEnum;
import kd.macc.iba.enums.DeriveIndexFetchTypeEnum;
import kd.macc.iba.enums.DeriveIndexTypeEnum;
import kd.macc.iba.enums.OpfrIndexEnum;
import kd.macc.iba.model.index.FasIndex;

/**
 * 指标清单（iba_agentindex）
 */
public class AgentIndex {

    private final DynamicObject agentIndexDy;

    public AgentIndex(Long agentIndexId) {
        // A missing id is not returned as null: it throws KDBizException with the id in the
        // message.
        this.agentIndexDy = BusinessDataServiceHelper.loadSingleFromCache(agentIndexId, "iba_agentindex");
        if (agentIndexDy == null) {
            throw new KDBizException(String.format(ResManager.loadKDString("指标清单（ID：%s）不存在。",
                    "AgentIndex_0", "macc-iba-business"), agentIndexId));
        }
    }

    /**
     * No check is made here; the object must carry the iba_agentindex fields that the getters
     * read.
     */
    public AgentIndex(DynamicObject agentIndexDy) {
        this.agentIndexDy = agentIndexDy;
    }

    public String getNumber() {
        return agentIndexDy.getString("number");
    }

    /**
     * 一利五率指标：按指标名称对应，不是则为 null
     */
    public OpfrIndexEnum getOpfrIndexEnum() {
        return OpfrIndexEnum.getByName(agentIndexDy.getString("name"));
    }

    /**
     * 设了统计取值的维度：维度id -> 维度行
     */
    public Map<Long, AIDimension> getTotalValueNotEmptyDims() {
        Map<Long, AIDimension> dims = new LinkedHashMap<>();
        for (DynamicObject entry : agentIndexDy.getDynamicObjectCollection("dimentry")) {
            // Rows with an empty dimtotalvalue are skipped; if two kept rows share a dimension id,
            // the later row replaces the earlier one.
            if (StringUtils.isNotEmpty(entry.getString("dimtotalvalue"))) {
                dims.put(entry.getLong("dimension_id"), new AIDimension(entry));
            }
        }
        return dims;
    }

    /**
     * 第一个以该指标为事实表指标（单口径或某一分析口径）的启用的AI语义指标，没有时返回null
     */
    public static AgentIndex findByFasIndexId(Long fasIndexId) {
        // Two queries over enabled records: the single-aspect fasindex field first, and only when
        // that finds nothing, the aspect entries. An index used only in an aspect entry therefore
        // comes from the second query.
        QFilter enable = new QFilter("enable", "=", "1");
        DynamicObject[] found = BusinessDataServiceHelper.load("iba_agentindex", "id",
                new QFilter[]{enable, new QFilter("fasindex", "=", fasIndexId)});
        if (found.length == 0) {
            found = BusinessDataServiceHelper.load("iba_agentindex", "id",
                    new QFilter[]{enable, new QFilter("aspectentry.aspect_fasindex", "=", fasIndexId)});
        }
        // Only the first id returned is used, and it is loaded again through the cache
        // constructor.
        return found.length == 0 ? null : new AgentIndex(found[0].getLong("id"));
    }

    public DynamicObject getAgentIndexDy() {
        return agentIndexDy;
    }

    public Long getId() {
        return agentIndexDy.getLong("id");
    }

    public String getName() {
        return agentIndexDy.getString("name");
    }

    /**
     * 是否多分析口径（每个口径一个事实表指标）
     */
    public boolean isMulAspect() {
        return agentIndexDy.getBoolean("mulaspect");
    }

    /**
     * 单口径的事实表指标
     */
    public FasIndex getSingleAspectFasIndex() {
        DynamicObject fasIndexDy = agentIndexDy.getDynamicObject("fasindex");
        return fasIndexDy == null ? null : new FasIndex(fasIndexDy.getLong("id"));
    }

    /**
     * 多口径中该分析口径的事实表指标，没有时返回null
     */
    public FasIndex getFasIndex(AgentIndexAspectEnum aspect) {
        return getAspectIndex(aspect, "aspect_fasindex");
    }

    /**
     * 多口径中该分析口径的预算指标，没有时返回null
     */
    public FasIndex getBudgetFasIndex(AgentIndexAspectEnum aspect) {
        return getAspectIndex(aspect, "aspect_budgetindex");
    }

    /**
     * 该类型的（启用的）派生指标：取数方式与其事实表指标（系统计算时为null）；没有时两者都为null
     */
    public Tuple<DeriveIndexFetchTypeEnum, FasIndex> getDeriveIndex(DeriveIndexTypeEnum type, AgentIndexAspectEnum aspect) {
        for (DynamicObject entry : agentIndexDy.getDynamicObjectCollection("entryentity")) {
            // The first enabled row of the asked type wins; disabled rows of that type are passed
            // over even when they come first.
            if (type.getCode().equals(entry.getString("derive_indextype")) && entry.getBoolean("derive_enable")) {
                DeriveIndexFetchTypeEnum fetchType = DeriveIndexFetchTypeEnum.getByCode(entry.getString("derive_fetchtype"));
                DynamicObject fasIndexDy = entry.getDynamicObject("derive_fasindex");
                // A FasIndex is built only when the fetch type is FETCH_INDEX and derive_fasindex
                // is set; any other fetch type gives the tuple (fetchType, null).
                FasIndex fasIndex = fetchType == DeriveIndexFetchTypeEnum.FETCH_INDEX && fasIndexDy != null ? new FasIndex(fasIndexDy.getLong("id")) : null;
                return new Tuple<>(fetchType, fasIndex);
            }
        }
        return new Tuple<>(null, null);
    }

    private FasIndex getAspectIndex(AgentIndexAspectEnum aspect, String field) {
        for (DynamicObject entry : agentIndexDy.getDynamicObjectCollection("aspectentry")) {
            DynamicObject fasIndexDy = entry.getDynamicObject(field);
            // A null aspect matches no row; rows of the aspect whose field is empty are skipped,
            // so a later row of the same aspect may still answer.
            if (aspect != null && aspect.getCode().equals(entry.getString("aspect")) && fasIndexDy != null) {
                return new FasIndex(fasIndexDy.getLong("id"));
            }
        }
        return null;
    }

    /**
     * 指标的图表单位：本指标（各口径）取 chartunit，衍生指标取其分录的 derive_chartunit，都不是为无单位
     */
    public ChartUnitEnum getChartUnit(Long fasIndexId) {
        // The id counts as the index's own when it equals fasindex_id or any aspect_fasindex_id.
        // The own chartunit is checked before the derived rows, so an id found in both takes
        // chartunit; a null id falls through to NOTHING.
        boolean own = fasIndexId != null && (fasIndexId.equals(agentIndexDy.getLong("fasindex_id"))
                || agentIndexDy.getDynamicObjectCollection("aspectentry").stream()
                .anyMatch(entry -> fasIndexId.equals(entry.getLong("aspect_fasindex_id"))));
        if (own) {
            return ChartUnitEnum.getChartUnitEnum(agentIndexDy.getString("chartunit"));
        }
        for (DynamicObject entry : agentIndexDy.getDynamicObjectCollection("entryentity")) {
            if (fasIndexId != null && fasIndexId.equals(entry.getLong("derive_fasindex_id"))) {
                return ChartUnitEnum.getChartUnitEnum(entry.getString("derive_chartunit"));
            }
        }
        return ChartUnitEnum.NOTHING;
    }

    /**
     * 全部维度：维度编码 -> 维度行，按维度分录顺序
     */
    public LinkedHashMap<String, AIDimension> getAllAIDims() {
        LinkedHashMap<String, AIDimension> dims = new LinkedHashMap<>();
        for (DynamicObject entry : agentIndexDy.getDynamicObjectCollection("dimentry")) {
            AIDimension aiDimension = new AIDimension(entry);
            // Keyed by dimension number, so a second row with the same number replaces the first.
            // A fresh map is built on every call, which lets getOtherAIDims remove from it.
            dims.put(aiDimension.getDimension().getNumber(), aiDimension);
        }
        return dims;
    }

    /**
     * 组织、期间以外的维度：维度编码 -> 维度行
     */
    public LinkedHashMap<String, AIDimension> getOtherAIDims() {
        LinkedHashMap<String, AIDimension> dims = getAllAIDims();
        // removeIf on the values view deletes the matching entries from this copy, leaving the
        // record itself untouched.
        dims.values().removeIf(dim -> AIDimension.ORG.equals(dim.getDimNessType()) || AIDimension.PERIOD.equals(dim.getDimNessType()));
        return dims;
    }

    /**
     * 组织维度行，没有时返回null
     */
    public AIDimension getOrgDim() {
        // The first org row in entry order; later ones are ignored.
        return getAllAIDims().values().stream().filter(dim -> AIDimension.ORG.equals(dim.getDimNessType())).findFirst().orElse(null);
    }

    /**
     * 期间维度行，没有时返回null
     */
    public AIDimension getPeriodDim() {
        return getAllAIDims().values().stream().filter(dim -> AIDimension.PERIOD.equals(dim.getDimNessType())).findFirst().orElse(null);
    }
}
