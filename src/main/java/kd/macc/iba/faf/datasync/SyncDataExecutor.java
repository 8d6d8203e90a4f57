/*
 * Runs data extraction for an analysis model. The constructor loads the model's enabled extraction
 * schemas and a permit count, `valid()` checks the configuration, and `sync()` validates, checks
 * the model lock, optionally registers org-period subtasks with task management, then hands off to
 * a background thread. That thread dispatches one `SyncDataRunnable` per org and period pair, or a
 * single one for date-based extraction. Each runnable takes a semaphore permit, which its callback
 * returns on summary finish or on failure. Once all permits are taken back, the collected failed
 * org ids decide the result message written to the distributed cache under the request id, and
 * whether the task-arrangement node is marked succeeded or failed.
 */
package kd.macc.iba.faf.datasync;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.Semaphore;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.entity.AppInfo;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.param.AppCustomParam;
import kd.bos.exception.ErrorCode;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.service.GenericServiceResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.macc.iba.faf.bservice.lock.ModelDLock;
import kd.macc.iba.faf.bservice.lock.ModelLockType;
import kd.macc.iba.faf.cache.DistributeCache;
import kd.macc.iba.faf.cache.IDataCacheModule;
import kd.macc.iba.faf.datasync.exec.data.DataSyncModel;
import kd.macc.iba.faf.datasync.mservice.TaskArrangeServiceHelper;
import kd.macc.iba.faf.datasync.mservice.TaskInstParams;
import kd.macc.iba.faf.datasync.mservice.TaskInstServiceHelper;
import kd.macc.iba.faf.datasync.util.FAFDataSyncUtil;
import kd.macc.iba.faf.dto.DataExtractingDTO;
import kd.macc.iba.faf.enums.TimeTypeEnum;
import kd.macc.iba.faf.management.enums.TaskResultCodeEnum;
import kd.macc.iba.faf.management.enums.TaskTypeEnum;
import kd.macc.iba.faf.mservice.AppParamServiceHelper;
import kd.macc.iba.faf.olap.KdOlapServerHelper;
import kd.macc.iba.faf.system.DimhashMarkUpgrade;
import kd.macc.iba.faf.system.ModelMarkEnum;
import kd.macc.iba.faf.system.ModelMarks;

import org.jetbrains.annotations.Nullable;

/**
 * 取数执行器
 */
public class SyncDataExecutor implements SyncDataExec {

    private static final Log logger = LogFactory.getLog(SyncDataExecutor.class);
    /**
     * Distributed cache where validation tips and progress or result messages for this run are
     * written, keyed by `requestId`.
     */
    private final DistributeCache cache = DistributeCache.getCache(IDataCacheModule.FAF);
    /**
     * Generated once per executor; identifies this run in cache keys, in task registration and in
     * subtask notifications.
     */
    private final Long requestId;
    private final DataSyncModel model;
    /**
     * Ids of the model's enabled extraction schemas; an empty set makes `valid()` fail with
     * `fail_01`.
     */
    private final Set<Object> schemaList;
    private final DataExtractingDTO dataExtDTO;
    // 由多个取数线程的回调并发写入
    private final List<Long> errorOrgIds = Collections.synchronizedList(new ArrayList<>(10));
    /**
     * Fair semaphore with `maxThreadCount` permits that bounds how many runnables are in flight:
     * each dispatch takes one, and each `sumFinished` or `onFail` callback gives one back.
     */
    private final Semaphore semaphore;
    /**
     * Defaults to 3 and is replaced by the app parameter in `initMaxThreadCount`.
     */
    private int maxThreadCount = 3;
    /**
     * Filled lazily by `getSchemaDynamics` and reused for every runnable of this executor.
     */
    private DynamicObject[] schemaDynamics;

