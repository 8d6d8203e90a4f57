/*
 * Builds risk-analysis-scene candidates from a cached iba_agentindex record and matches a user's
 * selected scenes against them. The two query methods walk either the index entry rows or the
 * derived-index subentry rows and turn each row into one RiskAnalysisSceneDTO holding its fas
 * index, chart unit and the set of scene ids it applies to. The check and lookup methods then scan
 * such a list for a DTO whose scene id set exactly equals the selected set. The usual order is
 * query first, then pass the resulting list to checkAnalysisSceneValid or getRiskAnalysisSceneDTO.
 */
package kd.macc.iba.rsa.helper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.macc.iba.rsa.model.RiskAnalysisSceneDTO;

/**
 * 经营体征指标帮助类
 */
public class AgentIndexHelper {
    /**
     * 通过id查询经营体征指标对象
     *
     * @param id
     * @return DynamicObject
     */
    public static DynamicObject queryAgentIndexById(Object id) {
        // 查询经营体征指标
        return BusinessDataServiceHelper.loadSingleFromCache(id, "iba_agentindex");
    }

    /**
     * 从体征指标的指标录入分录获取风险分析场景
     *
     * @param id
     * @return List<RiskAnalysisSceneDTO>
     */
    public static List<RiskAnalysisSceneDTO> queryAnalysisSceneFromIndexEntry(Object id) {
        // The id must resolve to an existing record, because the loaded object is read straight
        // away to get its entry collection.
        DynamicObject agentIndex = AgentIndexHelper.queryAgentIndexById(id);
        // 查询经营体征指标对象的指标录入分录
        DynamicObjectCollection indexEntry = agentIndex.getDynamicObjectCollection("indexentry");
        // One DTO is added per indexentry row, in row order, so a record with no rows yields an
        // empty list.
        List<RiskAnalysisSceneDTO> riskAnalysisSceneDTOList = new ArrayList<>();
        for (DynamicObject entry : indexEntry) {
            RiskAnalysisSceneDTO riskAnalysisSceneDTO = new RiskAnalysisSceneDTO();
            // 指标录入分录: 指标风险分析场景
            DynamicObjectCollection indexAnalysisScenes = entry.getDynamicObjectCollection("index_analysisscene");
            riskAnalysisSceneDTO.setFasIndex(entry.getDynamicObject("index_fasindex"));
            riskAnalysisSceneDTO.setIndexChartUnit(entry.getString("index_chartunit"));
            // A set is used so that a scene listed twice in one row counts once. The 3 only sizes
            // the set initially and does not limit how many ids it holds.
            Set<String> sceneIdSet = new HashSet<>(3);
            for (DynamicObject indexScene : indexAnalysisScenes) {
                // 指标风险分析场景: 风险分析场景编码
                DynamicObject sceneDynObj = indexScene.getDynamicObject("fbasedataid");
                // Scene ids are kept as strings so they can be compared with the selected id set,
                // which is also a set of strings.
                String sceneId = sceneDynObj.getString("id");
                sceneIdSet.add(sceneId);
            }
            riskAnalysisSceneDTO.setSceneIdSet(sceneIdSet);
            riskAnalysisSceneDTOList.add(riskAnalysisSceneDTO);
        }
        return riskAnalysisSceneDTOList;
    }

