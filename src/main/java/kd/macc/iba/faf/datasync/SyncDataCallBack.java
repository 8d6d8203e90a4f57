/*
 * Callback contract through which a per-organization, per-period sync reports progress and its
 * outcome to its caller.
 */
package kd.macc.iba.faf.datasync;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 一个组织、期间取数的回调：每个方案取数完成、汇总完成（成功结束）或失败（失败结束）
 */
public interface SyncDataCallBack {

    void syncFinished(DynamicObject schema, Long org, Long period);

    void sumFinished(Long org, Long period);

    void onFail(Long org, Long period, String message);
}
