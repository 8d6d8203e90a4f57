/*
 * Runs a getvalue query against a ChatBI dataset and returns per-dimension sums of the metrics.
 * queryDataSet copies each requested dimension's in and not-in values onto cached dimension
 * objects, builds and runs the query through ChatBIAPI, and passes the result through a series of
 * map and group-by steps. Period dimensions with a nonzero offset are queried with shifted
 * periods, and the same link map is used afterwards to map the period column in the grouped
 * result.
 */
package kd.macc.iba.faf.bservice.getv.chatbi;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.GroupbyDataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.macc.iba.faf.bservice.getv.GetVDimensionMapFunc;
import kd.macc.iba.faf.bservice.index.IndexCalcParam;
import kd.macc.iba.faf.bservice.index.helper.IndexPeriodDimensionServiceHelper;
import kd.macc.iba.faf.bservice.system.Dimension;
import kd.macc.iba.faf.designer.getv.GetValueModelBusinessDynamic;
import kd.macc.iba.faf.fas.index.func.FAFDateTimeToDateMapFunction;
import kd.macc.iba.faf.fas.index.func.FAFOffsetMapFunction;
import kd.macc.iba.faf.fas.index.func.algo.FAFAdapterAlgoMapFunction;
import kd.macc.iba.faf.fas.index.model.FAFDateProcess;

public class ChatBIServiceImpl {

    private final GetValueModelBusinessDynamic getvmodel;
    /**
     * Filled lazily by getMap2ChatBIDim and reused across calls, so queryDataSet sets filter
     * values on the same objects each time.
     */
    private Map<Long, ChatBIGetVDimensionSync> map2QingDim;

    public ChatBIServiceImpl(GetValueModelBusinessDynamic getvmodel) {
        this.getvmodel = getvmodel;
    }

    public DataSet queryDataSet(IndexCalcParam indexCalcParam, Map<String, String> sourceIndexAliasMap, int offsetValue) {
        Map<Long, ChatBIGetVDimensionSync> map2ChatBIDim = getMap2ChatBIDim();
        Map<Long, Long> periodLinkMap = null;
        ChatBIAPI chatBIAPI = ChatBIAPI.create();
        Map<Long, Object[]> params = indexCalcParam.getParams();
        Map<Long, Object[]> notIn = indexCalcParam.getNotIn();

        // 构造参数
        List<String> grouper = new ArrayList<>(params.size());
        Set<Map.Entry<Long, Object[]>> entries = params.entrySet();
        for (Map.Entry<Long, Object[]> entry : entries) {
            ChatBIGetVDimensionSync getVDimensionSync = map2ChatBIDim.get(entry.getKey());
            // 周期需要做偏移处理
            if (offsetValue == 0 || !getVDimensionSync.isPeriod()) {
                getVDimensionSync.setInValues(entry.getValue());
            } else {
                Object[] value = entry.getValue();
                Dimension dimension = getVDimensionSync.getDimension().getDimension();
                // The link map's keys become the queried periods; the map is kept for the offset
                // step after grouping, and with several period dimensions only the last one is
                // kept.
                periodLinkMap = IndexPeriodDimensionServiceHelper.loadPeriodLinkMap(dimension,  value, offsetValue);
                getVDimensionSync.setInValues(periodLinkMap.keySet().toArray(new Object[0]));
            }
            Object[] objs = notIn.get(entry.getKey());
            if (objs != null && objs.length > 0) {
                getVDimensionSync.setNotInValues(objs);
            } else {
                getVDimensionSync.setNotInValues(null);
            }
            chatBIAPI.addDimension(getVDimensionSync);
            // Grouping uses the dimension number, while the query used the source number.
            grouper.add(getVDimensionSync.getDimension().getNumber());
        }

        Map<String, Object> sourceDataset = getvmodel.getSourceDataset();
        // Metric source columns are the alias map's keys; the values are the names summed below.
        ChatBIDataSet metricDataSet = chatBIAPI.getMetricDataSet(sourceDataset, new ArrayList<>(sourceIndexAliasMap.keySet()));
        // 维度和度量映射
        DataSet dataSet = metricDataSet.map(new FAFAdapterAlgoMapFunction(new GetVDimensionMapFunc(metricDataSet.getRowMeta(), chatBIAPI.getGetVDimensions(), sourceIndexAliasMap)));
        // 日期时间转为日期
        dataSet = dataSet.map(new FAFAdapterAlgoMapFunction(new FAFDateTimeToDateMapFunction(dataSet.getRowMeta(), new FAFDateProcess())));
        // 按维度分组汇总度量
        GroupbyDataSet groupbyDataSet = dataSet.groupBy(grouper.toArray(new String[0]));
        // Each alias is summed once per group of dimension values, so the mapped rows need columns
        // named by each dimension number and each alias.
        Set<Map.Entry<String, String>> indexAlias = sourceIndexAliasMap.entrySet();
        for (Map.Entry<String, String> alias : indexAlias) {
            groupbyDataSet.sum(alias.getValue());
        }
        dataSet = groupbyDataSet.finish();
        // 数据偏移处理
        if (offsetValue != 0 && periodLinkMap != null) {
            dataSet = dataSet.map(
                new FAFAdapterAlgoMapFunction(new FAFOffsetMapFunction(dataSet.getRowMeta(), getvmodel.getPeriodField().getNumber(), periodLinkMap))
            );
        }

        return dataSet;
    }

    public Map<Long, ChatBIGetVDimensionSync> getMap2ChatBIDim() {
        // Keyed by each entry's dimension.id in entry order; a repeated id keeps the last entry.
        if (map2QingDim == null) {
            map2QingDim = new LinkedHashMap<>();
            DynamicObjectCollection dimensionEntry = this.getvmodel.getDimensionEntry();
            for (DynamicObject entry : dimensionEntry) {
                Long key = entry.getLong("dimension.id");
                map2QingDim.put(key, new ChatBIGetVDimensionSync(entry));
            }
        }
        return map2QingDim;
    }

}
