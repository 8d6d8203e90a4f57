/*
 * Stand-in for the platform's operation service (kd.bos.servicehelper.operation.OperationServiceHelper):
 * runs an entity operation on records in the store. "save" saves them (ids assigned) and "delete"
 * deletes them; the result lists the ids handled. Any other operation fails with its name in the
 * message.
 */
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;

public class OperationServiceHelper {

    public static OperationResult executeOperate(String operationKey, String entityNumber, DynamicObject[] dataEntities,
                                                 OperateOption option) {
        OperationResult result = new OperationResult();
        if ("save".equals(operationKey)) {
            for (Object saved : SaveServiceHelper.save(dataEntities)) {
                result.getSuccessPkIds().add(((DynamicObject) saved).getPkValue());
            }
        } else if ("delete".equals(operationKey)) {
            for (DynamicObject data : dataEntities) {
                DeleteServiceHelper.delete(entityNumber, new QFilter("id", "=", data.getPkValue()).toArray());
                result.getSuccessPkIds().add(data.getPkValue());
            }
        } else {
            result.setSuccess(false);
            result.setMessage("operation " + operationKey + " is not available on " + entityNumber);
        }
        return result;
    }
}
