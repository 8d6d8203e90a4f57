/*
 * Reduce-group function that unpivots every source row into one output row per value link: a
 * constant zero id, the row's dimension values, then the link's index key, value type and value
 * column. The constructor resolves every column position against the source row metadata once, and
 * builds the output metadata, so reduce only does indexed reads. Output dimension types come from
 * each Dimension's declared type, not from the source columns. A date-typed dimension whose source
 * value is not a Date is converted from a Long epoch value.
 */
package kd.macc.iba.faf.bservice.index.exec;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import kd.bos.algo.Collector;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.ReduceGroupFunctionWithCollector;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.macc.iba.faf.bservice.index.IndexValueLink;
import kd.macc.iba.faf.bservice.system.Dimension;
import kd.macc.iba.faf.designer.enums.FieldLang;

public class IndexModelAlgoFlatMapFunction extends ReduceGroupFunctionWithCollector {

	private static final long serialVersionUID = 6182523653842900037L;
	private final RowMeta resultRowMeta;
	private final List<Integer> dimensionIndexs;
	private final List<IndexValueLink> valueLinks;
	public IndexModelAlgoFlatMapFunction(RowMeta sourceRowMeta,
										 List<Dimension> dimensions, List<IndexValueLink> valueLinks) {
		 
		this.valueLinks = valueLinks;
		for (final IndexValueLink valueLink : valueLinks) {
			// This changes the shared IndexValueLink objects: each one caches the column index for
			// this source schema, so building another function with the same links overwrites the
			// cached index.
			valueLink.setColumnIndex(sourceRowMeta.getFieldIndex(valueLink.getColumnKey(), true));
		}
		final List<Field> fields = new ArrayList<>(dimensions.size() + 3);
		fields.add(new Field("id", DataType.LongType));
		this.dimensionIndexs = new ArrayList<Integer>(dimensions.size());
		for (final Dimension dimension : dimensions) {
			DataType dataType = dimension.getDataType();

			fields.add(new Field(dimension.getNumber(), dataType));
			this.dimensionIndexs.add(sourceRowMeta.getFieldIndex(dimension.getNumber(), true));
		}
		fields.add(new Field(FieldLang.index_pk.name(), DataType.LongType));
		fields.add(new Field(FieldLang.index_valuetype.name(), DataType.StringType));
		fields.add(new Field(FieldLang.index_value.name(), DataType.BigDecimalType));
		this.resultRowMeta = new RowMeta(fields.toArray(new Field[] {}));
	}

	public void reduce(Iterator<Row> iter, Collector collector) {
		while (iter.hasNext()) {
			Row row = iter.next();
			for (final IndexValueLink valueLink : this.valueLinks) {
				// Layout for two dimensions: [0L, dim1, dim2, index_pk, index_valuetype,
				// index_value], so pos ends at 5, which is fieldCount minus one; every link yields
				// its own row with the same dimension values.
				Object[] objs = new Object[this.getResultRowMeta().getFieldCount()];
				int pos = 0;
				objs[pos] = 0L;
				for (Integer dimensionIndex : this.dimensionIndexs) {
					pos++;
					int index = pos;
					Object val = row.get(dimensionIndex);
					// The check uses the output type, which comes from Dimension.getDataType, so a
					// source column typed differently still ends up as a Date here.
					if (DataType.DateType.equals(this.getResultRowMeta().getDataType(index))
							&& !(val instanceof Date)) {
						objs[index] = toDate(val);
					} else {
						objs[index] = val;
					}
				}
				pos++;
				objs[pos] = valueLink.getIndexPk();
				pos++;
				objs[pos] = valueLink.getValueType();
				pos++;
				// Reads the value column index cached in the constructor; a row with N links
				// produces N output rows.
				objs[pos] = row.get(valueLink.getColumnIndex());
				collector.collect(objs);
			}
		}

	}

	/**
	 * Only Long values become Dates, read as epoch milliseconds; any other non-Date value, null
	 * included, becomes null.
	 */
	private Object toDate(Object val) {
		if (val instanceof Long) {
			return new Date((Long) val);
		}
		return null;
	}

	public RowMeta getResultRowMeta() {
		return resultRowMeta;
	}
}
