/*
 * Calls remote business services of the consolidation (bcm) and budget (epm) applications through
 * the dispatch service and reshapes their loosely typed replies into maps and sets used by the
 * data sources.
 */
package kd.macc.iba.faf.datasource;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.macc.iba.faf.datasource.dto.LoadMemberDTO;
import kd.macc.iba.faf.datasync.exec.input.bcm.BcmApiRequest;
import kd.macc.iba.faf.olap.OlapServerDimMemberMetaInfo;

/**
 * 外部数据源（合并报表、预算）的服务调用
 */
public class DatasourceServiceHelper {

    /**
     * 维度成员，按成员编号
     */
    @SuppressWarnings("unchecked")
    public static Map<String, OlapServerDimMemberMetaInfo> loadDimensionMembers(LoadMemberDTO dto) {
        // The DTO is sent as a JSON string and the reply is cast to a list of member maps.
        List<Map<String, Object>> members = (List<Map<String, Object>>) DispatchServiceHelper.invokeBizService("fi", "bcm",
                "BcmMemberService", "loadMembers", SerializationUtils.toJsonString(dto));
        // LinkedHashMap keeps the service's order; a repeated member number keeps its first
        // position, but the later member replaces the value.
        Map<String, OlapServerDimMemberMetaInfo> map = new LinkedHashMap<>();
        for (Map<String, Object> member : members) {
            String number = (String) member.get("number");
            map.put(number, new OlapServerDimMemberMetaInfo(member.get("id"), number, (String) member.get("name"),
                    member.get("storagetype") == null ? null : member.get("storagetype").toString()));
        }
        return map;
    }

    /**
     * 合并报表数据：各行为维度编号到成员编号，及金额 money
     */
    @SuppressWarnings("unchecked")
    public static List<Map<String, Object>> queryBcmData(BcmApiRequest request) {
        // The request's toString output is the payload that is sent.
        return (List<Map<String, Object>>) DispatchServiceHelper.invokeBizService("fi", "bcm", "BcmDataService",
                "queryData", request.toString());
    }

    /**
     * 预算体系的全部维度 id
     */
    @SuppressWarnings("unchecked")
    public static Set<Long> loadEpmDimensionIds(Long modelId) {
        List<Long> ids = (List<Long>) DispatchServiceHelper.invokeBizService("epm", "epm", "EpmModelService",
                "loadDimensionIds", modelId);
        // Duplicate ids from the service collapse in the set, and order is not kept.
        return new HashSet<>(ids);
    }
}
