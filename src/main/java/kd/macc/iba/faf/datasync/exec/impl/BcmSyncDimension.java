/*
 * Resolves member numbers of one BCM source dimension to member ids. The setters supply the model
 * id, the source dimension id and the member entity name, and numberToId builds a number-to-id map
 * lazily on its first call. If loadIdToNumberMap has already run, that map is simply inverted.
 * Otherwise all members are loaded through DatasourceServiceHelper and those with storage type "3"
 * are skipped. Once built, the number-to-id map is never rebuilt, so a later loadIdToNumberMap
 * call does not change lookups.
 */
package kd.macc.iba.faf.datasync.exec.impl;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.Spliterators;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.macc.iba.faf.datasource.DatasourceServiceHelper;
import kd.macc.iba.faf.datasource.dto.LoadMemberDTO;
import kd.macc.iba.faf.datasync.exec.data.DataSyncDimension;
import kd.macc.iba.faf.olap.OlapServerDimMemberMetaInfo;

public class BcmSyncDimension extends DataSyncDimension {
    private static final long serialVersionUID = -8814427511421570104L;

    private Long cmmodel;
    private Long sDimensionId;
    private String sDimensionEntityname;

    /**
     * Set only by loadIdToNumberMap, so it holds just the ids passed to the last call that
     * succeeded.
     */
    private Map<Object, String> idToNumber;
    /**
     * Stays null until the first numberToId call, then is kept for the life of the object.
     */
    private Map<String, Object> numberToId;

    public BcmSyncDimension(DynamicObject dynamic) {
        super(dynamic);
    }

    /**
     * The setters must have been called first, because the member load and the query both read
     * cmmodel, sDimensionId and sDimensionEntityname.
     */
    private void loadNumberToId() {
        if (this.idToNumber == null) {
            LoadMemberDTO dto = new LoadMemberDTO();
            dto.setModelId(this.cmmodel);
            dto.setDimId(this.sDimensionId);
            dto.setDimNumber(this.getSourceNumber());
            dto.setDimEntityName(this.sDimensionEntityname);
            Map<String, OlapServerDimMemberMetaInfo> metaInfoMap = DatasourceServiceHelper.loadDimensionMembers(dto);
            Collection<OlapServerDimMemberMetaInfo> values = metaInfoMap.values();
            this.numberToId = new HashMap<>(values.size());
            for (OlapServerDimMemberMetaInfo value : values) {
                // 跳过存储类型为 3 的成员
                if (!"3".equals(value.getStorageType())) {
                    // Members with the same number overwrite each other, so the last one in the
                    // values iteration order is kept.
                    this.numberToId.put(value.getNumber(), value.getId());
                }
            }
        } else {
            // Inverting the cached map covers only the ids requested earlier, so numbers outside
            // them resolve to null. If two ids share a number, the last entry iterated wins.
            Set<Map.Entry<Object, String>> entries = this.idToNumber.entrySet();
            this.numberToId = new HashMap<>(entries.size());
            for (Map.Entry<Object, String> entry : entries) {
                this.numberToId.put(entry.getValue(), entry.getKey());
            }
        }
    }

    public void setCmmodel(Long cmmodel) {
        this.cmmodel = cmmodel;
    }

    public void setsDimensionId(Long sDimensionId) {
        this.sDimensionId = sDimensionId;
    }

    public void setsDimensionEntityname(String sDimensionEntityname) {
        this.sDimensionEntityname = sDimensionEntityname;
    }

    /**
     * Returns number by id for the requested ids, limited to this dimension's members with status
     * "C" and enable "1", and caches the result. Collectors.toMap throws IllegalStateException if
     * two rows carry the same id.
     */
    public Map<Object, String> loadIdToNumberMap(Collection<Object> ids) {
        QFilter filter = new QFilter("dimension", "=", this.sDimensionId).and(new QFilter("id", "in", ids)).and(new QFilter("status", "=", "C")).and(new QFilter("enable", "=", "1"));
        ORM orm = ORM.create();
        DataSet dataSet = orm.queryDataSet("BcmSyncDimension.loadIdToNumberMap", this.sDimensionEntityname, "id,number", filter.toArray());
        Throwable primaryError = null;
        try {
            Map<Object, String> idToNumber = (Map)StreamSupport.stream(Spliterators.spliteratorUnknownSize(dataSet.iterator(), 4), false).collect(Collectors.toMap((row) -> {
                return row.get("id");
            }, (row) -> {
                return row.getString("number");
            }));
            this.idToNumber = idToNumber;
            return idToNumber;
        } catch (Throwable error) {
            primaryError = error;
            throw error;
        } finally {
            if (dataSet != null) {
                // When the body has already failed, a failure while closing is attached as
                // suppressed so that the original error is the one propagated.
                if (primaryError != null) {
                    try {
                        dataSet.close();
                    } catch (Throwable closeError) {
                        primaryError.addSuppressed(closeError);
                    }
                } else {
                    dataSet.close();
                }
            }
        }
    }

    /**
     * Returns null for numbers that are unknown or that were filtered out when the map was built.
     */
    public Object numberToId(String number) {
        if (this.numberToId == null) {
            this.loadNumberToId();
        }
        return this.numberToId.get(number);
    }
}
