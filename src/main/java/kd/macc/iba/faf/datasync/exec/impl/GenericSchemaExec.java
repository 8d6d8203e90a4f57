/*
 * Turns one sync schema object into job sessions according to its data source type. Temporary,
 * voucher and business voucher sources are handled by the standard entity task as a single
 * session. EPM sources, and BCM sources whose sync type is false, go through the OLAP task, which
 * splits the query into several SQL builders and yields one session per split. Every other case
 * returns null, as do OLAP runs whose extracting data is missing or fails its check.
 */
package kd.macc.iba.faf.datasync.exec.impl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.bos.algox.JobSession;
import kd.bos.dataentity.entity.DynamicObject;
import kd.macc.iba.faf.datasync.BusinessDynamicObjectFactory;
import kd.macc.iba.faf.datasync.FAFDataSyncDTO;
import kd.macc.iba.faf.datasync.exec.Exec;
import kd.macc.iba.faf.datasync.exec.data.DataSyncModel;
import kd.macc.iba.faf.datasync.exec.data.DataSyncParams;
import kd.macc.iba.faf.datasync.exec.data.DataSyncSchema;
import kd.macc.iba.faf.datasync.task.FAFOlapDataProcessTask;
import kd.macc.iba.faf.datasync.task.FAFStandardEntityProcessTask;
import kd.macc.iba.faf.dto.DataExtractingDTO;
import kd.macc.iba.faf.dto.OlapDataExtractingDTO;
import kd.macc.iba.faf.enums.DataSourceTypeEnum;
import kd.macc.iba.faf.helper.FAFSyncDataSchemeHelper;
import kd.macc.iba.faf.olap.KdOlapServerHelper;
import kd.macc.iba.faf.olap.OlapMultipleSplitSQLBuilder;
import kd.macc.iba.faf.olap.OlapSQLBuilder;

public class GenericSchemaExec implements Exec<DynamicObject, List<JobSession>> {

    private final DataSyncModel syncModel;
    private final DataSyncParams params;

    public GenericSchemaExec(DataSyncModel syncModel, DataSyncParams params) {
        this.syncModel = syncModel;
        this.params = params;
    }

    @Override
    public List<JobSession> exec(DynamicObject schema) {
        // The org and period sets from the parameters are turned into arrays and passed with the
        // time type and date range.
        FAFDataSyncDTO dto = new FAFDataSyncDTO(
            this.syncModel.getDynamic(),
            schema,
            this.params.getOrgIdSet().toArray(new Long[0]),
            this.params.getPeriodIdSet().toArray(new Long[0]),
            this.params.getTimeType(),
            this.params.getStartDate(),
            this.params.getEndDate()
        );
        DataSourceTypeEnum dataSourceType = dto.getEntityType();
        boolean syncType = dto.getSyncType();
        if (DataSourceTypeEnum.TEMPPORARY == dataSourceType ||
            DataSourceTypeEnum.VOUCHER == dataSourceType ||
            DataSourceTypeEnum.BIZVOUCHER == dataSourceType
        ) {
            DataSyncSchema<?> dataSyncSchema = BusinessDynamicObjectFactory.createDataSyncSchema(schema);
            return Collections.singletonList(FAFStandardEntityProcessTask.createSession(dto.getEntityType(), dto, dataSyncSchema));
        }
        // BCM with a true sync type matches neither branch and ends at the null return below.
        if ((DataSourceTypeEnum.BCM == dataSourceType && !syncType) || DataSourceTypeEnum.EPM == dataSourceType) {
            OlapDataExtractingDTO extractingDTO = FAFSyncDataSchemeHelper.buildOlapDataExtractingDTO(schema.getLong("id"), dto.getOrgIdSet(), dto.getPeriodIdSet());
            if (extractingDTO != null) {
                extractingDTO.buildExtractingValues();
                // The check compares the built extracting values with the DataExtractingDTO stored
                // under that key in the parameter extensions. A failed check returns null rather
                // than an empty list.
                if (!KdOlapServerHelper.checkExtractingOlapData(extractingDTO, (DataExtractingDTO) this.params.getExts().get("DataExtractingDTO"))) {
                     return null;
                }
                FAFOlapDataProcessTask olapDataProcessTask = FAFOlapDataProcessTask.getInstance();
                OlapMultipleSplitSQLBuilder multipleSplitSQLBuilder = FAFOlapDataProcessTask.getInstance().validateDimMembersAndGetSQlBuilder(extractingDTO);
                // The entity number map is computed once from the full builder and reused by every
                // split session.
                Map<String, Map<String, Long>> entityNumberTransIdMap = olapDataProcessTask.getEntityNumberTransIdMap(extractingDTO, multipleSplitSQLBuilder);
                List<JobSession> sessions = new ArrayList<>(8);
                while (multipleSplitSQLBuilder.hasNext()) {
                    OlapSQLBuilder sqlBuilder = multipleSplitSQLBuilder.next();
                    // The sync model's primary key is cast to Long, so it must be a Long here.
                    sessions.add(FAFOlapDataProcessTask.getInstance().execute(extractingDTO, (Long) this.syncModel.getPkValue(), sqlBuilder, entityNumberTransIdMap));
                }
                return sessions;
            }
        }
        return null;
    }
}