    /**
     * Builds the model wrapper, a fresh global request id, the permit count and the set of enabled
     * schema ids.
     */
    public SyncDataExecutor(Object modelObject, DataExtractingDTO dataExtractingDTO) {
        this.model = BusinessDynamicObjectFactory.createDataSyncModel(modelObject);
        this.dataExtDTO = dataExtractingDTO;
        this.requestId = DB.genGlobalLongId();
        initMaxThreadCount();
        // `initMaxThreadCount` must run before this line, because the semaphore's permit count is
        // read from `maxThreadCount`.
        this.semaphore = new Semaphore(maxThreadCount, true);

        // Only schemas bound to this model with `enable = 1` are collected.
        QFilter qFilter = new QFilter("analysismodel", "=", model.getPkValue()).and("enable", "=", "1");
        this.schemaList = (Set) QueryServiceHelper.query("iba_syncdataschema", "id", qFilter.toArray()).stream()
                .map(dynamicObject -> dynamicObject.getLong("id")).collect(Collectors.toSet());
    }

    /**
     * Reads `syncdatamaxthreadcount` from the iba app's custom parameters. A blank value falls
     * back to 3, and any exception, including `NumberFormatException` from a value like "abc", is
     * logged and also falls back to 3.
     */
    private void initMaxThreadCount() {
        try {
            AppInfo appInfo = AppMetadataCache.getAppInfo("iba");
            AppCustomParam appCustomParam = new AppCustomParam(appInfo.getId(),Stream.of("syncdatamaxthreadcount").collect(Collectors.toSet()));
            Map<String, String> map = SystemParamServiceHelper.loadAppCustomParameterFromCache(appCustomParam);
            String obj = map.get("syncdatamaxthreadcount");
            if (StringUtils.isNotBlank(obj)) {
                this.maxThreadCount = Integer.parseInt(obj);
            } else {
                this.maxThreadCount = 3;
            }
        }catch (Exception ex){
            logger.error("faf.excepiton.getMaxThreadCount",ex);
            this.maxThreadCount=3;
        }

    }

    @Override
    public ErrorCode valid() {
        if (schemaList == null || schemaList.isEmpty()) {
            return new ErrorCode("fail_01", ResManager.loadKDString("请按要求配置取数方案。","SyncDataExecutor_1", "macc-faf-business", new Object[0]));
        }
        // Any exception from `model.valid()` becomes an error code carrying its message instead of
        // propagating.
        try {
            model.valid();
        } catch (Exception ex) {  //分析模型解析失败
            return new ErrorCode("exception", ex.getMessage());
        }

        // 分析模型的期间维度与所选期间维度不一致
        if (!Objects.equals(model.getPeriodNumber(), dataExtDTO.getPeriodDimNumber()))
            return new ErrorCode("fail_06", ResManager.loadKDString("所选分析模型的模型必要维度“时间/期间”已被修改，请重新选择。", "SyncDataExecutor_6", "macc-faf-business", new Object[0]));

        String validateResult = KdOlapServerHelper.validateSyncSchemaInTypeOfEpmOrBcm(model.getDynamic().getLong("id"));
        if (!validateResult.isEmpty()) {
            return new ErrorCode("fail_07", validateResult);
        }

        dataExtDTO.getPeriodIds();
        // A null org set skips the limit; for example, with a limit of 50, selecting 51 orgs
        // returns `fail_09`.
        int syncDataOrgSize = AppParamServiceHelper.getSyncDataOrgSize();
        if (dataExtDTO.getOrgIdSet() != null && dataExtDTO.getOrgIdSet().size() > syncDataOrgSize) {
            return new ErrorCode("fail_09", String.format(ResManager.loadKDString("最多只允许选择%s个组织。","SyncDataExecutor_13", "macc-faf-business", new Object[0]), syncDataOrgSize));
        }
        QFilter qFilter = new QFilter("id", "in", schemaList);
        DynamicObjectCollection dataSchemeDynColl  =  QueryServiceHelper.query("iba_syncdataschema", "id, datasource.datasource_type", new QFilter[] { qFilter });

        // Tips are non-blocking: the method still returns success after caching them.
        String tips = KdOlapServerHelper.checkValidateOlapQuery(dataExtDTO,dataSchemeDynColl);
        if (kd.bos.util.StringUtils.isNotEmpty(tips)){
            cache.put("IBA|" + requestId + "showView", "showView:"+tips);
        }
        return new ErrorCode("success", "success");
    }

