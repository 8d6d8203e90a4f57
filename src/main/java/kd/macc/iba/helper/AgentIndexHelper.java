/*
 * Loads the enabled agent index records whose tag contains the one-profit-five-rates tag ID,
 * reading them from the cache. Each record is wrapped in an AgentIndex and keyed by its
 * OpfrIndexEnum.
 */
package kd.macc.iba.helper;

import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.macc.iba.diagnosis.enums.TagVectorEnum;
import kd.macc.iba.enums.OpfrIndexEnum;
import kd.macc.iba.model.agent.AgentIndex;

public class AgentIndexHelper {

    private AgentIndexHelper() {

    }

    public static Map<OpfrIndexEnum, AgentIndex> queryOpfrIndexes() {
        QFilter enableQFilter = new QFilter("enable", "=", "1");
        QFilter opfrTagQFilter = new QFilter("tag", "like", "%" + TagVectorEnum.ONE_PROFIT_AND_FIVE_RATES.getId() + "%");
        Map<Object, DynamicObject> agentIndexMap = BusinessDataServiceHelper.loadFromCache("iba_agentindex", new QFilter[]{enableQFilter, opfrTagQFilter});
        // Agent indexes with no enum are dropped. When two share an enum, the merge keeps the one
        // met later, which depends on the loaded map's iteration order.
        Map<OpfrIndexEnum, AgentIndex> result = agentIndexMap.values().stream()
                .map(AgentIndex::new).filter(agentIndex -> agentIndex.getOpfrIndexEnum() != null)
                .collect(Collectors.toMap(AgentIndex::getOpfrIndexEnum, agentIndex -> agentIndex, (oldValue, newValue) -> newValue));
        return result;
    }
}
