/*
 * Computes an index into an Algo DataSet. The public calculate runs one sub-calculation per base
 * comparison type, full-joins the results on the grouping fields, and passes each joined row
 * through FAFComparisonMapFunction. Aggregate indexes are built from ORM input through a fixed
 * chain of filter, roll-up, formula, column select, date and period-offset steps, then a grouped
 * aggregation. Formula indexes aggregate every component the same way and full-join them before
 * the formula map. Both branches finish with addLinkRow, and period values are rewritten by a link
 * map unless the index is a roll-up.
 */
package kd.macc.iba.faf.fas.service.impl;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.GroupbyDataSet;
import kd.bos.algo.Input;
import kd.bos.algo.JoinDataSet;
import kd.bos.algo.input.OrmInput;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.macc.iba.faf.bservice.BusinessCRFormula;
import kd.macc.iba.faf.bservice.index.service.EIndexCalcService;
import kd.macc.iba.faf.fas.enums.FAFComparisonMetaEnum;
import kd.macc.iba.faf.fas.enums.FAFIndexAggregateEnum;
import kd.macc.iba.faf.fas.index.IAggregateProcess;
import kd.macc.iba.faf.fas.index.IComparison;
import kd.macc.iba.faf.fas.index.IFormulaProcess;
import kd.macc.iba.faf.fas.index.func.FAFComparisonMapFunction;
import kd.macc.iba.faf.fas.index.func.FAFCompositeIndexFormulaCalcMapFunction;
import kd.macc.iba.faf.fas.index.func.FAFDateTimeToDateMapFunction;
import kd.macc.iba.faf.fas.index.func.FAFIndexRollUpMapFunction;
import kd.macc.iba.faf.fas.index.func.FAFOffsetMapFunction;
import kd.macc.iba.faf.fas.index.func.FormulaFilterFunction;
import kd.macc.iba.faf.fas.index.func.FormulaToValueMapFunction;
import kd.macc.iba.faf.fas.index.func.algo.FAFAdapterAlgoFilterFunction;
import kd.macc.iba.faf.fas.index.func.algo.FAFAdapterAlgoFullJoin;
import kd.macc.iba.faf.fas.index.func.algo.FAFAdapterAlgoFullJoinMapFunction;
import kd.macc.iba.faf.fas.index.func.algo.FAFAdapterAlgoMapFunction;
import kd.macc.iba.faf.fas.index.model.FAFDateProcess;
import kd.macc.iba.faf.fas.index.model.FAFElementaryIndex;
import kd.macc.iba.faf.fas.index.model.FAFIndex;
import kd.macc.iba.faf.fas.service.FAFAlgoBaseService;

public class FAFIndexAlgoCalculateServiceImpl extends FAFAlgoBaseService {

    public FAFIndexAlgoCalculateServiceImpl() {
    }

    @Override
    public DataSet calculate(IComparison comparison) {
        // Set iteration order decides which comparison type forms the left side. If the first
        // sub-result is null, left stays null and the next type's result takes its place. Later
        // null results are skipped, and the method returns null when every type yields null.
        Set<FAFComparisonMetaEnum> baseMeta = comparison.getBaseComparisonTypeSet();
        DataSet left = null;
        for (FAFComparisonMetaEnum anEnum : baseMeta) {
            if (left == null) {
                left = calculate(comparison, anEnum);
            } else {
                DataSet right = calculate(comparison, anEnum);
                String[] grouper = getGrouper(comparison);
                if (right != null) {
                    // 执行过滤全连接
                    JoinDataSet joinDataSet = left.fullJoin(right);
                    // Every grouping field becomes an equal-key condition. For example, grouper
                    // {org, period} matches only rows whose org and period both agree.
                    for (String group : grouper) {
                        joinDataSet = joinDataSet.on(group, group);
                    }
                    // One join object supplies both the select lists and the row-merging map
                    // function, so both come from the same two row metas and grouper.
                    FAFAdapterAlgoFullJoin join = new FAFAdapterAlgoFullJoin(left.getRowMeta(), right.getRowMeta(), grouper);
                    left = joinDataSet.select(join.getLeftSelect(), join.getRightSelect()).finish().map(new FAFAdapterAlgoFullJoinMapFunction(join));
                }
            }
        }
        DataSet result = left;
        if (left != null) {
            // The comparison map runs once, over the fully joined rows, so it can see the columns
            // of every comparison type together.
            result = left.map(new FAFAdapterAlgoMapFunction(new FAFComparisonMapFunction(left.getRowMeta(), comparison)));
        }

        return result;
    }


