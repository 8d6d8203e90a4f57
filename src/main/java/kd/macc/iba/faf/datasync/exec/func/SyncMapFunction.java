/*
 * Maps one source row to a detail row whose layout is an id column followed by each distinct
 * transfer target field, in transfer order. The constructor builds that layout and prepares
 * per-target state: conditions for type 4, and an id-to-attribute lookup for type 6 loaded by
 * querying the referenced entity. map fills a freshly generated id, then evaluates each transfer
 * against the source row. Source fields are read by name through the input layout.
 */
package kd.macc.iba.faf.datasync.exec.func;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.algox.MapFunction;
import kd.bos.algox.RowX;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.iba.faf.datasync.exec.data.DataSyncMapping;
import kd.macc.iba.faf.datasync.exec.data.DataSyncTransfer;
import kd.macc.iba.faf.datasync.util.FAFDataSyncUtil;
import kd.macc.iba.faf.util.CalculateCondition;
import kd.macc.iba.faf.util.ConditionExecutor;

/**
 * 按取数转换把源行转换为明细行：新 id，再依次为每个转换的目标字段（维度、度量）取值。
 * 列转行（7）的度量在此不取值，由 SyncFlatMapFunction 展开。
 */
public class SyncMapFunction extends MapFunction {

    private static final long serialVersionUID = -1419716632592548113L;

    private final RowMeta rowMeta;

    private final List<DataSyncTransfer> transfers;

    private final RowMeta resultRowMeta;

    /**
     * 条件转换（4）按目标字段
     */
    private final Map<String, CalculateCondition> conditions = new HashMap<>();

    /**
     * 引用字段属性转换（6）按目标字段：引用的 id 到属性值
     */
    private final Map<String, Map<Object, Object>> refValues = new HashMap<>();

    public SyncMapFunction(RowMeta rowMeta, List<DataSyncTransfer> transfers) {
        this.rowMeta = rowMeta;
        this.transfers = transfers;
        Set<String> names = new LinkedHashSet<>();
        List<Field> fields = new ArrayList<>(transfers.size() + 1);
        names.add("id");
        fields.add(new Field("id", DataType.LongType));
        for (DataSyncTransfer transfer : transfers) {
            // A target named by several transfers gets a single column, and its type comes from
            // the first such transfer, defaulting to string. map writes every transfer in order,
            // so the last one's value is what remains.
            if (names.add(transfer.getFieldName())) {
                fields.add(new Field(transfer.getFieldName(), transfer.getDataType() == null ? DataType.StringType : transfer.getDataType()));
            }
            if ("4".equals(transfer.getTransferType())) {
                conditions.put(transfer.getFieldName(), new CalculateCondition(transfer.getDataSourceEntityNumber(), transfer.getCondition()));
            } else if ("6".equals(transfer.getTransferType())) {
                refValues.put(transfer.getFieldName(), loadRefValues(transfer));
            }
        }
        this.resultRowMeta = new RowMeta(fields.toArray(new Field[0]));
    }

    private static Map<Object, Object> loadRefValues(DataSyncTransfer transfer) {
        Map<Object, Object> values = new HashMap<>();
        // Without a referenced entity or attribute field, the map is empty and every type 6 value
        // resolves to null.
        if (transfer.getSourceRefFieldEntityname() == null || transfer.getSourceRefField() == null) {
            return values;
        }
        for (DynamicObject row : QueryServiceHelper.query(transfer.getSourceRefFieldEntityname(),
                "id," + transfer.getSourceRefField() + " as refvalue", null)) {
            // Keys are stored as strings, and value also looks them up with String.valueOf. Ids
            // therefore match whether they arrive as numbers or strings.
            values.put(String.valueOf(row.get("id")), row.get("refvalue"));
        }
        return values;
    }

    @Override
    public RowX map(RowX rowX) {
        RowX result = new RowX(resultRowMeta.getFieldCount());
        FAFDataSyncUtil.setRowXValue(result, "id", DB.genGlobalLongId(), resultRowMeta);
        for (DataSyncTransfer transfer : transfers) {
            FAFDataSyncUtil.setRowXValue(result, transfer.getFieldName(), value(transfer, rowX), resultRowMeta);
        }
        return result;
    }

    private Object value(DataSyncTransfer transfer, RowX rowX) {
        // A null transfer type is treated as type 1, which falls to the default branch and copies
        // the single source field.
        String type = transfer.getTransferType() == null ? "1" : transfer.getTransferType();
        switch (type) {
            case "2": {
                List<Object> values = new ArrayList<>(transfer.getSourceFields().size());
                for (String field : transfer.getSourceFields()) {
                    values.add(read(rowX, field));
                }
                // Type 2 builds a key from all source field values in their configured order and
                // looks it up in the mapping. No match gives null.
                return transfer.getS_sourceToTarget().get(DataSyncMapping.toKey(values));
            }
            case "3":
                return transfer.getValue();
            case "4":
                return ConditionExecutor.exeMeasureCondition(rowX, conditions.get(transfer.getFieldName()), rowMeta);
            case "6": {
                Object ref = read(rowX, transfer.getSourceFieldName());
                // A null reference stays null, and an id not present in the loaded lookup also
                // gives null.
                return ref == null ? null : refValues.get(transfer.getFieldName()).get(String.valueOf(ref));
            }
            case "5":
            case "7":
                // Types 5 and 7 leave the target null here; SyncFlatMapFunction fills type 7
                // measures afterwards.
                return null;
            default:
                return read(rowX, transfer.getSourceFieldName());
        }
    }

    private Object read(RowX rowX, String field) {
        // A null or unknown field name reads as null instead of failing.
        int index = field == null ? -1 : rowMeta.getFieldIndex(field, false);
        return index < 0 ? null : rowX.get(index);
    }

    @Override
    public RowMeta getResultRowMeta() {
        return resultRowMeta;
    }
}
