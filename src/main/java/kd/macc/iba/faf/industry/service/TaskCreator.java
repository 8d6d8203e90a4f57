/*
 * Builds one task of type T from a stock code, period, company, fdreport, granularity, runPage,
 * industry and plugin name.
 */
package kd.macc.iba.faf.industry.service;

import kd.bos.dataentity.entity.DynamicObject;

public interface TaskCreator<T> {
    T createTask(String stockCode, DynamicObject period, DynamicObject company, String fdreport, String granularity, String runPage, DynamicObject industry ,String pluginName);
}
