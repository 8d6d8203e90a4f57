/*
 * Builds one SQL query for a ChatBI dataset and runs it through the "ai"/"chatbi" ORMService,
 * wrapping the reply as a ChatBIDataSet. Dimensions are registered first with addDimension, which
 * collects their source columns and filter clauses. getMetricDataSet then appends the metric
 * columns, joins the filters with "and" and dispatches the statement. The collected dimensions are
 * handed on to the result so it can type their columns.
 */
package kd.macc.iba.faf.bservice.getv.chatbi;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.macc.iba.faf.common.FAFUtils;

public class ChatBIAPI {

    private final List<ChatBIGetVDimensionSync> getVDimensions = new ArrayList<>();
    /**
     * Keyed by the clause text, so a later dimension that yields exactly the same clause replaces
     * the earlier entry's parameters; insertion order keeps each clause aligned with its
     * placeholders.
     */
    private final LinkedHashMap<String, List<Object>> whereMap;
    /**
     * A LinkedHashSet keeps select order and drops repeated column names.
     */
    private final Set<String> selectFields = new LinkedHashSet<>();

    private ChatBIAPI() {
        whereMap = new LinkedHashMap<>();
    }

    public static ChatBIAPI create() {
        return new ChatBIAPI();
    }

    public List<ChatBIGetVDimensionSync> getGetVDimensions() {
        return getVDimensions;
    }

    /**
     * 添加维度：加入查询字段，并记录其过滤条件和参数
     *
     * @param getVDimensionSync 维度
     */
    public void addDimension(ChatBIGetVDimensionSync getVDimensionSync) {
        getVDimensions.add(getVDimensionSync);
        // select A,B,C
        selectFields.add(getVDimensionSync.getSourceDimensionNumber());
        // getWhereSQL fills the dimension's parameter list as a side effect, so it must run before
        // getParams; a null or empty clause adds no filter.
        String whereSQL = getVDimensionSync.getWhereSQL();
        if (StringUtils.isNotEmpty(whereSQL)) {
            // key: "A in (?,?)",value : [a,b]
            whereMap.put(whereSQL, getVDimensionSync.getParams());
        }
    }

    // select A,B,C from table where A in (?,?) and B in (?,?,?)

    /**
     * @param sourceDataset 数据集信息（id、tableName）
     * @param indexList     度量字段
     * @return 查询结果数据集
     */
    public ChatBIDataSet getMetricDataSet(Map<String, Object> sourceDataset, List<String> indexList) {
        // Metric columns join the shared select set, so a second call keeps the columns added by
        // earlier calls.
        selectFields.addAll(indexList);
        // 1.构造sql 和params
        StringBuilder sb = new StringBuilder("select ");
        sb.append(String.join(",", selectFields));
        sb.append(" from ").append(sourceDataset.get("tableName"));
        List<Object> params = new ArrayList<>();
        // Example: A filtered in (a,b) and B not in (c), metric amt, gives "select A,B,amt from t
        // where  A in (?,?)  and  B not in (?) " with params [a,b,c].
        if (!whereMap.isEmpty()) {
            sb.append(" where ");
            Set<Map.Entry<String, List<Object>>> entries = whereMap.entrySet();
            boolean isFirst = true;
            for (Map.Entry<String, List<Object>> entry : entries) {
                // and
                if (!isFirst) {
                    sb.append(" and ");
                }
                isFirst = false;
                sb.append(entry.getKey());
                params.addAll(entry.getValue());
            }
        }
        // 2.封装参数
        Map<String, Object> invokeParam = new HashMap<>();
        // The id goes through its string form, so any value whose text is not a valid long throws
        // NumberFormatException here.
        invokeParam.put("dataSetId", Long.valueOf(String.valueOf(sourceDataset.get("id"))));
        invokeParam.put("sql", sb.toString());
        invokeParam.put("params", params.toArray());
        // 3.执行SQL
        Map<String, List<Object>> dataset = FAFUtils.cast(DispatchServiceHelper.invokeBizService("ai", "chatbi", "ORMService", "invokeSql", new Object[]{invokeParam}));
        return new ChatBIDataSet(getVDimensions, new HashSet<>(indexList), dataset);
    }
}
