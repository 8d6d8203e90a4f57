/*
 * Upgrades one analysis model by setting the fdimhash column to a single space in its detail table
 * and then its summary table. It returns false when the id is null or zero, the model is missing,
 * or the database type is not DEFAULT. It returns true without changes when there is no detail
 * table or no dimhash field. The updates run under a model lock of type LOCK_UPDATE_MODEL_HASHDIM,
 * so the two tables are changed together.
 */
package kd.macc.iba.faf.system;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.macc.iba.faf.bservice.lock.LockException;
import kd.macc.iba.faf.bservice.lock.ModelDLock;
import kd.macc.iba.faf.bservice.lock.ModelLockType;
import kd.macc.iba.faf.designer.enums.DataBaseType;
import kd.macc.iba.faf.designer.model.ModelBusinessDynamic;
import kd.macc.iba.faf.util.AnalysisModelHashUtil;

/**
 * 模型dimhash标记升级Service
 *
 */
public class DimhashMarkUpgrade implements IModelMarkUpgrade {
    private static final Log logger = LogFactory.getLog(DimhashMarkUpgrade.class);

    @Override
    public boolean upgrade(Long modelId) {
        logger.info("upgrade model dimhash begin, model id is {}", modelId);
        if (modelId == null || modelId == 0L) {
            return false;
        }
        DynamicObject analysisModel =
                BusinessDataServiceHelper.loadSingleFromCache(modelId, "iba_analysismodel");
        if (analysisModel == null) {
            return false;
        }
        ModelBusinessDynamic modelBusinessDynamic = ModelBusinessDynamic.create(analysisModel);
        // Only models on the DEFAULT database type are handled; others report false.
        if (DataBaseType.DEFAULT != modelBusinessDynamic.getDataBaseType()) {
            return false;
        }
        if(!modelBusinessDynamic.exsitTable_d()){
            logger.info("model does not create detail table");
            return true;
        }
        // 有报表物理表才去修改数据
        String detailEntityNumber = modelBusinessDynamic.getTableNumber_d();
        if (!AnalysisModelHashUtil.isModelContainsDimHash(detailEntityNumber)) {
            logger.info("model does not has dimhash field");
            return true;
        }
        ModelDLock modelDLock =
                ModelDLock.create(modelBusinessDynamic.getDynamic(), ModelLockType.LOCK_UPDATE_MODEL_HASHDIM);
        try {
            modelDLock.lock();
            // 处理明细表的fdimhash，置为空字符串
            updateAllDimHashEmpty(detailEntityNumber);
            // 处理汇总表fdimhash，汇总表dimhash和明细表一致
            String summaryEntityNumber = modelBusinessDynamic.getTableNumber();
            updateAllDimHashEmpty(summaryEntityNumber);
            logger.info("upgrade model dimhash success");
        } catch (LockException ex) {
            // A lock failure is rethrown as KDBizException rather than returned as false.
            throw new KDBizException(ex.getMessage());
        } finally {
            modelDLock.unlock();
        }
        return true;
    }

    /**
     * 将fdimhash字段数据置为空字符串
     */
    private void updateAllDimHashEmpty(String entityNumber) {
        DBRoute dbRoute = DBRoute.of("fias");
        // The physical table name is the entity number with a t_ prefix.
        String tableNumber = "t_" + entityNumber;
        String selectDimHashNotEmptySql = String.format("select fid from %s where fdimhash!=' '", tableNumber);
        String updateDimHashEmptySql = "update " + tableNumber + " set fdimhash=' ' where fid in (%s)";
        int totalCount = 0;
        List<String> idList = new ArrayList<>(5000);
        // Ids are gathered while the result set is still open and flushed every 5000 rows;
        // doBatchUpdate clears the list, so for example 12000 matching rows produce updates of
        // 5000, 5000 and then 2000 after the loop.
        try (DataSet dataSet = DB.queryDataSet("queryDimHashNotEmpty", dbRoute, selectDimHashNotEmptySql)) {
            for (Row row : dataSet) {
                idList.add(String.valueOf(row.getLong(0)));
                totalCount++;
                if (idList.size() == 5000) {
                    doBatchUpdate(dbRoute, updateDimHashEmptySql, idList);
                }
            }
        }
        // This final call writes any remainder below 5000 and does nothing when the list is empty.
        doBatchUpdate(dbRoute, updateDimHashEmptySql, idList);
        logger.info("update {} dimhash empty success, total count is {}", entityNumber, totalCount);
    }

    /**
     * 更新数据
     */
    private void doBatchUpdate(DBRoute dbRoute, String updateDimHashEmptySql, List<String> idList) {
        if (idList.isEmpty()) {
            return;
        }
        // The ids are joined before the list is cleared, so the caller's list is ready for the
        // next batch.
        String idStr = String.join(",", idList);
        idList.clear();
        // Only the local copy of the template is formatted, so the caller's template keeps its
        // placeholder for later batches.
        updateDimHashEmptySql = String.format(updateDimHashEmptySql, idStr);
        DB.update(dbRoute, updateDimHashEmptySql);
    }


}
