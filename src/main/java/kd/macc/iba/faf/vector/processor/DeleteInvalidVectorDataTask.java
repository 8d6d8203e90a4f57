/*
 * Runnable that deletes a list of ids from a vector repository off the calling thread;
 * processUnknownIndex submits it with the search-hit ids it could not match.
 */
package kd.macc.iba.faf.vector.processor;

import java.util.List;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.CollectionUtils;
import kd.macc.iba.faf.vector.VectorSchemaHelper;

/**
 * @desc 删除向量库中无效的指标
 */
public class DeleteInvalidVectorDataTask implements Runnable {
    private static final Log log = LogFactory.getLog(DeleteInvalidVectorDataTask.class);
    private String vectorSchemaNumber;
    private List<Object> dataIds;

    public DeleteInvalidVectorDataTask(String vectorSchemaNumber, List<Object> dataIds) {
        this.vectorSchemaNumber = vectorSchemaNumber;
        this.dataIds = dataIds;
    }

    @Override
    public void run() {
        // Skips the call when the schema number or the id list is empty, and logs failures instead
        // of rethrowing them.
        if (StringUtils.isEmpty(vectorSchemaNumber) || CollectionUtils.isEmpty(dataIds)) {
            return;
        }
        try {
            VectorSchemaHelper.batchDelKnowledge(vectorSchemaNumber, dataIds);
        } catch (Exception e) {
            log.error("deleteInvalidVectorData error", e);
        }
    }
}
