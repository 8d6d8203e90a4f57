/*
 * Assigns a period ID to a row by checking which period's date range contains the row's date. The
 * constructor reads the scheme's period dimension. Only when its source property is a date-time
 * property from bd_period or iba_analysisperiod does it load those periods' start and end dates
 * and record the source and target field names. Otherwise the lists stay empty and the field names
 * stay null. For each row, convert reads the date from the source row and writes the matching
 * period ID into the output row.
 */
package kd.macc.iba.faf.datasync.transformer;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.time.DateUtils;

import kd.bos.algo.RowMeta;
import kd.bos.algox.RowX;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.macc.iba.faf.datasource.dynamic.DataSource;
import kd.macc.iba.faf.datasync.BusinessDynamicObjectFactory;
import kd.macc.iba.faf.datasync.exec.data.DataSyncDimension;
import kd.macc.iba.faf.datasync.exec.data.DataSyncModel;
import kd.macc.iba.faf.datasync.exec.data.DataSyncSchema;
import kd.macc.iba.faf.datasync.util.FAFDataSyncUtil;

public class DateConversionTransFormer implements Serializable {
    private static final long serialVersionUID = 1L;
    /**
     * Parallel lists filled together, so the same index always refers to the same period.
     */
    List<Date> startDates = new ArrayList<>(10);
    List<Date> endDates = new ArrayList<>(10);
    List<Long> periodIds = new ArrayList<>(10);
    String sourceField;

    String targetField;

    public DateConversionTransFormer(DynamicObject scheme,Set<Long> periodIdSet){
        DataSyncSchema<? extends DataSource> entitySyncSchema = BusinessDynamicObjectFactory.createDataSyncSchema(scheme);
        DataSyncModel syncModel = entitySyncSchema.getSyncModel();
        // The period dimension is looked up by the sync model's period number.
        DataSyncDimension periodSync = entitySyncSchema.getSyncDimensionMap().get(syncModel.getPeriodNumber());
        if(periodSync.getSourceProperty() instanceof DateTimeProp){
            if("bd_period".equals(periodSync.getSourceEntityname())){
                // Only the periods whose IDs are in periodIdSet are loaded. The two entities name
                // their start-date field differently.
                Map<Object, DynamicObject> periodMap = BusinessDataServiceHelper.loadFromCache("bd_period","id, begindate, enddate",new QFilter[]{new QFilter("id","in",periodIdSet)});
                for (DynamicObject dyn:periodMap.values()) {
                    startDates.add(dyn.getDate("begindate"));
                    endDates.add(dyn.getDate("enddate"));
                    periodIds.add(dyn.getLong("id"));
                }
                // targetField is the dimension number in the output row, and sourceField is the
                // field that holds the date in the source row.
                targetField = periodSync.getNumber();
                sourceField = periodSync.getSourceNumber();
            }else if("iba_analysisperiod".equals(periodSync.getSourceEntityname())){
                Map<Object, DynamicObject> periodMap = BusinessDataServiceHelper.loadFromCache("iba_analysisperiod","id, startdate, enddate",new QFilter[]{new QFilter("id","in",periodIdSet)});
                for (DynamicObject dyn:periodMap.values()) {
                    startDates.add(dyn.getDate("startdate"));
                    endDates.add(dyn.getDate("enddate"));
                    periodIds.add(dyn.getLong("id"));
                }
                targetField = periodSync.getNumber();
                sourceField = periodSync.getSourceNumber();
            }
        }
    }

    public boolean convert(RowX outputTargetRow, RowMeta newRowMeta, RowX rowX, RowMeta rowMeta){
        boolean result = true;
        int sourceIndex;
        // Returns false when the source field is absent or its value is not a Date.
        if((sourceIndex=rowMeta.getFieldIndex(sourceField)) != -1 && rowX.get(sourceIndex) instanceof Date){
            Date date = rowX.getDate(sourceIndex);
            Date dayStart = DateUtils.truncate(date, Calendar.DATE);
            for (int i=0;i<startDates.size();i++) {
                // Both ends are inclusive, so any time on a period's end date matches it. If
                // ranges overlap, each match overwrites the previous one and the last period in
                // list order wins. If no period matches, nothing is written and the result stays
                // true.
                if (date.compareTo(startDates.get(i)) >= 0 && dayStart.compareTo(endDates.get(i)) <= 0) {
                    FAFDataSyncUtil.setRowXValue(outputTargetRow, targetField, periodIds.get(i), newRowMeta);
                }
            }
        }else{
            result = false;
        }
        return result;
    }

    public String getTargetField() {
        return targetField;
    }
}