    @Override
    public ErrorCode sync() {
        try {
            ErrorCode valid = this.valid();
            if (!"success".equals(valid.getCode())) {
                return valid;
            }
            Long modelId = (Long) model.getPkValue();
            ModelMarks modelMarks = new ModelMarks(modelId);
            // 判断是否有维度升级的打标，没有的话才加锁
            if (!modelMarks.exists(ModelMarkEnum.DIMHASHV1)){
                // 分析模型已有执行中的任务时不允许继续取数
                ModelDLock modelDLock = ModelDLock.create(model.getDynamic(), ModelLockType.LOCK_SYNCDATA);
                // If a sync lock already exists for the model, the request is rejected with `fail`
                // and nothing is scheduled.
                if (modelDLock.existLock()) {
                    String errorMessage = ResManager.loadKDString("分析模型已有执行中的任务，请待任务执行完成后再进行数据获取，您也可前往任务管理平台查看执行中的任务情况。","SyncDataExecutor_11","macc-faf-business", new Object[0]);
                    return new ErrorCode("fail", errorMessage);
                }
            }
            // 分析维度为期间的才注册任务
            TimeTypeEnum timeTypeEnum = TimeTypeEnum.getTimeTypeEnum(dataExtDTO.getTimeType());
            if (TimeTypeEnum.PERIOD == timeTypeEnum) {
                List<Long> orgIdList = new ArrayList<>(dataExtDTO.getOrgIdSet());
                List<Long> periodIdList = new ArrayList<>(dataExtDTO.getPeriodIdSet());
                // A non-null result means registration was refused and is passed back unchanged;
                // null lets the run start.
                ErrorCode register = this.registerTask(orgIdList, periodIdList);
                if (register != null) {
                    return register;
                }
            }
            this.startSync();// 开启获取数据线程
        } catch (Exception e) {
            logger.error("sync error", e);
            String errorMessage = String.format(ResManager.loadKDString("取数执行异常：%s","SyncDataExecutor_10","macc-faf-business", new Object[0]),e.getMessage());
            return new ErrorCode("fail", errorMessage);
        }
        // 提供前端查询执行结果
        return new ErrorCode("success", "success");
    }

