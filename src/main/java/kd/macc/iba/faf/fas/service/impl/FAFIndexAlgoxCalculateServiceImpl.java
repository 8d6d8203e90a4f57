/*
 * Builds the AlgoX dataset for an index comparison. For each base comparison type it computes
 * either an aggregate over ORM input or a composite formula over several aggregates. Where a link
 * map applies it shifts the period field. It then full-joins the results per type on the grouping
 * fields and maps the joined rows into comparison values. calculate(IComparison) drives the whole
 * path, calculate(comparison, cmeta) dispatches by process type, and calculateAggregate runs the
 * filter, roll-up, formula, date, offset and grouping steps in a fixed order. Every dataset comes
 * from the session of the base service, and a null dataset means no data and is skipped in joins.
 */
package kd.macc.iba.faf.fas.service.impl;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;

import kd.bos.algo.input.OrmInput;
import kd.bos.algox.DataSetX;
import kd.bos.algox.Grouper;
import kd.bos.algox.JoinDataSetX;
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
import kd.macc.iba.faf.fas.index.func.FAFAvgReduceFunction;
import kd.macc.iba.faf.fas.index.func.FAFComparisonMapFunction;
import kd.macc.iba.faf.fas.index.func.FAFCompositeIndexFormulaCalcMapFunction;
import kd.macc.iba.faf.fas.index.func.FAFDateTimeToDateMapFunction;
import kd.macc.iba.faf.fas.index.func.FAFIndexRollUpMapFunction;
import kd.macc.iba.faf.fas.index.func.FAFJoinFunction;
import kd.macc.iba.faf.fas.index.func.FAFOffsetMapFunction;
import kd.macc.iba.faf.fas.index.func.FormulaFilterFunction;
import kd.macc.iba.faf.fas.index.func.FormulaToValueMapFunction;
import kd.macc.iba.faf.fas.index.model.FAFDateProcess;
import kd.macc.iba.faf.fas.index.model.FAFElementaryIndex;
import kd.macc.iba.faf.fas.index.model.FAFIndex;
import kd.macc.iba.faf.fas.service.FAFAlgoxBaseService;

public class FAFIndexAlgoxCalculateServiceImpl extends FAFAlgoxBaseService {



    /**
     * Returns null when no base comparison type yields a dataset. Otherwise the first non-null
     * result is the left side, and every later non-null result is full-joined onto it, so group
     * keys found on only one side are kept.
     */
    @Override
    public DataSetX calculate(IComparison comparison) {
        Set<FAFComparisonMetaEnum> baseMeta = comparison.getBaseComparisonTypeSet();
        DataSetX left = null;
        for (FAFComparisonMetaEnum anEnum : baseMeta) {
            // Left stays null while results are null, so a null result for the first type lets the
            // next type become the base instead of being joined.
            if (left == null) {
                left = calculate(comparison, anEnum);
                continue;
            }

            DataSetX right = calculate(comparison, anEnum);
            String[] grouper = getGrouper(comparison);
            if (right != null) {
                // The join matches on every grouping field pairwise, and FAFJoinFunction gets both
                // row metas and the grouper to merge the two sides into one row.
                JoinDataSetX joinDataSetX = left.fullJoin(right);
                for (String group : grouper) {
                    joinDataSetX = joinDataSetX.on(group, group);
                }
                left = joinDataSetX.withFunc(new FAFJoinFunction(left.getRowMeta(), right.getRowMeta(), grouper));
            }
        }
        DataSetX result = left;
        if (left != null) {
            // The comparison mapping receives one row per group key, carrying the columns of all
            // joined comparison types.
            result = left.map(new FAFComparisonMapFunction(result.getRowMeta(), comparison));
        }
        return result;
    }

    /**
     * Aggregate processes are checked first, so a type that implements both interfaces takes the
     * aggregate path; any other type is rejected with a business exception.
     */
    private DataSetX calculate(IComparison comparison, FAFComparisonMetaEnum cmeta) {
        DataSetX dataSetX;
        if(comparison instanceof  IAggregateProcess){
            //to calculate need data index calculate
            dataSetX = aggregate((IAggregateProcess)comparison, cmeta);
        }else if(comparison instanceof IFormulaProcess){
            dataSetX = calculateFormula((IFormulaProcess)comparison, cmeta);
        }else{
            throw new KDBizException(new ErrorCode("pa.fas.algox.cal", "be unable to handle this type index"));
        }
        Map<Long, Long> linkMap = (Map)comparison.getLinkMap().get(cmeta.getCode());
        // The link map is looked up by the comparison type code and shifts the period field, but
        // roll-up indexes get no shift here.
        if(linkMap != null && dataSetX != null && !comparison.isIndexRollUp()){
            return dataSetX.map(new FAFOffsetMapFunction(dataSetX.getRowMeta(), comparison.getPeriodFieldName(), linkMap));
        }
        return dataSetX;
    }

