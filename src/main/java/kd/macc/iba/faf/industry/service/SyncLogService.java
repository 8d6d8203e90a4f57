/*
 * Saves a sync log from a JSON summary and an error object.
 */
package kd.macc.iba.faf.industry.service;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;

public interface SyncLogService {
    //保存同步日志
     void saveSyncLog(JSONObject summary, DynamicObject error);
}