    /**
     * Runs the whole extraction on one `queryData` pool thread. Errors there cannot reach the
     * caller of `sync()`, so they are written to the cache as an error message instead.
     */
    private void startSync() {

        ThreadPools.executeOnce("queryData", () -> {
            Long modelId = (Long) model.getPkValue();
            try {
                // 添加模型维度升级打标
                ModelMarks modelMarks = new ModelMarks(modelId);
                // Adds the `DIMHASHV1` mark if absent; once it is present, later `sync()` calls
                // skip the lock check.
                modelMarks.addIfAbsent(ModelMarkEnum.DIMHASHV1, new DimhashMarkUpgrade());

                //分别判断是按日期时间 还是按组织期间获取数据
                TimeTypeEnum timeTypeEnum = TimeTypeEnum.getTimeTypeEnum(dataExtDTO.getTimeType());
                if (timeTypeEnum == TimeTypeEnum.DATE) {
                    this.execSyncDataByDateTime();
                } else {
                    List<Long> orgIdList = new ArrayList<>(dataExtDTO.getOrgIdSet());
                    List<Long> periodIdList = new ArrayList<>(dataExtDTO.getPeriodIdSet());
                    // Each org-period pair waits for a free permit before its runnable is
                    // submitted. Example: with 3 permits, 2 orgs and 2 periods give 4 runnables,
                    // and the fourth waits until one of the first three calls `sumFinished` or
                    // `onFail`.
                    for (Long org : orgIdList) {
                        for (Long period : periodIdList) {
                            try {
                                semaphore.acquire();
                            } catch (InterruptedException e) {
                                // Interruption is rethrown unchecked and lands in the outer catch,
                                // which caches it as an error message.
                                throw new RuntimeException(e);
                            }
                            execSyncData(org, period);
                        }
                    }

                    try {
                        // Taking all `maxThreadCount` permits blocks until every dispatched
                        // runnable has released its permit, so `errorOrgIds` is complete when it
                        // is read below.
                        semaphore.acquire(maxThreadCount);
                    } catch (InterruptedException e) {
                        throw new RuntimeException(e);
                    }

                    // Failed org ids are resolved to org numbers for the message. The success
                    // count is the selected org count minus recorded failures; for example, 5 orgs
                    // with 2 failures reports 3 and 2.
                    if (!errorOrgIds.isEmpty()) {
                        List<String> orgNumbers = (List) QueryServiceHelper.query("bos_org", "number", new QFilter[]{new QFilter("id", "in", errorOrgIds)})
                                .stream().map(x -> x.getString("number")).collect(Collectors.toList());
                        FAFDataSyncUtil.updateCacheSuccessMessage(cache,requestId,String.format(ResManager.loadKDString("成功组织个数：%1$d；失败组织个数：%2$d。（失败组织编号：%3$s）","SyncDataExecutor_7", "macc-faf-business", new Object[0]),
                                orgIdList.size()-errorOrgIds.size(),errorOrgIds.size(),String.join("、", orgNumbers)),true);
                        // The task-arrangement node is only updated when a `nodeLogId` is present.
                        if (dataExtDTO.getNodeLogId() != null){
                            TaskArrangeServiceHelper.taskFail(dataExtDTO.getNodeLogId(),requestId,"",true);
                        }
                    } else {
                        if (dataExtDTO.getNodeLogId() != null){
                            TaskArrangeServiceHelper.taskSuccess(dataExtDTO.getNodeLogId(),requestId,dataExtDTO.getBatchNo());
                        }
                        FAFDataSyncUtil.updateCacheMessage(cache,requestId,"summarySuccess");
                    }
                }
            } catch (Exception e) {
                logger.error("start sync error", e);
                String errorMessage = String.format(ResManager.loadKDString("取数执行异常：%s","SyncDataExecutor_10","macc-faf-business", new Object[0]),e.getMessage());
                FAFDataSyncUtil.updateCacheErrorMessage(cache,requestId,errorMessage);
            }
        });
    }

    /**
     * 任务注册
     */
    @Nullable
    private ErrorCode registerTask(List<Long> orgIdList, List<Long> periodIdList) {
        // Returns null both when registration is not requested and when it succeeds; a null
        // success flag is also treated as success.
        if (dataExtDTO.isRegisterTask()) {
            GenericServiceResult<String> register = this.registerToTaskManager(orgIdList, periodIdList);
            if (register.getSuccess() != null && !register.getSuccess()) {
                String registerCode = register.getCode();
                TaskResultCodeEnum resultCodeEnum = TaskResultCodeEnum.getEnumByCode(registerCode);
                logger.info("MACC-FAF GenericServiceResult registerCode: " + registerCode + "errorMessage:" + register.getMessage());
                // Maps task-management result codes to front-end codes: `TO_CONFIRM` becomes
                // `TO_CONFIRM_YesNo`, `CLIENT_ERROR_401` becomes `TO_CONFIRM_OK`, client and
                // server errors keep their own code, and anything else becomes "register fail".
                switch (resultCodeEnum) {
                    case TO_CONFIRM:
                        return new ErrorCode("TO_CONFIRM_YesNo", register.getMessage());
                    case CLIENT_ERROR:
                    case SERVER_ERROR:
                        return new ErrorCode(resultCodeEnum.getCode(), register.getMessage());
                    case CLIENT_ERROR_401:
                        return new ErrorCode("TO_CONFIRM_OK", register.getMessage());
                    default:
                        return new ErrorCode("register fail", register.getMessage());
                }
            }
        }
        return null;
    }

