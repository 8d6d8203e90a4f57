/*
 * Commits a list of AlgoX job sessions one after another on a worker thread and reports the
 * combined outcome to a single outer callback. A one-permit fair semaphore serialises the
 * sessions: run takes the permit before each asyncCommit, and the per-session callback gives it
 * back, so the next session starts only after the previous one has finished or failed. A failure
 * sets a shared volatile flag that stops further commits and is forwarded to the outer callback.
 * Only when every session succeeds is onFinished called.
 */
package kd.macc.iba.faf.datasync;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import kd.bos.algox.AlgoXCallBack;
import kd.bos.algox.JobSession;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.GenericServiceResult;
import kd.macc.iba.faf.datasync.mservice.SubTask;
import kd.macc.iba.faf.datasync.mservice.TaskInstParams;
import kd.macc.iba.faf.datasync.mservice.TaskInstServiceHelper;
import kd.macc.iba.faf.management.enums.SubTaskStatusEnum;

// CHECKSTYLE:OFF
public class SyncDataTaskRunnable implements Runnable {

	private static final Log logger = LogFactory.getLog(SyncDataTaskRunnable.class);
	/**
	 * One permit, so at most one session is in flight at any time.
	 */
	private static final int MAX_THREAD = 1;
	private final Semaphore semaphore;
	private final SubTask subTask;
	private final List<JobSession> sessions;
	private AlgoXCallBack callBack;
	// 是否有失败的
	private volatile boolean haveFailSyncTask = false;
	
	public SyncDataTaskRunnable(SubTask subTask, List<JobSession> sessions) {
		this.semaphore = new Semaphore(MAX_THREAD, true);
		this.subTask = subTask;
		this.sessions = sessions;
	}

	/**
	 * The callback must be set through setCallBack before run is called; otherwise every
	 * completion path in run ends in a KDBizException.
	 */
	public AlgoXCallBack getCallBack() {
		if(callBack == null) {
			throw new KDBizException("call back not is null.");
		}
		return callBack;
	}

	public void setCallBack(AlgoXCallBack callBack) {
		this.callBack = callBack;
	}

	@Override
	public void run() {
		try {
			for (int i = 0; i < sessions.size(); i++) {
				// The flag is written from callback threads, which is why it is volatile; once a
				// session has failed, the remaining sessions are never committed.
				if(haveFailSyncTask) {
					return;
				}
				// Blocks until the previous session's onFinished or onFailed has released the
				// permit.
				semaphore.acquire();
				if(haveFailSyncTask) {
					return;
				}
				JobSession jobSession = sessions.get(i);
				String jobId = jobSession.asyncCommit(1, TimeUnit.DAYS, new AlgoXCallBack() {

					@Override
					public void onFinished() {
						semaphore.release();
					}

					@Override
					public void onFailed(Exception e) {
						try {
							haveFailSyncTask = true;
							getCallBack().onFailed(e);
						} finally {
							semaphore.release();
						}
					}

				});
				
				// 第一个session注册子任务
				if (i == 0 && subTask.isRegister()) {
					// The job id of the first session is recorded against the sub task, marking it
					// as processing.
					commitSubTask(jobId);
				}
			}
			// Waits for the last committed session to release its permit. With an empty session
			// list the permit is still free, and onFinished follows at once.
			semaphore.acquire(MAX_THREAD);
			// 最后一个session失败时已回调onFailed
			if (haveFailSyncTask) {
				return;
			}
		} catch (Exception e) {
			getCallBack().onFailed(e);
			return;
		}
		getCallBack().onFinished();
	}

	/**
	 * 提交子任务，包括提交执行请求
	 */
	private void commitSubTask(String jobId) {
		// Failures here are only logged, so the sync run goes on whether or not the sub task
		// update succeeds.
		try {
			// 提交子任务，包括提交执行请求
			TaskInstParams params = new TaskInstParams();
			params.put("subTaskCount", subTask.getSubTaskCount());
			params.put("requestId", subTask.getRequestId());
			params.put("orgId", subTask.getOrg());
			params.put("periodId", subTask.getPeriod());

			Map<String, Object> map = new HashMap<>();
			map.put("subTaskIndex", subTask.getIndex());
			map.put("subTaskStatus", SubTaskStatusEnum.PROCESSING.getCode());
			map.put("jobId", jobId);
			params.put("subTaskInfos", Collections.singletonList(map));

			GenericServiceResult<?> result = TaskInstServiceHelper.update(params);
			// 判断子任务是否更新成功
			if (!result.getSuccess()) {
				if (logger.isInfoEnabled()) {
					logger.info("faf-sync-data:commitSubTask fail:{}", result.getMessage());
				}
			} else {
				Object data = result.getData();

				if (logger.isInfoEnabled()) {
					logger.info("faf-sync-data:commitSubTask success: {}", data);
				}
			}
		} catch (Exception ex) {
			logger.error("faf-sync-data:commitSubTask Exception:", ex);
		}
	}

}
