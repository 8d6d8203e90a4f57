/*
 * Expands each source row into detail rows. SyncMapFunction first builds one base row with the id
 * and every non column-to-row target. Column-to-row (type 7) transfers then produce one row for
 * each distinct mapping key across all such transfers. In each emitted row, a transfer's measure
 * is the sum of the source fields mapped to that key. Where the transfer's dimension is in the
 * scheme, that dimension column takes the key. Dimension numbers are looked up once in the
 * constructor, so col2RowDimensions stays index-aligned with col2RowTransfers.
 */
package kd.macc.iba.faf.datasync.exec.func;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.FlatMapFunction;
import kd.bos.algox.RowX;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.iba.faf.datasync.exec.data.DataSyncTransfer;
import kd.macc.iba.faf.datasync.util.FAFDataSyncUtil;

/**
 * 按取数转换把源行转换为明细行，列转行的度量（7）展开为多行：
 * 列转行映射的每个映射值一行，度量取映射到该值的各源字段之和，列转行维度（取数方案中有该维度时）取该映射值。
 * 没有列转行度量时每个源行一行。
 */
public class SyncFlatMapFunction extends FlatMapFunction {

    private static final long serialVersionUID = -4436409575390662357L;

    private final RowMeta rowMeta;

    private final SyncMapFunction mapFunction;

    private final List<DataSyncTransfer> col2RowTransfers = new ArrayList<>();

    /**
     * 列转行度量对应的维度编号；取数方案中没有该维度时为 null
     */
    private final List<String> col2RowDimensions = new ArrayList<>();

    public SyncFlatMapFunction(RowMeta rowMeta, List<DataSyncTransfer> transfers, Set<String> dimensionNumberSet) {
        this.rowMeta = rowMeta;
        this.mapFunction = new SyncMapFunction(rowMeta, transfers);
        for (DataSyncTransfer transfer : transfers) {
            if ("7".equals(transfer.getTransferType()) && transfer.getCol2RowDTO() != null) {
                col2RowTransfers.add(transfer);
                // This runs one query per column-to-row transfer. A missing dimension record, or a
                // number absent from dimensionNumberSet, adds null so that both lists keep the
                // same positions.
                DynamicObject dimension = QueryServiceHelper.queryOne("iba_dimension", "number",
                        new QFilter("id", "=", transfer.getCol2RowDTO().getDimension()).toArray());
                String number = dimension == null ? null : dimension.getString("number");
                col2RowDimensions.add(number != null && dimensionNumberSet.contains(number) ? number : null);
            }
        }
    }

    @Override
    public void flatMap(RowX rowX, Collector collector) {
        RowX base = mapFunction.map(rowX);
        if (col2RowTransfers.isEmpty()) {
            collector.collect(base);
            return;
        }
        // The LinkedHashSet merges keys shared by several transfers into one row and keeps
        // first-seen order. For example, keys {A,B} and {B,C} give rows A, B, C.
        Set<Object> mappingValues = new LinkedHashSet<>();
        for (DataSyncTransfer transfer : col2RowTransfers) {
            mappingValues.addAll(transfer.getCol2RowDTO().getCol2RowMap().keySet());
        }
        RowMeta resultRowMeta = getResultRowMeta();
        boolean first = true;
        for (Object mappingValue : mappingValues) {
            // The first key reuses the base row and its id. Later keys get a copy with a freshly
            // generated global id, so each emitted row carries its own id.
            RowX row = first ? base : base.copy();
            if (!first) {
                row.set(resultRowMeta.getFieldIndex("id"), DB.genGlobalLongId());
            }
            first = false;
            for (int i = 0; i < col2RowTransfers.size(); i++) {
                DataSyncTransfer transfer = col2RowTransfers.get(i);
                BigDecimal sum = BigDecimal.ZERO;
                Map<Object, List<String>> col2RowMap = transfer.getCol2RowDTO().getCol2RowMap();
                // A transfer without this key contributes zero for it, and source fields missing
                // from the input layout are skipped. Sums read the original source rowX, not the
                // mapped row.
                for (String field : col2RowMap.getOrDefault(mappingValue, new ArrayList<>())) {
                    int index = rowMeta.getFieldIndex(field, false);
                    if (index >= 0) {
                        sum = sum.add(FAFDataSyncUtil.getBigDecimal(rowX.get(index), false));
                    }
                }
                FAFDataSyncUtil.setRowXValue(row, transfer.getFieldName(), sum, resultRowMeta);
                // With no matching scheme dimension, only the measure is set and the dimension
                // column keeps the base row's value.
                if (col2RowDimensions.get(i) != null) {
                    FAFDataSyncUtil.setRowXValue(row, col2RowDimensions.get(i), mappingValue, resultRowMeta);
                }
            }
            collector.collect(row);
        }
    }

    @Override
    public RowMeta getResultRowMeta() {
        return mapFunction.getResultRowMeta();
    }
}
