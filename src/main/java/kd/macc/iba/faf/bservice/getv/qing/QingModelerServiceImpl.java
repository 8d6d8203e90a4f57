/*
 * queryDataSet builds a single query on the value model's table from an index calculation's
 * parameters. Each dimension key adds its number as a group field, an in filter on its chosen
 * values and a not in filter on its excluded ones. The selected columns are the group fields plus
 * the source columns, and each source column is summed under its alias. When an offset moves the
 * period dimension, a final map turns the moved period ids back into the chosen ones.
 */
package kd.macc.iba.faf.bservice.getv.qing;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.GroupbyDataSet;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.iba.faf.bservice.index.IndexCalcParam;
import kd.macc.iba.faf.bservice.index.helper.IndexPeriodDimensionServiceHelper;
import kd.macc.iba.faf.bservice.system.Dimension;
import kd.macc.iba.faf.designer.getv.GetValueModelBusinessDynamic;
import kd.macc.iba.faf.fas.index.func.FAFOffsetMapFunction;
import kd.macc.iba.faf.fas.index.func.algo.FAFAdapterAlgoMapFunction;

/**
 * 取值模型数据表的指标取数：按所选维度过滤、分组，汇总各来源指标列（改名为指标列名）。
 * 期间有偏移时先查偏移后的期间，汇总后再把期间换回所选期间。
 */
public class QingModelerServiceImpl {

    private final GetValueModelBusinessDynamic getvmodel;

    public QingModelerServiceImpl(GetValueModelBusinessDynamic getvmodel) {
        this.getvmodel = getvmodel;
    }

    public DataSet queryDataSet(IndexCalcParam indexCalcParam, Map<String, String> sourceIndexAliasMap, int offsetValue) {
        Map<Long, Object[]> params = indexCalcParam.getParams();
        Map<Long, Object[]> notIn = indexCalcParam.getNotIn();
        Dimension periodField = getvmodel.getPeriodField();
        Map<Long, Long> periodLinkMap = null;
        List<String> grouper = new ArrayList<>(params.size());
        List<QFilter> filters = new ArrayList<>();
        for (Map.Entry<Long, Object[]> entry : params.entrySet()) {
            Dimension dimension = Dimension.create(entry.getKey());
            String number = dimension.getNumber();
            grouper.add(number);
            Object[] values = entry.getValue();
            // Only the model's period dimension moves, and only when it has chosen values: with
            // offset -1 and March chosen, February is queried and the map holds February -> March.
            if (offsetValue != 0 && Objects.equals(periodField.getPkValue(), dimension.getPkValue()) && values != null) {
                periodLinkMap = IndexPeriodDimensionServiceHelper.loadPeriodLinkMap(dimension, values, offsetValue);
                // Chosen periods without a partner drop out; an empty map leaves no period filter
                // at all.
                values = periodLinkMap.keySet().toArray(new Object[0]);
            }
            if (values != null && values.length > 0) {
                filters.add(new QFilter(number, "in", values));
            }
            Object[] excluded = notIn.get(entry.getKey());
            if (excluded != null && excluded.length > 0) {
                filters.add(new QFilter(number, "not in", excluded));
            }
        }
        // A source column that is also a dimension number is selected only once.
        Set<String> selectFields = new LinkedHashSet<>(grouper);
        selectFields.addAll(sourceIndexAliasMap.keySet());
        DataSet dataSet = QueryServiceHelper.queryDataSet(QingModelerServiceImpl.class.getName(), getvmodel.getTableNumber(),
                String.join(",", selectFields), filters.toArray(new QFilter[0]), null);
        GroupbyDataSet groupbyDataSet = dataSet.groupBy(grouper.toArray(new String[0]));
        for (Map.Entry<String, String> alias : sourceIndexAliasMap.entrySet()) {
            groupbyDataSet.sum(alias.getKey(), alias.getValue());
        }
        dataSet = groupbyDataSet.finish();
        // Set only when a shift was made, so unshifted queries skip the rewrite.
        if (periodLinkMap != null) {
            dataSet = dataSet.map(new FAFAdapterAlgoMapFunction(new FAFOffsetMapFunction(dataSet.getRowMeta(), periodField.getNumber(), periodLinkMap)));
        }
        return dataSet;
    }
}
