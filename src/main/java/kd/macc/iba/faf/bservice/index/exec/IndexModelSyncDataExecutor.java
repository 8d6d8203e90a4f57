/*
 * Runs a data sync for one index model. syncExecute checks that enabled schemas exist, resets the
 * progress cache under the request id and submits this object to the thread pool. run then locks
 * the model, builds the schema wrappers and hands them to an IndexModelSyncDataRunnable on another
 * thread. It waits on a semaphore until the runnable's callback releases the lock and records
 * success or failure. After the wait it writes the final full-progress message with the org count.
 */
package kd.macc.iba.faf.bservice.index.exec;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Semaphore;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.ext.fi.thread.TaskType;
import kd.bos.ext.fi.thread.ThreadService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.iba.faf.bservice.ExcuteCacheInfo;
import kd.macc.iba.faf.bservice.ExecuteCache;
import kd.macc.iba.faf.bservice.index.IndexModelSyncDataExecParams;
import kd.macc.iba.faf.bservice.lock.IndexModelLockType;
import kd.macc.iba.faf.designer.model.IndexModelBusinessDynamic;

public class IndexModelSyncDataExecutor implements Runnable {
    private final static Log logger = LogFactory.getLog(IndexModelSyncDataExecutor.class);
    private final static int MAX_THREAD = 2;
    /**
     * Fair semaphore with two permits used as a completion latch: run takes one before it submits,
     * the callback releases it, and acquiring both succeeds only after that release.
     */
    private final Semaphore semaphore = new Semaphore(MAX_THREAD, true);
    private final String requestId;
    private final IndexModelBusinessDynamic indexModel;
    private final IndexModelSyncDataExecParams params;
    private final List<Object> schemaPrimaryKeys;
    private boolean failed;

    private IndexModelSyncDataExecutor(IndexModelSyncDataExecParams params) {
        this.params = params;
        this.requestId = params.getRequestId();
        this.indexModel = IndexModelBusinessDynamic.create(params.getPkvalue());
        final QFilter qFilter = new QFilter("indexmodel", "=", params.getPkvalue()).and("enable", "=", "1");
        // Keys of the enabled schemas for this model, queried once when the executor is created
        // and used by both valid and run.
        this.schemaPrimaryKeys = QueryServiceHelper.queryPrimaryKeys(IndexModelSchemaBusinessDynamic.entityName, qFilter.toArray(), null, -1);

    }
    public static IndexModelSyncDataExecutor create(IndexModelSyncDataExecParams params) {
        return new IndexModelSyncDataExecutor(params);
    }
    public String getRequestId() {
        return this.requestId;
    }
    private void valid() {
        // A null or empty key list means the model has no enabled schema; syncExecute returns the
        // error code of this business exception.
        if (this.schemaPrimaryKeys == null || this.schemaPrimaryKeys.isEmpty()) {
            throw new KDBizException(new ErrorCode("fail_01", ResManager.loadKDString("请按要求配置指标模型取数方案。", "IndexModelSyncDataExecutor_0", "macc-faf-business", new Object[0])), new Object[0]);
        }
    }

