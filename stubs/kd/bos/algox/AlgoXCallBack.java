/*
 * Stand-in for the platform's job completion callback (kd.bos.algox.AlgoXCallBack).
 */
package kd.bos.algox;

public interface AlgoXCallBack {

    void onFinished();

    void onFailed(Exception e);
}
