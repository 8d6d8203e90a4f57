/*
 * Turns one data sync schema into AlgoX job sessions that are collected for a later commit. The
 * constructor copies the organisations, periods, time type and date range of the extraction
 * request into a shared DataSyncParams, and keeps the request itself under the "DataExtractingDTO"
 * extension key. exec picks a specialised executor by the schema's data source type, or falls back
 * to GenericSchemaExec. It appends the resulting sessions to one list, so several schemas can run
 * through the same instance before getSessions and isCommit are read.
 */
package kd.macc.iba.faf.datasync.exec;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algox.AlgoX;
import kd.bos.algox.DataSetX;
import kd.bos.algox.JobSession;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.macc.iba.faf.datasync.BusinessDynamicObjectFactory;
import kd.macc.iba.faf.datasync.exec.data.DataSyncModel;
import kd.macc.iba.faf.datasync.exec.data.DataSyncParams;
import kd.macc.iba.faf.datasync.exec.impl.BcmSyncSchema;
import kd.macc.iba.faf.datasync.exec.impl.BcmSyncSchemaExec;
import kd.macc.iba.faf.datasync.exec.impl.GenericSchemaExec;
import kd.macc.iba.faf.datasync.exec.impl.GlBalanceSchemaExec;
import kd.macc.iba.faf.datasync.exec.impl.GlBalanceSyncSchema;
import kd.macc.iba.faf.datasync.exec.impl.InvSyncSchema;
import kd.macc.iba.faf.datasync.exec.impl.InvSyncSchemaExec;
import kd.macc.iba.faf.dto.DataExtractingDTO;
import kd.macc.iba.faf.enums.DataSourceTypeEnum;

public class AlgoXExecutor {
	private static final Log logger = LogFactory.getLog(AlgoXExecutor.class);
	private final DataSyncModel syncModel;
	private final DataSyncParams params;
	private final List<JobSession> sessions;
	/**
	 * Becomes true once any schema has contributed at least one session, and is never reset.
	 */
	private boolean commit = false;

	public AlgoXExecutor(DynamicObject model,DataExtractingDTO dto) {
		syncModel = new DataSyncModel(model);
		params = new DataSyncParams();
		params.setOrgIdSet(dto.getOrgIdSet());
		params.setPeriodIdSet(dto.getPeriodIdSet());
		params.setTimeType(dto.getTimeType());
		params.setStartDate(dto.getStartDate());
		params.setEndDate(dto.getEndDate());
		params.getExts().put("DataExtractingDTO", dto);
		params.setPeriodEntityName(syncModel.getPeriodEntitynumber());
		sessions = new ArrayList<>();
	}

	public void exec(DynamicObject schemaDynamic) {
		Exec<JobSession, DataSetX> exec = buildExec(schemaDynamic);
		if (exec != null) {
			// Each step gets a fresh session; a session whose step returned no data set is dropped
			// and never reaches the list.
			while (exec.hasNext()) {
				JobSession jobSession = generatorSession();
				DataSetX dataSetX = exec.exec(jobSession);
				if (dataSetX != null) {
					sessions.add(jobSession);
					commit = true;
				}
			}
		} else {
			// Reached when the data source type has no specialised executor or its conditions
			// fail, e.g. a BCM source with synctype false, or a balance schema that is not valid.
			GenericSchemaExec genericSchemaExec = new GenericSchemaExec(syncModel, params);
			List<JobSession> jobSessions = genericSchemaExec.exec(schemaDynamic);
			if (jobSessions != null && !jobSessions.isEmpty()) {
				sessions.addAll(jobSessions);
				commit = true;
			}
		}
	}
	
	/**
	 * 构建执行器
	 */
	private Exec<JobSession, DataSetX> buildExec(DynamicObject shemaDynamic) {
		// A null result signals the generic path; the caller treats null as "use
		// GenericSchemaExec", not as an error.
		DynamicObject datasource = shemaDynamic.getDynamicObject("datasource");
		String datasourceType = datasource.getString("datasource_type");
		DataSourceTypeEnum dataSourceTypeEnum = DataSourceTypeEnum.getEnum(datasourceType);
		switch (dataSourceTypeEnum) {
		case BCM:
			// BCM sources use the dedicated executor only when synctype is set; otherwise the
			// break leads to the generic path.
			boolean synctype = datasource.getBoolean("synctype");
			if (synctype) {
				return new BcmSyncSchemaExec((BcmSyncSchema) BusinessDynamicObjectFactory
						.createDataSyncSchema(shemaDynamic), params);
			}
			break;
		case INV_PERIODBALANCE:
			return new InvSyncSchemaExec((InvSyncSchema) BusinessDynamicObjectFactory
					.createDataSyncSchema(shemaDynamic), params);
			
		case GLBALANCE:
			// A balance schema gets its dedicated executor only if the factory produced one and
			// validExecute accepts it.
			GlBalanceSyncSchema syncSchema = (GlBalanceSyncSchema) BusinessDynamicObjectFactory
					.createDataSyncSchema(shemaDynamic);
			// 有效的方案
			if (syncSchema != null && syncSchema.validExecute()) {
				return new GlBalanceSchemaExec(syncSchema, params);
			}
			break;
			
		default:
			break;
		}
		return null;
	}


	private JobSession generatorSession() {
		// Every session carries the same fixed name and localised title, so sessions from
		// different schemas share one label.
		return AlgoX.createSession("iba_AlgoXExecutor", ResManager.loadKDString("智能经营分析数据同步",
				"AlgoXExecutor_0", "macc-faf-business"));
	}

	public boolean isCommit() {
		return commit;
	}

	public List<JobSession> getSessions() {
		return sessions;
	}

}