    /**
     * LIST aggregation is handed to the elementary index calc service; every other aggregate goes
     * through the ORM-based pipeline.
     */
    private DataSetX aggregate(IAggregateProcess process,FAFComparisonMetaEnum cmeta) {
        if(FAFIndexAggregateEnum.LIST.eq(process.getAggregate())){
            return listAggregate(process, cmeta);
        }
        return calculateAggregate(process, cmeta);
    }

    private DataSetX listAggregate(IAggregateProcess process, FAFComparisonMetaEnum cmeta) {
        if(process instanceof FAFElementaryIndex){
            // Only elementary indexes can build their own calc service, which receives the
            // session, the index calc params and the comparison type.
            EIndexCalcService service = ((FAFElementaryIndex)process).buildEIndexCalcService();
            return service.calcByAlgoX(getSession(), process.getIndexCalcParam(), cmeta);
        }
        throw new KDBizException("not support this type.");

    }

    /**
     * Steps run in a fixed order: load, filter, optional roll-up, formula-to-value, column
     * selection, date conversion, period offset, distinct for counting, then grouping. Each map
     * function is built from the current row meta, so a function must come after the steps that
     * shape its input columns.
     */
    private DataSetX calculateAggregate(IAggregateProcess process, FAFComparisonMetaEnum cmeta) {
        // NONE reads the base ORM input and any other comparison type reads the offset input for
        // its code; a null input means no data for this type and callers skip it.
        OrmInput input = cmeta.eq(FAFComparisonMetaEnum.NONE) ? process.getOrmInput() : process.getOffsetOrmInput(cmeta.getCode());
        if (input == null) {
            return null;
        }
        DataSetX dataSetX = getSession().fromInput(input);
        // The filter function is derived from the loaded row meta and may be absent.
        FormulaFilterFunction func = process.getFormaluFilterFunc(dataSetX.getRowMeta());
        if(func != null) {
            dataSetX = dataSetX.filter(func);
        }

        if(process.isIndexRollUp()) {
            // The analysis period tuple supplies a field name and an integer that drive the
            // roll-up mapping before the sums are taken.
            Tuple<String, Integer> analysisPeriodMap = process.getAnalysisPeriodTuple();
            dataSetX = dataSetX.map(new FAFIndexRollUpMapFunction(dataSetX.getRowMeta(), analysisPeriodMap.item1, analysisPeriodMap.item2));
            BusinessCRFormula crFormula = process.getCrFormula();
            int index = 0;
            String[] sumFields = new String[crFormula.getSymboFields().length];
            if(sumFields.length != 0) {
                int j =0;
                for (String fields : crFormula.getSymboFields()) {
                    String key = fields;
                    // Reference fields arrive as name.id, and the suffix is dropped so the sum
                    // uses the plain column name, e.g. org.id becomes org.
                    if (fields.endsWith(".id")) {
                        key = fields.substring(0, fields.length() - 3);
                    }
                    sumFields[j] = key;
                    j++;
                }
                String[] groupFields = process.grouper();
                Grouper grouper = dataSetX.groupBy(groupFields);
                for(String field : sumFields) {
                    dataSetX = grouper.sum(field);
                }
            }
            for (String fields : crFormula.getSymboFields()) {
                String key = fields;
                if (fields.endsWith(".id")) {
                    key = fields.substring(0, fields.length() - 3);
                }
                sumFields[index] = key;
                index++;
            }
            String[] groupFields = process.grouper();
            Grouper grouper = dataSetX.groupBy(groupFields);
            for(String field : sumFields) {
                dataSetX = grouper.sum(field);
            }
        }

        FormulaToValueMapFunction formulaFunc = process.getFormulaToValueMapFunction(dataSetX.getRowMeta());
        if(formulaFunc != null) {
            dataSetX = dataSetX.map(formulaFunc);
        }
        String[] calcFields = process.getcalcFieldArray();
        // An empty calc field array keeps all columns.
        if(calcFields.length>0){
            dataSetX = dataSetX.select(calcFields);
        }
        FAFDateProcess dateProcess = process.getDateProcess();
        //FAFDateProcess convert to date.
        if(dateProcess.needProcess() && containDateField(dataSetX.getRowMeta())){
            dataSetX = dataSetX.map(new FAFDateTimeToDateMapFunction(dataSetX.getRowMeta(), dateProcess));
        }

        // Indexes with their own period offset map shift the period field here, separately from
        // the comparison link map.
        if(process instanceof FAFIndex && !((FAFIndex)process).getPeriodOffsetMap().isEmpty()) {
            FAFIndex fafIndex = (FAFIndex)process;
            dataSetX = dataSetX.map(new FAFOffsetMapFunction(dataSetX.getRowMeta(), fafIndex.getPeriodFieldName(), fafIndex.getPeriodOffsetMap()));
        }

        String fieldName = process.getFieldName(cmeta.getPrefix());
        String aggregate = process.getAggregate();
        String[] aggdimension = process.getAggdimension();
        // For COUNT with aggregation dimensions, rows are first made distinct on grouper plus
        // dimensions. For example, grouper [org, period] with dimensions [material, period] gives
        // distinct on [org, period, material], so the count per org and period is the number of
        // distinct materials.
        if(FAFIndexAggregateEnum.COUNT.eq(aggregate) && aggdimension != null){
            String[] array = Stream.concat(Arrays.stream(process.grouper()), Arrays.stream(aggdimension)).distinct()
                    .toArray(String[]::new);
            dataSetX = dataSetX.distinct(array);
        }

        Grouper grouper = dataSetX.groupBy(process.grouper());
        DataSetX result ;
        if(FAFIndexAggregateEnum.SUM.eq(aggregate)){
            result = grouper.sum(process.getAggKey(), fieldName);
        }else if(FAFIndexAggregateEnum.COUNT.eq(aggregate)){
            // COUNT counts the id column rather than the aggregate key.
            result = grouper.count("id", fieldName);
        }else if(FAFIndexAggregateEnum.AVERAGE.eq(aggregate)){
            // Average uses a custom reduce over each group instead of a built-in aggregate.
            result = grouper.reduceGroup(new FAFAvgReduceFunction(dataSetX.getRowMeta(), process, fieldName));
        }else if(FAFIndexAggregateEnum.MAX.eq(aggregate)){
            result = grouper.max(process.getAggKey(), fieldName);
        }else if(FAFIndexAggregateEnum.MIN.eq(aggregate)){
            result = grouper.min(process.getAggKey(), fieldName);
        }else{
            // An unknown aggregate code fails with a localized business message that names the
            // code.
            throw new KDBizException(String.format(ResManager.loadKDString("不能处理的聚合方式：%s。", "FAFIndexAlgoxCalculateServiceImpl_0", "macc-faf-business",
                    new Object[0]), aggregate));
        }

        return addLinkRow(result);
    }