    /**
     * Registers one subtask per org-period pair, the cartesian product of the two lists; for
     * example, 2 orgs and 3 periods yield 6 entries in `orgPeriodIds`. The model id is sent as a
     * string, and the model designer's database type text is sent as `businessInfo`.
     */
    private GenericServiceResult<String> registerToTaskManager(List<Long> orgIdList, List<Long> periodIdList) {
        TaskInstParams params = new TaskInstParams();
        params.put("requestId", requestId);
        params.put("taskExecType", dataExtDTO.getTaskExecType());
        params.put("anaModelId", model.getPkValue() + "");
        List<Map<String, ?>> list = new ArrayList<>();
        for (Long org : orgIdList) {
            for (Long period : periodIdList) {
                Map<String, Object> map = new HashMap<>();
                map.put("orgId", org);
                map.put("periodId", period);
                list.add(map);
            }
        }
        params.put("orgPeriodIds", list);
        params.put("businessKey", "sync");
        params.put("force", dataExtDTO.isForce());
        params.put("taskType", TaskTypeEnum.SYNC.getCode());
        params.put("creatorId", RequestContext.get().getCurrUserId());
        params.put("businessInfo", model.getModeldesigner().getDataBaseType().getText());
        return TaskInstServiceHelper.register(params);
    }

    /**
     * Date-based run: a single runnable with null org and period, followed by the same wait for
     * all permits. The success message is written only when no failure was recorded; otherwise
     * nothing more is written here.
     */
    private void execSyncDataByDateTime() {
        try {
            semaphore.acquire();
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
        execSyncData(null, null);
        try {
            semaphore.acquire(maxThreadCount);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
        if (errorOrgIds.isEmpty()) {
            FAFDataSyncUtil.updateCacheMessage(cache, requestId, "summarySuccess");
        }
    }

    /**
     * 执行操作
     */
    private void execSyncData(Long org, Long period) {
        // Each runnable shares the model, request id, DTO and schema objects, plus callbacks that
        // return its permit.
        SyncDataRunnable runnable = new SyncDataRunnable(model, requestId);
        runnable.setOrg(org);
        runnable.setPeriod(period);
        runnable.setDataExtractingDTO(dataExtDTO);
        runnable.setSchemaDynamics(getSchemaDynamics());
        runnable.setCallBack(new SyncDataCallBack() {
            // Per-schema completion only notifies task management; it does not release a permit.
            @Override
            public void syncFinished(DynamicObject schema, Long org, Long period) {
                // 通知任务管理子任务执行成功
                TaskArrangeServiceHelper.subTaskNotify(dataExtDTO.getNodeLogId(), requestId);
            }

            @Override
            public void sumFinished(Long org, Long period) {
                // Summary completion for the pair releases its permit, letting the dispatch loop
                // or the final acquire proceed.
                semaphore.release();
                //异步操作，通知任务管理子任务执行成功
                TaskArrangeServiceHelper.subTaskNotify(dataExtDTO.getNodeLogId(), requestId);
            }

            @Override
            public void onFail(Long org, Long period, String message) {
                // The `finally` returns the permit even if recording the org throws; without it,
                // the final acquire of all permits would never complete.
                try {
                    synchronized (errorOrgIds) {
                        if (!errorOrgIds.contains(org)) {
                            errorOrgIds.add(org);
                        }
                    }
                } finally {
                    semaphore.release();
                }
            }
        });
        ThreadPools.executeOnce("SyncDataExecutor", runnable);
    }

    /**
     * Exposes the generated id as text, the same value used in the cache keys this executor
     * writes.
     */
    public String getRequestId() {
        return requestId + "";
    }


    /**
     * Loads the schema objects through the cache on the first call and keeps the array; its order
     * follows the returned map's values.
     */
    public DynamicObject[] getSchemaDynamics() {
        if (this.schemaDynamics == null) {
            // 取数方案对象
            MainEntityType schemaEntityType = EntityMetadataCache.getDataEntityType("iba_syncdataschema");
            Map<Object, DynamicObject> dynamicObjectMap = BusinessDataServiceHelper.loadFromCache(schemaList.toArray(), schemaEntityType);
            this.schemaDynamics = dynamicObjectMap.values()
                    .toArray(new DynamicObject[0]);
        }
        return schemaDynamics;
    }

}
