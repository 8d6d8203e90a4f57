/*
 * Runs attribution analysis for a set of indicator parameters and gathers the index results,
 * dimension results and error messages into one AttributionResult. A constructor either takes a
 * ready parameter or builds one; if the build fails, it stores a fallback that carries an error
 * message. invokeAction checks the parameter and moves ratio-valued indicators out of the shared
 * index map. It then runs index and dimension attribution on the indicators that remain. Each
 * ratio indicator is then analysed on its own, and each successful result is drilled down by
 * dimension attribution on its top-contributing lower indicator. Exceptions never leave
 * invokeAction: they become error messages in the result.
 */
package kd.macc.iba.attribution;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.macc.iba.attribution.dim.DimensionAttributionService;
import kd.macc.iba.attribution.dim.model.DimensionAttributionResult;
import kd.macc.iba.attribution.helper.AttributionHelper;
import kd.macc.iba.attribution.index.IndexAttributionService;
import kd.macc.iba.attribution.index.model.IndexAttributionResult;
import kd.macc.iba.attribution.model.AttributionIndexParam;
import kd.macc.iba.attribution.model.AttributionParam;
import kd.macc.iba.attribution.model.AttributionParamBuilder;
import kd.macc.iba.attribution.model.AttributionResult;
import kd.macc.iba.attribution.model.DimSingleValueName;
import kd.macc.iba.attribution.model.OrgPeriodOtherGroup;
import kd.macc.iba.diagnosis.enums.AttributionTypeEnum;
import kd.macc.iba.diagnosis.helper.AgentSendUtil;
import kd.macc.iba.diagnosis.msg.ErrorMessageMsg;
import kd.macc.iba.enums.ErrorCodeMapping;
import kd.macc.iba.enums.FasIndexValueCategory;
import kd.macc.iba.model.agent.AgentIndex;
import kd.macc.iba.model.anasystem.Dimension;
import kd.macc.iba.model.index.FasIndex;

public class AttributionAction {
    private static final Log logger = LogFactory.getLog(AttributionAction.class);
    /**
     * Shared by every step; invokeAction removes the ratio entries from its index map, so a second
     * call on the same instance sees only the non-ratio indicators.
     */
    private AttributionParam attributionParam;

    /**
     * The parameter is used as given; a null one is reported by invokeAction as error 10003 rather
     * than failing here.
     */
    public AttributionAction(AttributionParam attributionParam) {
        this.attributionParam = attributionParam;
    }

    public AttributionAction(Map<String, String> actionParam, Map<String, JSONObject> indexParamMap) {
        try {
            this.attributionParam = new AttributionParamBuilder().setActionParam(actionParam).setIndexParamMap(indexParamMap).build();
        } catch (Exception e) {
            // A failed build must not throw, so the failure is turned into an error message; a
            // KDBizException keeps its own message, and any other exception gets the generic text.
            logger.error("归因分析节点初始化失败", e);
            String errorMsg = null;
            if (e instanceof KDBizException) {
                errorMsg = e.getMessage();
            } else {
                errorMsg = ResManager.loadKDString("归因分析执行异常。", "AttributionAction_1", "macc-iba-business", new Object[0]);
            }
            // The replacement parameter carries the error in its list; checkParam copies that list
            // into the result when the index map is empty, so the caller receives the error from
            // invokeAction.
            this.attributionParam = new AttributionParam();
            this.attributionParam.getErrorMsgList().add(AgentSendUtil.getErrorMessage(errorMsg, new JSONArray()));
        }
    }

    public AttributionResult invokeAction() {
        AttributionResult attributionResult = new AttributionResult();
        try {
            if (this.attributionParam == null) {
                // Thrown only to be caught below, where its non-empty code routes the message
                // through AttributionHelper.
                throw new KDBizException(new ErrorCode("10003", ResManager.loadKDString("匹配不到相应的指标。", "AttributionAction_0", "macc-iba-business", new Object[0])), new Object[0]);
            }
            //检查参数
            checkParam(attributionResult);
            // The method stops early when there are no indicators or validation added errors; the
            // result then holds only those errors.
            if (this.attributionParam.getIndexParams().isEmpty() || !attributionResult.getErrorMsgList().isEmpty()) {
                return attributionResult;
            }
            // 分离出比率指标
            Map<Long, AttributionIndexParam> ratioIndexMap = new HashMap(this.attributionParam.getIndexParams().size());
            // An explicit iterator is needed so remove() can drop entries during the loop without
            // a concurrent modification failure. For example, {1: numeric, 2: ratio} leaves {1} in
            // attributionParam and {2} in ratioIndexMap.
            Iterator<Map.Entry<Long, AttributionIndexParam>> attributionIndexIterator = this.attributionParam.getIndexParams().entrySet().iterator();
            while (attributionIndexIterator.hasNext()) {
                Map.Entry<Long, AttributionIndexParam> entry = attributionIndexIterator.next();
                if (entry.getValue().getFasIndex().getValueCategory() == FasIndexValueCategory.RATIO) {
                    ratioIndexMap.put(entry.getKey(), entry.getValue());
                    attributionIndexIterator.remove();
                }
            }
            // The numeric pass must run after the split, because it reads the reduced index map.
            processNumericIndexAttribution(this.attributionParam, attributionResult);
            processRatioIndexAttribution(this.attributionParam.getAttributionType(), ratioIndexMap, attributionResult);
            if (attributionResult.getIndexAttributionResults().isEmpty() && attributionResult.getDimAttributionResults().isEmpty()) {
                // This exception has no error code, so processAttributionException passes its
                // message through unchanged.
                throw new KDBizException("缺少指标归因所需的指标价值树，无法进行指标归因。");
            }
        } catch (Exception e) {
            logger.error("归因分析节点执行失败", e);
            processAttributionException(e, attributionResult);
        }
        return attributionResult;
    }

