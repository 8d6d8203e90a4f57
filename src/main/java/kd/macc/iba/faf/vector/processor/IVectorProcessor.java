/*
 * Contract each vector repository kind implements: create the repository, sync or delete its rows,
 * and answer the vector service's state and search callbacks using JSON strings.
 */
package kd.macc.iba.faf.vector.processor;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.macc.iba.faf.vector.dto.CreateSchemaResult;

public interface IVectorProcessor {
    /**
     * 创建向量库
     */
    CreateSchemaResult createSchema(DynamicObject agentParamDy);

    /**
     * 同步数据
     */
    boolean synData(DynamicObject[] dataDys, Map<String, Object> synParam);

    /**
     * 删除数据
     */
    void deleteData(String schemaNumber, List<Object> deleteDataIds);

    /**
     * 同步数据回调
     */
    void dataStateCallback(String data);

    /**
     * 搜索回调
     */
    String searchCallback(String data);
}
