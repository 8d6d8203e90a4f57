/*
 * Maps each source row to a new output row: it starts from a row of typed defaults, gives it a
 * fresh global id and the source id as sourcebillid, then fills it in a fixed order. The fill
 * order is mapped source fields, flex-prefixed fields, fixed defaults, computed conditions, and
 * finally the date and relationship transformers. The constructor sorts the POJO's field mappings
 * once into direct copies and flex copies, so each map call only looks up indexes and copies
 * values.
 */
package kd.macc.iba.faf.datasync.func;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataType;
import kd.bos.algo.RowMeta;
import kd.bos.algox.MapFunction;
import kd.bos.algox.RowX;
import kd.bos.db.DB;
import kd.bos.util.CollectionUtils;
import kd.macc.iba.faf.datasync.FAFDataSyncPOJO;
import kd.macc.iba.faf.datasync.transformer.AlgoXRelationShipWritePosTransformer;
import kd.macc.iba.faf.datasync.transformer.DateConversionTransFormer;
import kd.macc.iba.faf.datasync.util.FAFDataSyncUtil;
import kd.macc.iba.faf.helper.EntityMetaHelper;
import kd.macc.iba.faf.util.CalculateCondition;
import kd.macc.iba.faf.util.ConditionExecutor;

public class FAFSimpleDataSyncFunction extends MapFunction {

	private static final long serialVersionUID = -4543539048464166208L;

	private RowMeta rowMeta;

	private RowMeta newRowMeta;

	private FAFDataSyncPOJO paDataSyncPOJO;

	/**
	 * Template for every output row: string columns start as " ", long columns as 0 and BigDecimal
	 * columns as zero, while other types stay null.
	 */
	private Object[] rowXValue;

	/**
	 * Target field name to source field name, kept only where the source name exists in rowMeta
	 * and the target is not the date conversion field.
	 */
	private Map<String, String> directInputMap;

	/**
	 * Target names copied from the source column of the same name, used when the mapped source
	 * name is missing from rowMeta but starts with a flex prefix.
	 */
	private List<String> assistList;

	/**
	 * Passed to every setRowXValue call, so both constructors give identical mapping and differ
	 * only in that flag.
	 */
	private boolean throwException = false;

	public FAFSimpleDataSyncFunction(RowMeta rowMeta, RowMeta newRowMeta, FAFDataSyncPOJO paDataSyncPOJO,
			Set<String> flexFields, boolean throwException) {
		this(rowMeta, newRowMeta, paDataSyncPOJO, flexFields);
		this.throwException = throwException;
	}

	public FAFSimpleDataSyncFunction(RowMeta rowMeta, RowMeta newRowMeta, FAFDataSyncPOJO paDataSyncPOJO,
			Set<String> flexFields) {
		this.rowMeta = rowMeta;
		this.newRowMeta = newRowMeta;
		this.paDataSyncPOJO = paDataSyncPOJO;
		this.rowXValue = new Object[newRowMeta.getFieldCount()];
		for (int i = 0; i < newRowMeta.getFields().length; i++) {
			if (DataType.StringType.equals(newRowMeta.getField(i).getDataType())) {
				this.rowXValue[i] = " ";
			} else if (DataType.LongType.equals(newRowMeta.getField(i).getDataType())) {
				this.rowXValue[i] = 0L;
			} else if (DataType.BigDecimalType.equals(newRowMeta.getField(i).getDataType())) {
				this.rowXValue[i] = BigDecimal.ZERO;
			}
		}

		int size = paDataSyncPOJO.getFieldMappings().size();
		this.assistList = new ArrayList<>(10);
		this.directInputMap = new HashMap<>(size);
		for (Map.Entry<String, String> entry : paDataSyncPOJO.getFieldMappings().entrySet()) {
			String sourceField = entry.getValue();
			if (sourceField == null) {
				continue;
			}
			// A lenient index of -1 means the mapped source column is absent from this row layout.
			int fieldIndex = rowMeta.getFieldIndex(sourceField, false);
			// The date conversion field is kept out of the direct copies even when its source
			// exists, so it is only written later by the date transformer.
			if ((fieldIndex == -1) || (entry.getKey().equals(paDataSyncPOJO.getDateConversionFiled()))) {
				if (CollectionUtils.isNotEmpty(flexFields)) {
					List<String> assistPrefixs = EntityMetaHelper.matchFlexProperty(paDataSyncPOJO.getDataSourceNumber());
					for (String assistPrefix : assistPrefixs) {
						// For example, a mapping whose target is "x" and whose source begins with
						// a matched prefix is kept only when rowMeta also has a column named "x",
						// because map reads the value by the target name.
						if (sourceField.startsWith(assistPrefix) && rowMeta.getFieldIndex(entry.getKey(), false) != -1) {
							this.assistList.add(entry.getKey());
						}
					}
				}
			} else {
				this.directInputMap.put(entry.getKey(), entry.getValue());
			}
		}
		// Builds the transformer on the shared POJO against the output layout; map reads it back
		// through getTransformer, so this must happen before any row is mapped.
		paDataSyncPOJO.buildTransformer(newRowMeta);
	}

