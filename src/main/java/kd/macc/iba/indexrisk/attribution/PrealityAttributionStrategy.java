/*
 * Decides the attribution type for the fallback value type codes by searching the risk's agent
 * indexes for a derived index whose number equals the item's value type. The derived index's type
 * then selects the attribution: budget or implementation rate gives prereality, chain ratio gives
 * prior, and year-on-year or anything else gives same. If nothing matches, the read status is
 * updated for each entry row and a `KDBizException` with code "10001" is thrown.
 */
package kd.macc.iba.indexrisk.attribution;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.macc.iba.diagnosis.enums.AttributionTypeEnum;
import kd.macc.iba.enums.DeriveIndexTypeEnum;
import kd.macc.iba.helper.ConvertHelper;
import kd.macc.iba.indexrisk.loader.DefaultRiskDataLoader;
import kd.macc.iba.indexrisk.loader.RiskDataLoader;

/**
 * @description: 比预算归因策略，按派生指标类型确定归因类型
 */
public class PrealityAttributionStrategy implements AttributionStrategy {

    private static final Log log = LogFactory.getLog(PrealityAttributionStrategy.class);

    /**
     * A new loader is created with every strategy instance, and the factory builds a new instance
     * for each fallback lookup.
     */
    private final RiskDataLoader riskDataLoader = new DefaultRiskDataLoader();

    @Override
    public void determineAttribution(JSONObject riskAttribution, DynamicObject riskDy, DynamicObject riskItem,
                                     String chatSessionId) throws KDBizException {
        // The value type is compared with each derived index number, not with a type code.
        String valueType = riskItem.getString("valuetype");
        DynamicObjectCollection entryCollection = riskDy.getDynamicObjectCollection("entryentity");
        boolean isAscribe = false;
        for (DynamicObject entry : entryCollection) {
            DynamicObject agentIndex = entry.getDynamicObject("agentindex");
            // Entries without an agent index are skipped and cannot produce a match.
            if (agentIndex == null) {
                continue;
            }
            DynamicObjectCollection deriveIndexes = agentIndex.getDynamicObjectCollection("entryentity");
            for (DynamicObject deriveIndex : deriveIndexes) {
                String deriveType = deriveIndex.getString("derive_indextype");
                String indexNumber = deriveIndex.getString("deriveindex");
                log.info("风险调归因，比预算策略入参 deriveType：{}, indexNumber：{}, valueType:{}，是否相等:{}", deriveType, indexNumber, valueType,
                        indexNumber.equals(valueType));
                // Neither loop breaks, so when several derived indexes match, the last one visited
                // sets `attribution_type`.
                if (indexNumber.equals(valueType)) {
                    if (DeriveIndexTypeEnum.BUDGET.getCode().equals(deriveType) || DeriveIndexTypeEnum.IMPLEMENTATIONRATE.getCode().equals(deriveType)) {
                        riskAttribution.put("attribution_type", AttributionTypeEnum.PREREALITY_ATTRIBUTION.getNumber());
                    } else if (DeriveIndexTypeEnum.YEARONYEAR.getCode().equals(deriveType)) {
                        riskAttribution.put("attribution_type", AttributionTypeEnum.SAME_ATTRIBUTION.getNumber());
                    } else if (DeriveIndexTypeEnum.CHAINRATIO.getCode().equals(deriveType)) {
                        riskAttribution.put("attribution_type", AttributionTypeEnum.PRIOR_ATTRIBUTION.getNumber());
                    } else {
                        riskAttribution.put("attribution_type", AttributionTypeEnum.SAME_ATTRIBUTION.getNumber());
                    }
                    // Any single match is enough to avoid the exception below, whichever branch
                    // set the type.
                    isAscribe = true;
                    log.info("风险调归因确定归因类型成功 deriveType：{}, indexNumber：{}, attribution_type：{}", deriveType, indexNumber,
                            riskAttribution.getString("attribution_type"));
                }
            }
        }
        log.info("风险调归因，比预算策略：{}", riskAttribution.toJSONString());
        // 获取不到对应指标时，更新已读状态并抛出异常
        if (!isAscribe) {
            entryCollection.forEach(user -> {
                // The primary key of each entry row is passed to the loader as the user id,
                // together with the risk's id.
                Long userId = (Long) user.getPkValue();
                boolean riskReadStatus = riskDataLoader.updateRiskReadStatus(ConvertHelper.ObjectToLongConvert(riskDy.getPkValue()), userId);
                // A failed update is only logged. The loop goes on to the remaining rows and the
                // exception is still thrown.
                if (!riskReadStatus) {
                    log.error("已读状态更新异常 riskId:{}", riskDy.getPkValue());
                }
            });
            // The non-empty code "10001" makes `AscribeAnalysisAction` send a message built by
            // `ErrorMessageFactory` rather than the raw text.
            throw new KDBizException(new ErrorCode("10001",
                    ResManager.loadKDString("您当前查询的条件超出了我的处理能力，在我能力升级之前不妨参考以下建议。", "FecthIndexNewUtil_10",
                            "macc-iba-business", new Object[0])), new Object[0]);
        }
    }

}
