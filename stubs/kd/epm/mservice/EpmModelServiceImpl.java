/*
 * Stand-in for another app's service, the model service of the budget app (epm): answers the
 * dimensions of a budget model from records of epm_dimension (fields model, number, name) in the
 * store.
 */
package kd.epm.mservice;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class EpmModelServiceImpl {

    public List<Long> loadDimensionIds(Long modelId) {
        List<Long> ids = new ArrayList<>();
        for (DynamicObject row : QueryServiceHelper.query("epm_dimension", "id", new QFilter("model", "=", modelId).toArray())) {
            ids.add(row.getLong("id"));
        }
        return ids;
    }
}
