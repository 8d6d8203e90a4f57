/*
 * Supplies what recalculating calculated measures needs. It gives the summary-table rows of the
 * requested period and of the period before, both limited to the same orgs, plus the
 * DataExecCalculate the model builds for that period.
 */
package kd.macc.iba.faf.datasync.exec.data;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.Input;
import kd.bos.algo.input.OrmInput;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

/**
 * 计算度量重算内容：按当期与上期的汇总数据重算当期的计算度量
 */
public class DataExecRecalculate {

    private final DataSyncModel model;

    private final DataRecalculateParam param;

    public DataExecRecalculate(DynamicObject model, DataRecalculateParam param) {
        this.model = new DataSyncModel(model);
        this.param = param;
    }

    public DataSyncModel getModel() {
        return model;
    }

    public DataRecalculateParam getParam() {
        return param;
    }

    public Input getCurrPeriodSumInput() {
        return sumInput(param.getPeriodId());
    }

    /**
     * 上期的汇总数据；没有上一期间时读不到数据
     */
    public Input getPrevPeriodSumInput() {
        // A missing previous period becomes 0, so the filter always gets a value.
        Long prePeriod = model.getOnePrePeriod(param.getPeriodId());
        return sumInput(prePeriod == null ? 0L : prePeriod);
    }

    public DataExecCalculate buildDataExecCalculate() {
        return model.buildDataExecCalculate(param.getPeriodId());
    }

    private Input sumInput(Long periodId) {
        List<QFilter> filters = new ArrayList<>(2);
        filters.add(new QFilter(model.getPeriodNumber(), "=", periodId));
        // A null or empty org set adds no org filter, so every org of the period is read.
        if (param.getOrgIdSet() != null && !param.getOrgIdSet().isEmpty()) {
            filters.add(new QFilter(model.getOrgNumber(), "in", param.getOrgIdSet()));
        }
        // Both periods use the same algo name, entity and select fields, so the two inputs share
        // one row layout, as fillCalcMeasures requires.
        return new OrmInput("faf-sync-data-recalculate", model.getEntitynumber(), model.getSelectFields(),
                filters.toArray(new QFilter[0]));
    }
}