    /**
     * Each aggregate process is computed for the same comparison type and full-joined on the
     * shared grouper, and then the composite formula is evaluated per joined row. An empty process
     * list or a null first aggregate gives null, while later null aggregates are just skipped.
     */
    private DataSetX calculateFormula(IFormulaProcess process, FAFComparisonMetaEnum cmeta) {
        List<IAggregateProcess> list = process.getAllAggregateProcess();
        DataSetX result = null;
        String[] grouper = getGrouper(process);

        if (!list.isEmpty()) {
            DataSetX left = aggregate(list.get(0), cmeta);
            if (left != null && list.size() > 1) {
                for (int i = 1; i < list.size(); i++) {
                    DataSetX right = aggregate(list.get(i), cmeta);
                    if (right != null) {
                        JoinDataSetX joinDataSetX = left.fullJoin(right);
                        for (String group : grouper) {
                            joinDataSetX = joinDataSetX.on(group, group);
                        }
                        left = joinDataSetX.withFunc(new FAFJoinFunction(left.getRowMeta(), right.getRowMeta(), grouper));
                    }
                }
            }
            if (left != null) {
                result = left.map(new FAFCompositeIndexFormulaCalcMapFunction(left.getRowMeta(), process, grouper, cmeta));
            }
        }
        return result;
    }
}