	@Override
	public RowX map(RowX rowX) {
		RowX result = new RowX(newRowMeta.getFieldCount());
		// Cloning gives each result its own array, so writes to one row never reach the template
		// or other rows.
		result.setValues((Object[]) rowXValue.clone());
		FAFDataSyncUtil.setRowXValue(result, "id", DB.genGlobalLongId(), this.newRowMeta, this.throwException);
		FAFDataSyncUtil.setRowXValue(result, "sourcebillid", rowX.get(rowMeta.getFieldIndex("id")),
				this.newRowMeta, this.throwException);

		for (Map.Entry<String, String> entry : directInputMap.entrySet()) {
			FAFDataSyncUtil.setRowXValue(result, entry.getKey(), rowX.get(this.rowMeta.getFieldIndex(entry.getValue())),
					this.newRowMeta, this.throwException);
		}

		for (String field : this.assistList) {
			FAFDataSyncUtil.setRowXValue(result, field, rowX.get(this.rowMeta.getFieldIndex(field)),
					this.newRowMeta, this.throwException);
		}
		// Defaults and then condition results are written after the copied source values, so they
		// take precedence for the same target field.
		for (Map.Entry<String, Object> defaultEntry : this.paDataSyncPOJO.getDefaultValueMap().entrySet()) {
			FAFDataSyncUtil.setRowXValue(result, defaultEntry.getKey(), defaultEntry.getValue(),
					this.newRowMeta, this.throwException);
		}

		for (Map.Entry<String, String> conditionEntry : this.paDataSyncPOJO.getConditionMap().entrySet()) {
			CalculateCondition condition = new CalculateCondition(this.paDataSyncPOJO.getDataSourceNumber(),
					conditionEntry.getValue());
			FAFDataSyncUtil.setRowXValue(result, conditionEntry.getKey(),
					ConditionExecutor.exeMeasureCondition(rowX, condition, rowMeta), this.newRowMeta, this.throwException);
		}

		AlgoXRelationShipWritePosTransformer transformer = this.paDataSyncPOJO.getTransformer();
		DateConversionTransFormer dateTransFormer = this.paDataSyncPOJO.getDateTransFormer();
		// The date transformer receives the source row and layout as well, and it runs before the
		// relationship transformer sees the finished row.
		if (dateTransFormer != null) {
			dateTransFormer.convert(result, this.newRowMeta,rowX,rowMeta);
		}
		if (transformer != null) {
			transformer.convert(result, this.newRowMeta);
		}
		return result;
	}

	public RowMeta getResultRowMeta() {

		return this.newRowMeta;
	}
}
