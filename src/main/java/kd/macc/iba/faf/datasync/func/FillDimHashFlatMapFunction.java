/*
 * Fills a missing dimension hash on rows that carry a dimhash column, computing it from the row's
 * values for the given dimension numbers. A row with a blank hash produces two outputs. The first
 * is a copy with the hash and a collectstatus flag of 99. The second is the original row with only
 * the hash filled. Rows with a hash already set, or layouts without a dimhash column, pass through
 * unchanged.
 */
package kd.macc.iba.faf.datasync.func;

import java.util.List;

import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.FlatMapFunction;
import kd.bos.algox.RowX;
import kd.bos.util.StringUtils;
import kd.macc.iba.faf.util.AnalysisModelHashUtil;

/**
 * 根据数据集模型的维度编码列表计算维度哈希值
 *
 */
public class FillDimHashFlatMapFunction extends FlatMapFunction {

	/**
	 * Written to collectstatus on the extra copy so later steps can tell it from the original row.
	 */
	public static final long FLAG_DIM_HASH_CHANGED = 99L;

	private final RowMeta rowMeta;
	private final List<String> modelHashDimensionNumberList;
	private final int dimHashIndex;
	private final int collectStatusIndex;

	public FillDimHashFlatMapFunction(RowMeta rowMeta, List<String> modelHashDimensionNumberList) {
		super();
		this.rowMeta = rowMeta;
		this.modelHashDimensionNumberList = modelHashDimensionNumberList;

		// The lenient lookup returns -1 when the layout has no dimhash column, which flatMap uses
		// to skip hashing.
		dimHashIndex = rowMeta.getFieldIndex("dimhash", false);
		collectStatusIndex = rowMeta.getFieldIndex("collectstatus", false);

	}

	@Override
	public void flatMap(RowX rowX, Collector collector) {
		if (dimHashIndex >= 0) {
			String dimHash = rowX.getString(dimHashIndex);
			if (StringUtils.isBlank(dimHash)) {
				// 生成新对象
				RowX copyRowX = rowX.copy();
				// 如果为空或者""则计算并填充
				dimHash = AnalysisModelHashUtil.calculateDimHash(rowMeta, rowX,
						modelHashDimensionNumberList);
				copyRowX.set(dimHashIndex, dimHash);
				copyRowX.set(collectStatusIndex, FLAG_DIM_HASH_CHANGED);
				collector.collect(copyRowX);

				// 原数据也更新
				rowX.set(dimHashIndex, dimHash);

			}

		}

		// Always emitted, so a row with a blank hash yields the flagged copy first and then the
		// updated original.
		collector.collect(rowX);

	}

	public RowMeta getResultRowMeta() {
		return rowMeta;
	}
}
