/*
 * Builds the ORM inputs that merge detail rows into the summary table. There is one detail input
 * and one summary input per org and period, or per org over a date range. The model type and the
 * allDetail flag decide whether detail is limited to initial operation status, and
 * summarizeAllDetail must be called before getIncrementMergeInputs to take effect. When a single
 * period is summed and the model needs calculation, the summary side also reads the previous
 * period so calculated measures can carry.
 */
package kd.macc.iba.faf.datasync.exec.data;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.algo.input.OrmInput;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.macc.iba.faf.datasync.exec.input.sum.MergeInput;
import kd.macc.iba.faf.enums.OperationStatusEnum;
import kd.macc.iba.faf.enums.TimeTypeEnum;

/**
 * 汇总内容：把明细表中尚未汇总的数据（操作状态为初始）按组织、期间并入汇总表；期间数据删除后汇总该期间的全部明细
 */
public class DataExecSummary {

    private final DataSyncModel model;

    private final DataSyncParams params;

    /**
     * Filled lazily by getPrePeriodId.
     */
    private Long prePeriodId;

    /**
     * Set only by summarizeAllDetail and never reset.
     */
    private boolean allDetail;

    public DataExecSummary(DynamicObject model, DataSyncParams params) {
        this.model = new DataSyncModel(model);
        this.params = params;
    }

    public DataSyncModel getModel() {
        return model;
    }

    /**
     * 期间数据删除后重新汇总：取该期间的全部明细（含保留的导入数据），不只尚未汇总的
     */
    public void summarizeAllDetail() {
        this.allDetail = true;
    }

    /**
     * 汇总的期间（只汇总一个期间时）
     */
    public Long getPeriodId() {
        return params.getPeriodId();
    }

    /**
     * 上一期间；没有上一期间时为 0
     */
    public Long getPrePeriodId() {
        // Looked up once. The 0 for a missing previous period is cached too, so it is not queried
        // again.
        if (prePeriodId == null) {
            Long onePrePeriod = model.getOnePrePeriod(getPeriodId());
            prePeriodId = onePrePeriod == null ? 0L : onePrePeriod;
        }
        return prePeriodId;
    }

    /**
     * 只汇总一个期间且模型有计算度量时，汇总时计算
     */
    public boolean needCalc() {
        // Without a single period id there is no previous period to carry from, so calc is off.
        return getPeriodId() != null && model.needCalc();
    }

    public DataExecCalculate buildDataExecCalculate() {
        return model.buildDataExecCalculate(getPeriodId());
    }

    /**
     * 每个组织、期间一组合并输入；按日期取数时每个组织一组
     */
    public List<MergeInput> getIncrementMergeInputs() {
        List<MergeInput> mergeInputs = new ArrayList<>();
        String orgNumber = model.getOrgNumber();
        String periodNumber = model.getPeriodNumber();
        // An empty org set gives an empty list.
        for (Long org : params.getOrgIdSet()) {
            // Date mode ignores the period id set and filters the period field over the half-open
            // range from start to end.
            if (TimeTypeEnum.DATE.getCode().equals(params.getTimeType())) {
                QFilter dateFilter = new QFilter(periodNumber, ">=", params.getStartDate()).and(periodNumber, "<", params.getEndDate());
                mergeInputs.add(new MergeInput(detailInput(new QFilter(orgNumber, "=", org), dateFilter),
                        sumInput(new QFilter(orgNumber, "=", org), dateFilter)));
                continue;
            }
            for (Long period : params.getPeriodIdSet()) {
                // With calc, the summary side also reads the previous period. Example: period 5
                // whose previous is 4 reads summary rows of 4 and 5, while the detail side reads
                // only 5.
                QFilter sumPeriodFilter = needCalc() ? new QFilter(periodNumber, "in", Arrays.asList(period, getPrePeriodId()))
                        : new QFilter(periodNumber, "=", period);
                mergeInputs.add(new MergeInput(detailInput(new QFilter(orgNumber, "=", org), new QFilter(periodNumber, "=", period)),
                        sumInput(new QFilter(orgNumber, "=", org), sumPeriodFilter)));
            }
        }
        return mergeInputs;
    }

    /**
     * 尚未汇总的明细：操作状态为初始；ClickHouse 模型的明细没有操作状态、重新汇总时，取全部
     */
    private OrmInput detailInput(QFilter orgFilter, QFilter periodFilter) {
        // A ClickHouse model or a full re-summary drops the status filter; otherwise only rows
        // with status INIT are read.
        QFilter[] filters = model.isCK() || allDetail ? new QFilter[]{orgFilter, periodFilter}
                : new QFilter[]{orgFilter, periodFilter, new QFilter("operationstatus", "=", OperationStatusEnum.INIT.getLongCode())};
        return new OrmInput("faf-sync-data-summary-detail", model.getEntitynumber_d(), model.getSelectFields(), filters);
    }

    /**
     * Uses the same select fields as the detail input, so both sides of a merge have the same
     * columns.
     */
    private OrmInput sumInput(QFilter orgFilter, QFilter periodFilter) {
        return new OrmInput("faf-sync-data-summary-sum", model.getEntitynumber(), model.getSelectFields(),
                new QFilter[]{orgFilter, periodFilter});
    }
}
