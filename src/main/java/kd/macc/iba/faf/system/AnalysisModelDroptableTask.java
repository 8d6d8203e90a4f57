/*
 * Runs as a scheduled task that drops the data tables of one analysis model and reports the
 * outcome to the caller. Progress is fed back at 0 and 20 percent, and the final result goes
 * through feedbackCustomdata as a map holding success, msgType, msg and an optional showTime.
 */
package kd.macc.iba.faf.system;

import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.macc.iba.faf.common.FAFUtils;
import kd.macc.iba.faf.designer.model.ModelBusinessDynamic;

/**
 * description: 分析模型删除数据表线程类
 */
public class AnalysisModelDroptableTask extends AbstractTask {
	private static final Log logger = LogFactory.getLog(AnalysisModelDroptableTask.class);

	@Override
	public void execute(RequestContext requestContext, Map<String, Object> params) throws KDException {
		try {
			String desc = ResManager.loadKDString("开始删除数据表", "AnalysisModelDroptableTask_0", "macc-faf-business",
					new Object[0]);
			this.feedbackProgress(0, desc, null);
			// Failures from deleteTable are handled inside dealMainBusi; this catch gets the rest,
			// such as a failed model load or a modelId that is not a Long, and shows its error for
			// 3000.
			dealMainBusi(params);
		} catch (Exception ex) {
			logger.error("[faf]task execute error", ex);
			this.wrapFeedBack(false, "errorNotice", String.format(
					ResManager.loadKDString("删除数据表失败：%s，请联系管理员。", "AnalysisModelDroptableTask_1", "macc-faf-business", new Object[0]),
					ex.getMessage()), 3000);
		}
	}

	private void dealMainBusi(Map<String, Object> params) {
		this.feedbackProgress(20,
				ResManager.loadKDString("正在删除数据表", "AnalysisModelDroptableTask_2", "macc-faf-business", new Object[0]),
				null);

		// The params entry must hold a Long, because this cast throws ClassCastException
		// otherwise.
		Long modelId = (Long) params.get("modelId");
		DynamicObject model = BusinessDataServiceHelper.loadSingle(modelId, "iba_analysismodel");
		ModelBusinessDynamic dynamic = ModelBusinessDynamic.create(model);
		try{
			dynamic.deleteTable();
			wrapFeedBack(true, "successNotice",
					ResManager.loadKDString("删除数据表成功。", "AnalysisModelDroptableTask_4", "macc-faf-business", new Object[0]),
					1000);
		}catch(Exception ex){
			wrapFeedBack(false, "errorNotice", FAFUtils.getExceptionTipMessage(ex),
					1000);
		}
	}

	private void wrapFeedBack(boolean success, String msgType, String msg, Integer showTime) {
		HashMap<String, Object> result = new HashMap<>();
		result.put("success", success);
		result.put("msgType", msgType);
		result.put("msg", msg);
		// A null showTime leaves the key out of the result map.
		if (null != showTime) {
			result.put("showTime", showTime);
		}
		feedbackCustomdata(result);
	}

}
