/*
 * Splits each row into one row per mapping value of the column-to-row transfers, which are the
 * transfers of type "7" that carry a Col2RowDTO. The constructor keeps those transfers and, for
 * each one, the dimension column it may fill. flatMap copies the input row once per distinct
 * mapping value across all kept transfers. In each copy it sums the "_"-prefixed source columns
 * mapped to that value into the transfer's field and writes the value into the dimension column.
 * The first copy keeps the input id, and every later copy gets a new global id.
 */
package kd.macc.iba.faf.datasync.func;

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
 * 列转行：列转行度量（转换 7）的源字段已按 "_" + 字段 带到行中；
 * 每个映射值一行（首行沿用原 id，其余新 id），度量取映射到该值的各源字段之和，
 * 列转行维度（取数方案中有该维度时）取该映射值。没有列转行度量时原样输出。
 */
public class Col2RowFunction extends FlatMapFunction {

    private static final long serialVersionUID = -6017493466436813025L;

    private final RowMeta rowMeta;

    private final boolean throwException;

    private final List<DataSyncTransfer> col2RowTransfers = new ArrayList<>();

    /**
     * Parallel to col2RowTransfers by index. An entry is null when the dimension record is
     * missing, its number is not in dimensionNumberSet, or the number is not a column of rowMeta;
     * in those cases only the measure is written.
     */
    private final List<String> col2RowDimensions = new ArrayList<>();

    public Col2RowFunction(RowMeta rowMeta, List<DataSyncTransfer> transfers, boolean throwException, Set<String> dimensionNumberSet) {
        this.rowMeta = rowMeta;
        this.throwException = throwException;
        for (DataSyncTransfer transfer : transfers) {
            if ("7".equals(transfer.getTransferType()) && transfer.getCol2RowDTO() != null) {
                col2RowTransfers.add(transfer);
                // One dimension lookup runs per kept transfer, and only at construction, so
                // flatMap does no queries.
                DynamicObject dimension = QueryServiceHelper.queryOne("iba_dimension", "number",
                        new QFilter("id", "=", transfer.getCol2RowDTO().getDimension()).toArray());
                String number = dimension == null ? null : dimension.getString("number");
                col2RowDimensions.add(number != null && dimensionNumberSet.contains(number)
                        && rowMeta.getFieldIndex(number, false) >= 0 ? number : null);
            }
        }
    }

    @Override
    public void flatMap(RowX rowX, Collector collector) {
        if (col2RowTransfers.isEmpty()) {
            collector.collect(rowX);
            return;
        }
        // The union of all transfers' keys in first-seen order, so a value shared by several
        // transfers yields one row. For example, transfer A with keys {X, Y} and transfer B with
        // keys {Y, Z} give three rows: X, Y and Z.
        Set<Object> mappingValues = new LinkedHashSet<>();
        for (DataSyncTransfer transfer : col2RowTransfers) {
            mappingValues.addAll(transfer.getCol2RowDTO().getCol2RowMap().keySet());
        }
        boolean first = true;
        for (Object mappingValue : mappingValues) {
            RowX row = rowX.copy();
            // The first copy keeps the input id so the original row continues. Later copies need
            // fresh ids, or they would repeat that id.
            if (!first) {
                row.set(rowMeta.getFieldIndex("id"), DB.genGlobalLongId());
            }
            first = false;
            for (int i = 0; i < col2RowTransfers.size(); i++) {
                DataSyncTransfer transfer = col2RowTransfers.get(i);
                Map<Object, List<String>> col2RowMap = transfer.getCol2RowDTO().getCol2RowMap();
                BigDecimal sum = BigDecimal.ZERO;
                // A transfer with no fields for this mapping value still writes zero; the value is
                // not left as it was. In the example above, B's measure on row X is 0.
                for (String field : col2RowMap.getOrDefault(mappingValue, new ArrayList<>())) {
                    int index = rowMeta.getFieldIndex("_" + field, false);
                    if (index >= 0) {
                        // Values are read from the unmodified input row. A mapped source field
                        // missing from the row meta adds nothing.
                        sum = sum.add(FAFDataSyncUtil.getBigDecimal(rowX.get(index), throwException));
                    }
                }
                FAFDataSyncUtil.setRowXValue(row, transfer.getFieldName(), sum, rowMeta, throwException);
                if (col2RowDimensions.get(i) != null) {
                    FAFDataSyncUtil.setRowXValue(row, col2RowDimensions.get(i), mappingValue, rowMeta, throwException);
                }
            }
            collector.collect(row);
        }
    }

    @Override
    public RowMeta getResultRowMeta() {
        return rowMeta;
    }
}
