/*
 * Represents a base index whose org, period and dimensions come from a source model built from its
 * own dynamic object, not from child indexes. The model is created once and cached. isEnable, the
 * org, period and dimension getters, and the condition builder all read through getModel.
 */
package kd.macc.iba.faf.bservice.index;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.LogFactory;
import kd.macc.iba.faf.bservice.BusinessCRCondition;
import kd.macc.iba.faf.bservice.BusinessDynamicFactory;
import kd.macc.iba.faf.bservice.getv.SourceDataTypeEnum;
import kd.macc.iba.faf.bservice.system.Dimension;
import kd.macc.iba.faf.datasync.BusinessDynamicObjectFactory;
import kd.macc.iba.faf.designer.getv.GetValueModelBusinessDynamic;

public class EIndex extends Index {
	private static final long serialVersionUID = 7367936154659874367L;
	public static final String entityName = "iba_fasindex";

	private IndexSourceModel sourceModel;
	private BusinessCRCondition crCondition;

	private EIndex(DynamicObject dynamic) {
		super(dynamic);
	}

	public static EIndex create(Object object) {
		DynamicObject dynamic = BusinessDynamicObjectFactory.loadDynamicObject(object, entityName);

		return new EIndex(dynamic);
	}

	@Override
	public boolean isEnable() {
		// Replaces the base org/period check: the index is enabled exactly when a model exists and
		// exsitTable reports true.
		IndexSourceModel model = getModel();
		if (model == null) {
			return false;
		}

		return model.exsitTable();
	}

	public IndexSourceModel getModel() {
		if (sourceModel == null) {
			try {
                sourceModel = BusinessDynamicFactory.createIndexSourceModelByIndex(this.getDynamic());
			} catch (Exception ex) {
				LogFactory.getLog(EIndex.class)
						.error("faf.exception, base index'model is null." + getNumber(), ex);
				return null;
			}
		}

		return sourceModel;
	}

	@Override
	public Dimension getOrg() {
		// Cached after the first non-null result, bypassing the flags and generatorDimensions used
		// by the base class.
		if (org == null) {
			org = getModel().getOrgField();
		}

		return org;
	}

	@Override
	public Dimension getPeriod() {
		if (period == null) {
			period = getModel().getPeriodField();
		}

		return period;
	}

	@Override
	public List<Dimension> getDimensions() {
		// Not cached here; each call asks the model again.
		return getModel().getDimensions();
	}

	public Map<String, String> getSourceIndex(String prefix) {
		IndexSourceModel model = getModel();
		if (model instanceof GetValueModelBusinessDynamic) {
			SourceDataTypeEnum typeEnum = ((GetValueModelBusinessDynamic) model).getSourceDataTypeEnum();
			// Only these two source types map the stored qingindexnumberv value to the prefix
			// joined to the number, e.g. prefix "x_" and number "N1" give the value "x_N1"; any
			// other model or type gives an empty map.
			if (typeEnum == SourceDataTypeEnum.QING_MODELER || typeEnum == SourceDataTypeEnum.CHAT_BI) {
				return Collections.singletonMap(getDynamic().getString("qingindexnumberv"), prefix + getNumber());
			}
		}

		return Collections.emptyMap();
	}

	public BusinessCRCondition getCRCondition() {
		// Built once from the model's entity number and the stored dimensioncondition_tag, then
		// reused.
		if (crCondition == null) {
			crCondition = new BusinessCRCondition(getModel().getEntitynumber(),
					getDynamic().getString("dimensioncondition_tag"));
		}

		return crCondition;
	}

	public Map<String, Object> parseParams(IndexCalcParam param) {
		return new HashMap<>();
	}

}
