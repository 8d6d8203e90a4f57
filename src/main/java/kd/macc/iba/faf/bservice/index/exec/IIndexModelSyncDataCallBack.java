/*
 * Callback with no-op defaults, told once when a sync run finishes or fails.
 */
package kd.macc.iba.faf.bservice.index.exec;

/**
 * 指标模型数据同步回调
 *
 */
public interface IIndexModelSyncDataCallBack {

    default public void onFinish(Object report) {
    }
    default public void onFail(Object report, String failMessage) {

    }
}