    /**
     * 按比较方式（环比，同比）计算
     *
     * @param comparison
     * @param cmeta
     * @return
     */
    private DataSet calculate(IComparison comparison, FAFComparisonMetaEnum cmeta) {
        DataSet dataSet;
        // Any exception from an aggregate index is rethrown as a KDBizException that names the
        // index and carries the original message. Formula indexes are not wrapped here.
        if (comparison instanceof IAggregateProcess) {
            try {
                dataSet = aggregate((IAggregateProcess) comparison, cmeta);

            } catch (Exception ex) {
                logger.error("[faf][index]calc", ex);
                throw new KDBizException(ex, new ErrorCode("iba-index-ex", String.format(ResManager.loadKDString("指标（%1$s）计算发生错误：“%2$s”，请检查后重试。", "FAFIndexAlgoCalculateServiceImpl_1", "macc-faf-business", new Object[0]), comparison.getIndexName(), ex.getMessage())));
            }
        } else if (comparison instanceof IFormulaProcess) {
            dataSet = calculateFormula((IFormulaProcess) comparison, cmeta);
        } else {
            throw new KDBizException(new ErrorCode("pa.fas.algox.cal", "be unable to handle this type index"));
        }
        // The link map is looked up by the comparison type's code. When no map exists for that
        // code, the data set is returned unchanged.
        Map<Long, Long> linkMap = comparison.getLinkMap().get(cmeta.getCode());
        //rollup的同比环比由计算公式转换，后续不需要此处处理
        if (linkMap != null && dataSet != null && !comparison.isIndexRollUp()) {
            return dataSet.map(new FAFAdapterAlgoMapFunction(new FAFOffsetMapFunction(dataSet.getRowMeta(), comparison.getPeriodFieldName(), linkMap)));
        }

        return dataSet;
    }

    /**
     * LIST indexes take the list path. Every other aggregate kind goes to the grouped path, which
     * throws for kinds it does not recognise.
     */
    private DataSet aggregate(IAggregateProcess process, FAFComparisonMetaEnum cmeta) {
        if (FAFIndexAggregateEnum.LIST.eq(process.getAggregate())) {
            return listAggregate(process, cmeta);
        }
        return calculateAggregate(process, cmeta);
    }

    /**
     * 列表算法，目前只用到基本指标
     *
     * @param process
     * @param cmeta
     * @return
     */
    private DataSet listAggregate(IAggregateProcess process, FAFComparisonMetaEnum cmeta) {
        // Only elementary indexes are accepted here. The calculation is delegated to
        // EIndexCalcService.calcByAlgo, and its output gets the same addLinkRow step as the
        // grouped path.
        if (process instanceof FAFElementaryIndex) {
            EIndexCalcService service = ((FAFElementaryIndex) process).buildEIndexCalcService();
            DataSet dataSet = service.calcByAlgo(process.getIndexCalcParam(), cmeta);
            return addLinkRow(dataSet);
        }
        throw new KDBizException("not support this type.");
    }

