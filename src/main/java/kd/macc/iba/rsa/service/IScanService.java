package kd.macc.iba.rsa.service;

/**
 * 扫描接口
 */
public interface IScanService<T> {

    /**
     * 执行扫描
     */
    void execute(T t);
}
