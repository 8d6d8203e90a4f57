package kd.macc.iba.model.agent;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.macc.iba.enums.OpfrIndexEnum;

/**
 * 指标清单（iba_agentindex）
 */
public class AgentIndex {

    private final DynamicObject agentIndexDy;

    public AgentIndex(Long agentIndexId) {
        this.agentIndexDy = BusinessDataServiceHelper.loadSingleFromCache(agentIndexId, "iba_agentindex");
        if (agentIndexDy == null) {
            throw new KDBizException(String.format(ResManager.loadKDString("指标清单（ID：%s）不存在。",
                    "AgentIndex_0", "macc-iba-business"), agentIndexId));
        }
    }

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
            if (StringUtils.isNotEmpty(entry.getString("dimtotalvalue"))) {
                dims.put(entry.getLong("dimension_id"), new AIDimension(entry));
            }
        }
        return dims;
    }
}
