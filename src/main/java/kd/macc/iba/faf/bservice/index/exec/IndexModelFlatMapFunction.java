/*
 * Flat-map function that turns each source row into one output row per value link, laid out as id,
 * dimensions, index key, value type and value. Unlike the reduce variant, dimension output fields
 * are copies of the source fields, so their types match the input and values pass through
 * unconverted. The constructor caches column positions on the links and in dimensionIndexs before
 * any row is mapped.
 */
package kd.macc.iba.faf.bservice.index.exec;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.FlatMapFunction;
import kd.bos.algox.RowX;
import kd.macc.iba.faf.bservice.index.IndexValueLink;
import kd.macc.iba.faf.bservice.system.Dimension;
import kd.macc.iba.faf.designer.enums.FieldLang;

/**
 * 输出数据格式 主键 & 维度 & 指标 & 指标值
 */
public class IndexModelFlatMapFunction extends FlatMapFunction {

	private static final long serialVersionUID = 6182523653842900037L;
	private final RowMeta resultRowMeta;
	private final List<Integer> dimensionIndexs;
	private final List<IndexValueLink> valueLinks;

	public IndexModelFlatMapFunction(final RowMeta sourceRowMeta,
			final List<Dimension> dimensions, final List<IndexValueLink> valueLinks) {
		this.valueLinks = valueLinks;
		for (final IndexValueLink valueLink : valueLinks) {
			// This sets the column index on the shared link objects, so reusing them with another
			// source schema overwrites it.
			valueLink.setColumnIndex(sourceRowMeta.getFieldIndex(valueLink.getColumnKey(), true));
		}
		final List<Field> fields = new ArrayList<>(dimensions.size() + 3);
		fields.add(new Field("id", DataType.LongType));
		this.dimensionIndexs = new ArrayList<Integer>(dimensions.size());
		for (final Dimension dimension : dimensions) {
            // The copied source field keeps the source type, so a date column stays as the source
            // typed it.
            fields.add(sourceRowMeta.getField(dimension.getNumber(), true).copy());
			this.dimensionIndexs.add(sourceRowMeta.getFieldIndex(dimension.getNumber(), true));
		}
		fields.add(new Field(FieldLang.index_pk.name(), DataType.LongType));
		fields.add(new Field(FieldLang.index_valuetype.name(), DataType.StringType));
		fields.add(new Field(FieldLang.index_value.name(), DataType.BigDecimalType));
		this.resultRowMeta = new RowMeta(fields.toArray(new Field[] {}));
	}

	@Override
	public void flatMap(RowX rowX, Collector collector) {
		for (final IndexValueLink valueLink : this.valueLinks) {
			Object[] objs = new Object[this.getResultRowMeta().getFieldCount()];
			int pos = 0;
			// The id is always 0L, and positions follow the same order as the fields added in the
			// constructor.
			objs[pos] = 0L;
			for (Integer dimensionIndex : this.dimensionIndexs) {
				pos++;
				objs[pos] = rowX.get(dimensionIndex);
			}
			pos++;
			objs[pos] = valueLink.getIndexPk();
			pos++;
			objs[pos] = valueLink.getValueType();
			pos++;
			objs[pos] = rowX.get(valueLink.getColumnIndex());
			// One RowX per link, e.g. three links give three rows per input row, differing only in
			// the last three columns.
			collector.collect(new RowX(objs));
		}
	}

	public RowMeta getResultRowMeta() {
		return resultRowMeta;
	}

}