    /**
     * 指标归因分析
     *
     * @param attributionParam 归因参数
     */
    private void processNumericIndexAttribution(AttributionParam attributionParam, AttributionResult attributionResult) {
        // An empty map here means every indicator was a ratio.
        if (attributionParam.getIndexParams().isEmpty()) {
            return;
        }
        // Pre-reality attribution skips index attribution, but dimension attribution still runs on
        // the numeric indicators.
        if (AttributionTypeEnum.PREREALITY_ATTRIBUTION != attributionParam.getAttributionType()) {
            IndexAttributionService indexAttributionService = new IndexAttributionService(attributionParam);
            List<IndexAttributionResult> indexAttributionResults = indexAttributionService.analysis();
            attributionResult.getIndexAttributionResults().addAll(indexAttributionResults);
        }
        DimensionAttributionService dimensionAttributionService = new DimensionAttributionService(attributionParam);
        List<DimensionAttributionResult> dimAttributionResults = dimensionAttributionService.analysis();
        attributionResult.getDimAttributionResults().addAll(dimAttributionResults);
    }

    /**
     * 比率指标归因分析
     *
     * @param attributionType   归因类型
     * @param ratioIndexMap     比率指标id与归因参数
     * @param attributionResult 包含比率指标归因结果
     */
    private void processRatioIndexAttribution(AttributionTypeEnum attributionType, Map<Long, AttributionIndexParam> ratioIndexMap, AttributionResult attributionResult) {
        // PREREALITY_ATTRIBUTION 类型下不对比率指标进行归因
        if (AttributionTypeEnum.PREREALITY_ATTRIBUTION == attributionType) {
            // Ratio indicators were already removed from the main map, so under this type they get
            // no attribution at all.
            return;
        }
        // 进行比率指标归因
        for (Map.Entry<Long, AttributionIndexParam> entry : ratioIndexMap.entrySet()) {
            Long agentIndexId = entry.getKey();
            AttributionIndexParam attributionIndexParam = entry.getValue();
            // Each ratio indicator is analysed alone in a fresh parameter that carries only the
            // type and this one index entry; other settings of the original parameter are not
            // passed on.
            AttributionParam attributionParam = new AttributionParam();
            attributionParam.setAttributionType(attributionType);
            attributionParam.getIndexParams().put(agentIndexId, attributionIndexParam);
            IndexAttributionService indexAttributionService = new IndexAttributionService(attributionParam);
            List<IndexAttributionResult> indexAttributionResults = indexAttributionService.analysis();
            attributionResult.getIndexAttributionResults().addAll(indexAttributionResults);
            for (IndexAttributionResult indexAttributionResult : indexAttributionResults) {
                // Results with any other code are still kept in the index results above but are
                // not drilled down.
                if (!"0".equals(indexAttributionResult.getResultCode())) {
                    continue;
                }
                FasIndex fasIndex = indexAttributionResult.findMaxContributionIndex();
                if (fasIndex == null) {
                    continue;
                }
                logger.info("找到下级贡献度最大量值指标：{}", fasIndex.getNumber());
                // The lower indicator must map to an agent index, because that index supplies the
                // org and period dimensions needed to build the dimension parameter.
                AgentIndex agentIndex = fasIndex.searchFirstAgentIndex();
                if (agentIndex == null) {
                    continue;
                }
                logger.info("根据指标{}找到对应AI语义指标{}", fasIndex.getNumber(), agentIndex.getNumber());
                AttributionParam dimAttributionParam = buildDimensionAttributionParam(attributionType, agentIndex, fasIndex, indexAttributionResult);
                DimensionAttributionService dimensionAttributionService = new DimensionAttributionService(dimAttributionParam);
                List<DimensionAttributionResult> dimAttributionResults = dimensionAttributionService.analysis();
                // The results are tagged with the ratio indicator's key so they can be linked back
                // to the ratio that led to them.
                dimAttributionResults.forEach(result -> result.setParentAgentIndexId(agentIndexId));
                attributionResult.getDimAttributionResults().addAll(dimAttributionResults);
            }
        }
    }