    /**
     * 从体征指标的衍生指标子分录获取风险分析场景
     *
     * @param id
     * @param valueType
     * @return List<RiskAnalysisSceneDTO>
     */
    public static List<RiskAnalysisSceneDTO> queryAnalysisSceneFromDeriveIndexSubEntry(Object id, String valueType) {
        DynamicObject agentIndex = AgentIndexHelper.queryAgentIndexById(id);
        // 查询经营体征指标对象的衍生指标分录
        DynamicObjectCollection entryEntry = agentIndex.getDynamicObjectCollection("entryentity");

        List<RiskAnalysisSceneDTO> riskAnalysisSceneDTOList = new ArrayList<>();
        for (DynamicObject entry : entryEntry) {
            // 只处理与传入值类型一致的衍生指标
            String deriveIndex = entry.getString("id");
            // Only rows whose own id string equals valueType are expanded, and every other
            // derived-index row is skipped, so an unmatched valueType returns an empty list.
            if (!StringUtils.equals(deriveIndex, valueType)) {
                continue;
            }

            // 衍生指标分录: 衍生指标子分录
            DynamicObjectCollection deriveIndexSubEntry = entry.getDynamicObjectCollection("deriveindexsubentry");
            for (DynamicObject deriveIndexSub : deriveIndexSubEntry) {
                // Each subentry row of each matching row becomes its own DTO. For example, two
                // matching rows with 2 and 3 subrows give 5 DTOs.
                RiskAnalysisSceneDTO riskAnalysisSceneDTO = new RiskAnalysisSceneDTO();
                // 衍生指标子分录: 衍生指标风险分析场景
                DynamicObjectCollection indexAnalysisScenes = deriveIndexSub.getDynamicObjectCollection("subderive_analysisscene");
                riskAnalysisSceneDTO.setFasIndex(deriveIndexSub.getDynamicObject("subderive_fasindex"));
                riskAnalysisSceneDTO.setIndexChartUnit(deriveIndexSub.getString("subderive_chartunit"));
                Set<String> sceneIdSet = new HashSet<>(3);
                for (DynamicObject indexScene : indexAnalysisScenes) {
                    // 衍生指标风险分析场景: 风险分析场景编码
                    DynamicObject sceneDynObj = indexScene.getDynamicObject("fbasedataid");
                    String sceneId = sceneDynObj.getString("id");
                    sceneIdSet.add(sceneId);
                }
                riskAnalysisSceneDTO.setSceneIdSet(sceneIdSet);
                riskAnalysisSceneDTOList.add(riskAnalysisSceneDTO);
            }
        }
        return riskAnalysisSceneDTOList;
    }

    /**
     * 判断经营体征指标适用的风险分析场景是否合法
     *
     * @param selectedSceneIdSet       选中的风险分析场景id的set集合
     * @param riskAnalysisSceneDTOList 指标适用的风险分析场景编码的集合的集合
     */
    public static boolean checkAnalysisSceneValid(Set<String> selectedSceneIdSet, List<RiskAnalysisSceneDTO> riskAnalysisSceneDTOList) {
        for (RiskAnalysisSceneDTO dto : riskAnalysisSceneDTOList) {
            Set<String> sceneIdSet = dto.getSceneIdSet();
            // The match is exact set equality and ignores order. A selection of {"a","b"} matches
            // {"b","a"} but not {"a"} or {"a","b","c"}. An empty list always gives false.
            if (sceneIdSet.equals(selectedSceneIdSet)) {
                return Boolean.TRUE;
            }
        }
        return Boolean.FALSE;
    }

    /**
     * 获取与选中的风险分析场景完全匹配的指标风险分析场景, 无匹配时返回空对象
     *
     * @param selectedSceneIdSet       选中的风险分析场景id的set集合
     * @param riskAnalysisSceneDTOList 指标适用的风险分析场景编码的集合的集合
     */
    public static RiskAnalysisSceneDTO getRiskAnalysisSceneDTO(Set<String> selectedSceneIdSet, List<RiskAnalysisSceneDTO> riskAnalysisSceneDTOList) {
        for (RiskAnalysisSceneDTO dto : riskAnalysisSceneDTOList) {
            Set<String> sceneIdSet = dto.getSceneIdSet();
            if (sceneIdSet.equals(selectedSceneIdSet)) {
                // The first DTO in list order with an equal scene id set is returned, even if
                // later ones also match.
                return dto;
            }
        }
        // With no match, a new empty DTO is returned instead of null, so callers cannot detect a
        // miss with a null check.
        return new RiskAnalysisSceneDTO();
    }
}
