/*
 * Turns each group of source rows into output rows, one per input, filled the same way as the
 * single-row map: typed defaults, a new id, sourcebillid, mapped and flex fields, defaults,
 * conditions and then the transformers. Within a group, direct mappings listed in the POJO's level
 * measure sets are written only once. Sources in the set under key 1 are written only on the first
 * row of the group. Sources in the set under key 2 are written only on the first row for each
 * entry id. Skipped fields keep their template defaults, so those values are not repeated across
 * the group's rows.
 */
package kd.macc.iba.faf.datasync.func;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataType;
import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.RowX;
import kd.bos.util.CollectionUtils;
import kd.bos.util.StringUtils;
import kd.macc.iba.faf.datasync.FAFDataSyncPOJO;
import kd.macc.iba.faf.datasync.transformer.AlgoXRelationShipWritePosTransformer;
import kd.macc.iba.faf.datasync.transformer.DateConversionTransFormer;
import kd.macc.iba.faf.datasync.util.FAFDataSyncUtil;
import kd.macc.iba.faf.helper.EntityMetaHelper;
import kd.macc.iba.faf.util.CalculateCondition;
import kd.macc.iba.faf.util.ConditionExecutor;

public class FAFSimpleReduceGroupFunction extends FAFAbstractReduceFunction {

	private static final long serialVersionUID = -4543539048464166208L;

	private RowMeta rowMeta;

	private RowMeta newRowMeta;

	private FAFDataSyncPOJO paDataSyncPOJO;

	private Object[] rowXValue;

	private Map<String, String> directInputMap;

	private List<String> assistList;

	/**
	 * Key 1 holds source fields written once per group and key 2 holds source fields written once
	 * per entry id; it is read from the POJO in the constructor.
	 */
	private Map<Integer, Set<String>> levelMeasureMap;

	/**
	 * Name of the source column whose long value groups rows by entry inside a group.
	 */
	private String entryEntityNumber;

	private boolean throwException = false;

	public FAFSimpleReduceGroupFunction(RowMeta rowMeta, RowMeta newRowMeta, FAFDataSyncPOJO paDataSyncPOJO,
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
			int fieldIndex = rowMeta.getFieldIndex(sourceField, false);
			if ((fieldIndex == -1) || (entry.getKey().equals(paDataSyncPOJO.getDateConversionFiled()))) {
				if (CollectionUtils.isNotEmpty(flexFields)) {
					List<String> assistPrefixs = EntityMetaHelper.matchFlexProperty(paDataSyncPOJO.getDataSourceNumber());
					for (String assistPrefix : assistPrefixs) {
						if (sourceField.startsWith(assistPrefix) && rowMeta.getFieldIndex(entry.getKey(), false) != -1) {
							this.assistList.add(entry.getKey());
						}
					}
				}
			} else {
				this.directInputMap.put(entry.getKey(), entry.getValue());
			}
		}
		// Must run before reduce, which reads the transformer back from the same POJO.
		paDataSyncPOJO.buildTransformer(this.newRowMeta);
		this.levelMeasureMap = paDataSyncPOJO.getLevelMeasureMap();
		this.entryEntityNumber = paDataSyncPOJO.getEntryNumber();
	}

	public FAFSimpleReduceGroupFunction(RowMeta rowMeta, RowMeta newRowMeta, FAFDataSyncPOJO paDataSyncPOJO,
			Set<String> flexFields, boolean throwException) {
		this(rowMeta, newRowMeta, paDataSyncPOJO, flexFields);
		this.throwException = throwException;
	}
	@Override
	public void reduce(Iterable<RowX> iterable, Collector collector) {
		// Entry ids already emitted in this group; it is new for every reduce call, so the limits
		// never cross groups.
		Set<Long> isAssignEntryId = new HashSet<>(10);
		// Position of the current row within the group; zero marks the first row.
		int i = 0;
		for (RowX rowX : iterable) {
			RowX result = new RowX(newRowMeta.getFieldCount());
			result.setValues((Object[]) rowXValue.clone());
			// Stays 0 when no entry column is configured or present, so every row then shares one
			// entry id.
			Long entryId = 0L;
			// getId() supplies the id for each emitted row.
			FAFDataSyncUtil.setRowXValue(result, "id", getId(), newRowMeta, this.throwException);
			FAFDataSyncUtil.setRowXValue(result, "sourcebillid", rowX.get(rowMeta.getFieldIndex("id")),
					this.newRowMeta, this.throwException);
			if (StringUtils.isNotEmpty(this.entryEntityNumber) && rowMeta.getFieldIndex(entryEntityNumber, false) != -1) {
				entryId = rowX.getLong(rowMeta.getFieldIndex(entryEntityNumber));
			}
			for (Map.Entry<String, String> entry : directInputMap.entrySet()) {
				// For example, with entry ids 5, 5, 7 the first row gets every field. The second
				// row skips sources under key 1 and, since 5 is already recorded, those under key
				// 2. The third row skips key 1 sources but gets key 2 sources because 7 is new.
				if (i > 0 && (levelMeasureMap.get(1) != null)
						&& (levelMeasureMap.get(1).contains(entry.getValue()))) {
					continue;
				} else if (i > 0 && (levelMeasureMap.get(2) != null)
						&& (levelMeasureMap.get(2).contains(entry.getValue()))
						&& isAssignEntryId.contains(entryId)) {
					continue;
				}
				FAFDataSyncUtil.setRowXValue(result, entry.getKey(), rowX.get(this.rowMeta.getFieldIndex(entry.getValue())),
						this.newRowMeta, this.throwException);
			}

			for (String field : this.assistList) {
				FAFDataSyncUtil.setRowXValue(result, field, rowX.get(this.rowMeta.getFieldIndex(field)),
						this.newRowMeta, this.throwException);
			}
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
			if (dateTransFormer != null) {
				dateTransFormer.convert(result, this.newRowMeta,rowX,rowMeta);
			}
			if (transformer != null) {
				transformer.convert(result, this.newRowMeta);
			}
			i++;
			// The id is recorded only after the row is built, so the first row for an entry id
			// still receives its key 2 fields.
			isAssignEntryId.add(entryId);
			collector.collect(result);
		}
	}

	public RowMeta getResultRowMeta() {

		return this.newRowMeta;
	}
}
