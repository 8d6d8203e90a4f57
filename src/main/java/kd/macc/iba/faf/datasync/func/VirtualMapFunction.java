/*
 * Passes rows through in their original layout and only runs the POJO's relationship transformer
 * on each one, changing the incoming row in place. The transformer is built against that same
 * layout in the constructor before any row is mapped.
 */
package kd.macc.iba.faf.datasync.func;

import kd.bos.algo.RowMeta;
import kd.bos.algox.MapFunction;
import kd.bos.algox.RowX;
import kd.macc.iba.faf.datasync.FAFDataSyncPOJO;
import kd.macc.iba.faf.datasync.transformer.AlgoXRelationShipWritePosTransformer;

public class VirtualMapFunction extends MapFunction {

	private FAFDataSyncPOJO paDataSyncPOJO;

	private final RowMeta rowMeta;

	public VirtualMapFunction(RowMeta rowMeta, FAFDataSyncPOJO paDataSyncPOJO) {
		this.rowMeta = rowMeta;
		this.paDataSyncPOJO = paDataSyncPOJO;
		paDataSyncPOJO.buildTransformer(rowMeta);
	}

	@Override
	public RowX map(RowX rowX) {
		AlgoXRelationShipWritePosTransformer transformer = this.paDataSyncPOJO.getTransformer();
		if (transformer != null) {
			transformer.convert(rowX, this.rowMeta);
		}
		return rowX;
	}
	@Override
	public RowMeta getResultRowMeta() {

		return this.rowMeta;
	}
}
