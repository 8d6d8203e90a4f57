/*
 * Prepares one recalculation session for the calculated measures of one period. When the model
 * defines no calculated measures, exec returns null without creating a session. Otherwise it
 * defines the plan through AlgoXRecalculateExec and hands back the uncommitted session.
 */
package kd.macc.iba.faf.datasync.exec;

import kd.bos.algox.AlgoX;
import kd.bos.algox.JobSession;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.macc.iba.faf.datasync.exec.data.DataExecRecalculate;
import kd.macc.iba.faf.datasync.exec.data.DataRecalculateParam;
import kd.macc.iba.faf.datasync.exec.data.DataSyncModel;

public class AlgoXRecalculateExecutor {
	private final DataExecRecalculate dataExecRecalculate;

	public AlgoXRecalculateExecutor(DynamicObject model, DataRecalculateParam param) {
		this.dataExecRecalculate = new DataExecRecalculate(model, param);
	}

	public JobSession exec() {
		DataSyncModel model = this.dataExecRecalculate.getModel();
		if (CollectionUtils.isEmpty(model.getCalcMeasureList())) {
			return null;
		}
		AlgoXRecalculateExec exec = new AlgoXRecalculateExec(dataExecRecalculate);
		JobSession jobSession = generatorSession();
		exec.exec(jobSession);
		return jobSession;
	}

	private JobSession generatorSession() {
		// The period record is read from cache by the id in the parameters, loading only its name,
		// and that name fills the %s of the localised title.
		DynamicObject periodDy = BusinessDataServiceHelper
				.loadSingleFromCache(this.dataExecRecalculate.getParam().getPeriodId(), "bd_period", "name");
		String sessionTitle = String.format(
				ResManager.loadKDString("财务分析基础服务-计算型度量重算-%s", "AlgoXRecalculateExecutor_0", "macc-faf-business"),
				periodDy.getString("name"));
		return AlgoX.createSession(sessionTitle, "iba_AlgoXRecalculateExecutor");
	}

}