    /**
     * 构建下级指标的维度归因参数
     *
     * @param attributionType      归因类型
     * @param agentIndex           下级指标
     * @param fasIndex             下级指标
     * @param indexAttributionResult 指标归因结果
     * @return 维度归因参数
     */
    private AttributionParam buildDimensionAttributionParam(AttributionTypeEnum attributionType, AgentIndex agentIndex, FasIndex fasIndex, IndexAttributionResult indexAttributionResult) {
        // The dimension numbers of the agent index decide which group values fill the org and
        // period slots.
        Dimension orgDim = agentIndex.getOrgDim().getDimension();
        Dimension periodDim = agentIndex.getPeriodDim().getDimension();
        AttributionParam attributionParam = new AttributionParam();
        attributionParam.setAttributionType(attributionType);
        List<DimSingleValueName> dimGroups = indexAttributionResult.getGroupResult().getDimGroups();
        AttributionIndexParam indexParam = new AttributionIndexParam();
        indexParam.setAgentIndexId(agentIndex.getId());
        indexParam.setFasIndex(fasIndex);
        OrgPeriodOtherGroup orgPeriodOtherGroup = new OrgPeriodOtherGroup();
        // Each grouping value from the ratio result is sorted by its dimension number. For
        // example, groups [org, period, product] give org, period and others=[product].
        for (int i = 0; i < dimGroups.size(); i++) {
            DimSingleValueName dimValueName = dimGroups.get(i);
            if (dimValueName.getDimNumber().equals(orgDim.getNumber())) {
                orgPeriodOtherGroup.setOrg(dimValueName);
            } else if (dimValueName.getDimNumber().equals(periodDim.getNumber())) {
                orgPeriodOtherGroup.setPeriod(dimValueName);
            } else {
                orgPeriodOtherGroup.getOthers().add(dimValueName);
            }
        }
        // All the values go into a single group, so the dimension analysis runs on exactly the
        // slice that the ratio result was grouped by.
        indexParam.getOrgPeriodGroups().add(orgPeriodOtherGroup);
        attributionParam.getIndexParams().put(agentIndex.getId(), indexParam);
        return attributionParam;
    }

    /**
     * 检查参数
     *
     * @param attributionResult 回调结果对象
     */
    private void checkParam(AttributionResult attributionResult) {
        // When there are no indicators, any errors recorded at construction are passed on; if
        // there are none, invokeAction returns an empty result.
        if (this.attributionParam.getIndexParams().isEmpty()) {
            List<ErrorMessageMsg> errorList = this.attributionParam.getErrorMsgList();
            if (!errorList.isEmpty()) {
                attributionResult.getErrorMsgList().addAll(errorList);
            }
            return;
        }
        // A missing or invalid type stops the check with FAILED_10006, before the dimension groups
        // are examined.
        if (this.attributionParam.getAttributionType() == null || !this.attributionParam.getAttributionType().isValidAttributionType()) {
            attributionResult.getErrorMsgList().add(AgentSendUtil.getErrorMessage(ErrorCodeMapping.FAILED_10006));
            return;
        }
        // Further checks are delegated and may add errors; invokeAction checks the error list
        // right after this call.
        attributionParam.checkIndexDimensionGroup(attributionResult);
    }

    /**
     * 指标归因异常处理
     *
     * @param e                 异常信息
     * @param attributionResult 回调结果对象
     */
    private void processAttributionException(Exception e, AttributionResult attributionResult) {
        // Only a KDBizException with a non-empty code leaves this non-empty and selects the helper
        // path.
        String errorCode = "";
        if (e instanceof KDBizException) {
            KDBizException ex = (KDBizException) e;
            if (ex.getErrorCode() != null && StringUtils.isNotEmpty(ex.getErrorCode().getCode())) {
                errorCode = ex.getErrorCode().getCode();
            }
        }
        if (StringUtils.isNotEmpty(errorCode)) {
            // Coded exceptions are converted from their message by AttributionHelper; all others
            // use the raw message with an empty detail array, including the uncoded missing-tree
            // exception.
            ErrorMessageMsg errorMessageMsg = AttributionHelper.attributionExceptionHandler(e.getMessage());
            attributionResult.getErrorMsgList().add(errorMessageMsg);
        } else {
            attributionResult.getErrorMsgList().add(AgentSendUtil.getErrorMessage(e.getMessage(), new JSONArray()));
        }
    }
}
