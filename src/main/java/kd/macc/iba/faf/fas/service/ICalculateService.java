/*
 * Defines the contract for index calculation services: commitMix for a stored index with mix
 * parameters, commit for a prepared FAFIndex, and a no-op default commit(int) that the AlgoX base
 * service overrides.
 */
package kd.macc.iba.faf.fas.service;

import java.util.Map;

import kd.macc.iba.faf.fas.index.model.FAFIndex;

/**
 *  <h2>描述计算过程的服务接口类</h2>
 *
 */
public interface ICalculateService {

    Map<String, Object> commitMix(Long pkValue, Long useOrgId, Map<String, Object> mixParams);

    /**
     * <h2>计算指标</h2>
     * <p>
     * 只对传入的对象数据进行计算，返回计算结果。
     * </p>
     *
     * @param fasIndex 完整的指标数据载体
     * @param timeout  超时时间
     */
    Map<String, Object> commit(FAFIndex fasIndex, int timeout);

    /**
     * 将算子计算结果放到session中
     *
     * @param timeout 超时时间,秒
     */
    default void commit(int timeout) {

    }

}