    private DataSet calculateAggregate(IAggregateProcess process, FAFComparisonMetaEnum cmeta) {
        // NONE reads the plain ORM input, and any other type reads the offset input for its code.
        // A null input yields a null data set, which every caller skips.
        OrmInput input = cmeta.eq(FAFComparisonMetaEnum.NONE) ? process.getOrmInput() : process.getOffsetOrmInput(cmeta.getCode());
        if (input == null) {
            return null;
        }
        DataSet dataSet = Algo.create("pa.fas.calculate.index").createDataSet(new Input[]{input});
        FormulaFilterFunction func = process.getFormaluFilterFunc(dataSet.getRowMeta());
        if (func != null) {
            // Filtering comes first, so the roll-up, formula and aggregation steps only see rows
            // that pass the formula filter.
            dataSet = dataSet.filter(new FAFAdapterAlgoFilterFunction(func));
        }

        if (process.isIndexRollUp()) {
            Tuple<String, Integer> analysisPeriodMap = process.getAnalysisPeriodTuple();
            dataSet = dataSet.map(new FAFAdapterAlgoMapFunction(new FAFIndexRollUpMapFunction(dataSet.getRowMeta(), analysisPeriodMap.item1, analysisPeriodMap.item2)));
            BusinessCRFormula crFormula = process.getCrFormula();

            // Each symbol field loses a trailing ".id" before it is summed, so "org.id" becomes
            // "org" and "amount" stays "amount". With no symbol fields, the roll-up only maps
            // periods and does no regrouping.
            String[] sumFields = new String[crFormula.getSymboFields().length];
            if(sumFields.length != 0){
                int index = 0;
                for(String fields : crFormula.getSymboFields()){
                    String key;
                    if(fields.endsWith(".id")){
                        key = fields.substring(0,fields.length()-3);
                    }else{
                        key = fields;
                    }
                    sumFields[index] = key;
                    index++;
                }
                String[] groupFields = process.grouper();
                // The rolled-up rows are regrouped on the index's grouper, with one sum per symbol
                // field.
                GroupbyDataSet groupedDataSet = dataSet.groupBy(groupFields);
                for (String field : sumFields) {
                    groupedDataSet = groupedDataSet.sum(field);
                }
                dataSet = groupedDataSet.finish();
            }

        }
        FormulaToValueMapFunction formulaFunc = process.getFormulaToValueMapFunction(dataSet.getRowMeta());
        if (formulaFunc != null) {
            dataSet = dataSet.map(new FAFAdapterAlgoMapFunction(formulaFunc));
        }
        // 只保留用到的字段
        String[] calcFields = process.getcalcFieldArray();
        // An empty field array keeps every column.
        if (calcFields.length > 0) {
            dataSet = dataSet.select(calcFields);
        }

        FAFDateProcess dateProcess = process.getDateProcess();
        // The date conversion runs only when the index asks for it and the current row meta
        // actually holds a date field.
        if (dateProcess.needProcess() && containDateField(dataSet.getRowMeta())) {
            dataSet = dataSet.map(new FAFAdapterAlgoMapFunction(new FAFDateTimeToDateMapFunction(dataSet.getRowMeta(), dateProcess)));
        }

        // These offsets come from the index's own period offset map and are separate from the
        // comparison link map applied in the private calculate.
        if (process instanceof FAFIndex && !((FAFIndex) process).getPeriodOffsetMap().isEmpty()) {
            FAFIndex fafIndex = (FAFIndex) process;
            dataSet = dataSet.map(new FAFAdapterAlgoMapFunction(new FAFOffsetMapFunction(dataSet.getRowMeta(),
                    fafIndex.getPeriodFieldName(), fafIndex.getPeriodOffsetMap())));
        }


        // The output column is named using the comparison type's prefix, so each comparison type's
        // result has its own value column.
        String fieldName = process.getFieldName(cmeta.getPrefix());
        GroupbyDataSet groupbyDataSet = dataSet.groupBy(process.grouper());
        DataSet result;
        String aggregate = process.getAggregate();
        // SUM, AVERAGE, MAX and MIN aggregate the aggregation key into fieldName. COUNT counts
        // rows, or counts distinct aggdimension values when that array is set.
        if (FAFIndexAggregateEnum.SUM.eq(aggregate)) {
            result = groupbyDataSet.sum(process.getAggKey(), fieldName).finish();
        } else if (FAFIndexAggregateEnum.COUNT.eq(aggregate)) {
            String[] aggdimension = process.getAggdimension();
            if (aggdimension == null) {
                result = groupbyDataSet.count(fieldName).finish();
            } else {
                result = groupbyDataSet.countDistinct(aggdimension, fieldName).finish();
            }
        } else if (FAFIndexAggregateEnum.AVERAGE.eq(aggregate)) {
            result = groupbyDataSet.avg(process.getAggKey(), fieldName).finish();
        } else if (FAFIndexAggregateEnum.MAX.eq(aggregate)) {
            result = groupbyDataSet.max(process.getAggKey(), fieldName).finish();
        } else if (FAFIndexAggregateEnum.MIN.eq(aggregate)) {
            result = groupbyDataSet.min(process.getAggKey(), fieldName).finish();
        } else {
            throw new KDBizException(String.format(ResManager.loadKDString("不能处理的聚合方式：%s。", "FAFIndexAlgoCalculateServiceImpl_0", "macc-faf-business", new Object[0]), aggregate));
        }
        // The link row is added after aggregation, on the grouped result rather than on raw rows.
        return addLinkRow(result);
    }

    private DataSet calculateFormula(IFormulaProcess process, FAFComparisonMetaEnum cmeta) {
        List<IAggregateProcess> list = process.getAllAggregateProcess();
        DataSet result = null;
        String[] grouper = getGrouper(process);
        if (!list.isEmpty()) {
            // 参与计算的指标至少有一个，至少2个是全连接
            DataSet left = aggregate(list.get(0), cmeta);
            if (left != null && list.size() > 1) {
                for (int i = 1; i < list.size(); i++) {
                    // 执行过滤全连接
                    DataSet right = aggregate(list.get(i), cmeta);
                    if (right != null) {
                        JoinDataSet joinDataSet = left.fullJoin(right);
                        for (String group : grouper) {
                            joinDataSet = joinDataSet.on(group, group);
                        }
                        FAFAdapterAlgoFullJoin join = new FAFAdapterAlgoFullJoin(left.getRowMeta(), right.getRowMeta(), grouper);
                        left = joinDataSet.select(join.getLeftSelect(), join.getRightSelect()).finish().map(new FAFAdapterAlgoFullJoinMapFunction(join));
                    }
                }
            }
            if (left != null) {
                // The formula is evaluated per joined row using the same grouper and comparison
                // type that built the join.
                result = left.map(new FAFAdapterAlgoMapFunction(new FAFCompositeIndexFormulaCalcMapFunction(left.getRowMeta(), process, grouper, cmeta)));
            }

        }

        return result;
    }
}