    @Override
    public void run() {
        // The lock is taken before the worker starts; once it is submitted only the callbacks call
        // unlock, so it is held until the runnable reports.
        this.tryLock();
        final List<IndexModelSchemaBusinessDynamic> schemaBusinessDynamics;
        try {
            schemaBusinessDynamics = this.buildIndexModelSchema(this.schemaPrimaryKeys);
            // Takes one of the two permits; with run called once per executor, this never blocks.
            this.semaphore.acquire();
        } catch (InterruptedException e) {
            this.unlock();
            throw new RuntimeException(e);
        } catch (RuntimeException e) {
            this.unlock();
            throw e;
        }
        final IndexModelSyncDataRunnable runnable = new IndexModelSyncDataRunnable(this.indexModel, this.requestId);
        runnable.setSchemas(schemaBusinessDynamics);
        final IndexModelSyncDataExecParams copyParams = this.params.copy();
        runnable.setParams(copyParams);
        runnable.setCallBack(new IIndexModelSyncDataCallBack() {
            @Override
            public void onFinish(Object report) {
                // Unlock and the cache entry come before the permit release, so when run wakes the
                // model is already unlocked and the result saved.
                IndexModelSyncDataExecutor.this.unlock();
                ExcuteCacheInfo mCache = new ExcuteCacheInfo();
                mCache.addSuccess(ResManager.loadKDString("执行完成。", "IndexModelSyncDataExecutor_1", "macc-faf-business", new Object[0]));
                ExecuteCache.save(IndexModelSyncDataExecutor.this.requestId, mCache);
                IndexModelSyncDataExecutor.this.semaphore.release();
            }

            @Override
            public void onFail(Object report, String message) {
                // Same order as onFinish, but stores the failure message for this request.
                IndexModelSyncDataExecutor.this.unlock();
                IndexModelSyncDataExecutor.this.failed = true;
                ExcuteCacheInfo mCache = new ExcuteCacheInfo();
                mCache.setErroMessage(message);
                ExecuteCache.save(IndexModelSyncDataExecutor.this.requestId, mCache);
                IndexModelSyncDataExecutor.this.semaphore.release();
            }
        });
        ThreadService.execute(runnable, TaskType.FAF_WORK_TASK, RequestContext.get());
        // blocks until the runnable's callback has released its permit
        try {
            // An interrupt is rethrown as a RuntimeException, and the final progress entry below
            // is then not written.
            this.semaphore.acquire(MAX_THREAD);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
        // A failure keeps the callback's entry as the last word on this request.
        if (this.failed) {
            return;
        }
        // Saved after the callback's entry under the same request id; with three orgs the message
        // reports three orgs fetched.
        ExcuteCacheInfo mCache = new ExcuteCacheInfo();
        mCache.setMessage(String.format(ResManager.loadKDString("全部执行完成，完成%s个组织的取数。", "IndexModelSyncDataExecutor_2", "macc-faf-business", new Object[0])
                , this.params.getOrgList().size()));
        mCache.setProgress(100);
        ExecuteCache.save(this.requestId, mCache);
    }
    private void tryLock() {
        this.indexModel.tryLock(IndexModelLockType.LOCK_SYNCDATA);
    }
    private void unlock() {
        this.indexModel.unLock();

    }


    /**
     * One wrapper per primary key, in query order, each sharing this executor's model so none
     * loads it again.
     */
    private List<IndexModelSchemaBusinessDynamic> buildIndexModelSchema(List<Object> primaryKeys) {
        final List<IndexModelSchemaBusinessDynamic> list = new ArrayList<>(primaryKeys.size());
        for (Object o : primaryKeys) {
            list.add(IndexModelSchemaBusinessDynamic.create(this.indexModel, o));
        }
        return list;
    }

    /**
     * Returns as soon as the work is submitted; callers follow progress in ExecuteCache by request
     * id. Validation failures return the exception's error code, other exceptions are logged and
     * return code fail with their message.
     */
    public ErrorCode syncExecute() {
        try {
            this.valid();
            // Clears any earlier entry for this request id before saving the task count, which
            // equals the number of orgs.
            ExecuteCache.remove(this.requestId);
            ExcuteCacheInfo mCache = new ExcuteCacheInfo();
            mCache.setTaskCount(this.params.getOrgList().size());
            ExecuteCache.save(this.requestId, mCache);
            ThreadService.execute(this, TaskType.FAF_WORK_TASK, RequestContext.get());
        } catch (KDBizException ex) {
            return ex.getErrorCode();
        } catch (Exception ex) {
            logger.error("faf.indexmodel exec erro", ex);
            return new ErrorCode("fail", ex.getMessage());
        }
        return new ErrorCode("success", "success");
    }
}
