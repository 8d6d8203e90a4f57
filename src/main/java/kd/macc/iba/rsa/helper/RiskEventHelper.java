/*
 * Changes the status of risk events and builds risk event names. processEvent loads the events,
 * sets each one's status, appends a remark-history row recording that status with the remark, the
 * time and the current user, and then saves all events together. genRiskEventName joins an entity
 * name, a risk level name and a period name into a hyphen-separated name, with each part capped in
 * length.
 */
package kd.macc.iba.rsa.helper;

import java.util.Date;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.macc.iba.rsa.enums.RiskEventStatusEnum;

/**
 * 风险事件处理帮助类
 */
public class RiskEventHelper {
    private static final String ALGO_KEY = RiskEventHelper.class.getName();

    private RiskEventHelper(){
    }

    /**
     * 风险事件处理入口
     * @param pks
     * @param status
     * @param remark
     */
    public static void processEvent(Object[] pks, RiskEventStatusEnum status, String remark) {
        // 风险事件跟踪
        DynamicObject[] eventObjs = BusinessDataServiceHelper.load(pks, MetadataServiceHelper.getDataEntityType("iba_riskevent"));
        // Every loaded event gets the same status and remark, so a batch shares one remark text.
        for (DynamicObject eventObj : eventObjs) {
            // 更新风险事件主界面
            eventObj.set("status", status.getCode());

            // 风险事件处理记录
            DynamicObjectCollection remarkEntryEntity = eventObj.getDynamicObjectCollection("remarkentryentity");
            // The new remark row is built from the collection's own row type so that it matches
            // the entry's schema before it is added.
            DynamicObject entry = new DynamicObject(remarkEntryEntity.getDynamicObjectType());

            // 状态
            entry.set("remarkstatus", status.getCode());

            // 备注
            entry.set("processremark", remark);

            // 处理时间
            entry.set("remarkdate", new Date());

            // 处理人
            entry.set("remarkuser", RequestContext.get().getCurrUserId());
            remarkEntryEntity.add(entry);
        }
        // All events are saved in one call after the loop, so none of the status changes is
        // persisted until every event has been updated.
        SaveServiceHelper.save(eventObjs);
    }

    /**
     * 生成事件名称
     *
     * @param entityName
     * @param riskLevelName
     * @param periodName
     * @return String
     */
    public static String genRiskEventName(String entityName, String riskLevelName, String periodName) {
        // If the risk level or the period is empty, a single space is returned instead of a name.
        if (StringUtils.isEmpty(riskLevelName) || StringUtils.isEmpty(periodName)) {
            return " ";
        }
        // A null or empty entity name becomes "", so the name then starts with "-", for example
        // ("", "High", "P1") gives "-High-P1-".
        entityName = StringUtils.isEmpty(entityName) ? "" : entityName;
        // 控制长度
        if (entityName.length() > 140) {
            // The parts are capped at 140, 50 and 50 characters, so with the three hyphens a name
            // is at most 243 characters. For example, ("Sales", "High", "P1") gives
            // "Sales-High-P1-".
            entityName = entityName.substring(0, 140);
        }

        if (riskLevelName.length() > 50) {
            riskLevelName = riskLevelName.substring(0, 50);
        }

        if (periodName.length() > 50) {
            periodName = periodName.substring(0, 50);
        }

        // 生成规则： 业务对象名称-风险等级名称-期间名称-
        return  entityName + "-" + riskLevelName + "-" + periodName + "-";
    }
}
