/*
 * Reads a data sync scheme from the cache and turns each of its dimension rows that takes its
 * value by mapping into a DTO. Each DTO holds the target dimension's number, its source
 * dimensions' numbers and the mapping's member rows. For each row, DataSyncMapping is given the
 * mapping record, the target number and the built source dimensions. It then supplies the
 * source-to-target rows, which are copied into the DTO.
 */
package kd.macc.iba.faf.engine.task.impl;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.macc.iba.faf.datasync.BusinessDynamicObjectFactory;
import kd.macc.iba.faf.datasync.exec.data.DataSyncDimension;
import kd.macc.iba.faf.datasync.exec.data.DataSyncMapping;
import kd.macc.iba.faf.dto.MappingRelationShipDTO;

/**
 * 取数任务的构建
 */
public class FAFDataSyncTaskBuilder {

    /**
     * 取数方案中按映射取值（选取方式 2）的维度的映射关系：目标维度由同一行的源维度值映射得到
     */
    public static List<MappingRelationShipDTO> buildMappingRelationShip(long schemeId) {
        List<MappingRelationShipDTO> list = new ArrayList<>();
        DynamicObject scheme = BusinessDataServiceHelper.loadSingleFromCache(schemeId, "iba_syncdataschema");
        // A scheme id not found in the cache gives an empty list rather than an error.
        if (scheme == null) {
            return list;
        }
        for (DynamicObject entry : scheme.getDynamicObjectCollection("dimensionmapentry")) {
            DynamicObject mapping = entry.getDynamicObject("mappingrelationship");
            // A row with any other select type is skipped, and so is a mapping-type row with no
            // mapping record. Neither adds a DTO.
            if (!"2".equals(entry.getString("dimensionselecttype")) || mapping == null) {
                continue;
            }
            List<DataSyncDimension> sourceDimensions = new ArrayList<>();
            List<String> sourceNumbers = new ArrayList<>();
            // sourceDimensions and sourceNumbers are filled together in the order of the sourcedim
            // entries, so they match index for index.
            for (DynamicObject sourcedim : mapping.getDynamicObjectCollection("sourcedim")) {
                DataSyncDimension dimension = BusinessDynamicObjectFactory.createDataSyncDimension(sourcedim.get("fbasedataid_id"));
                sourceDimensions.add(dimension);
                sourceNumbers.add(dimension.getNumber());
            }
            String targetNumber = entry.getString("dimension.number");
            DataSyncMapping syncMapping = new DataSyncMapping(mapping, targetNumber);
            syncMapping.setSourceDimensions(sourceDimensions);
            MappingRelationShipDTO dto = new MappingRelationShipDTO(targetNumber, sourceNumbers);
            // Each row's key is a list of source values and its value is the target. Rows are
            // copied one by one into the DTO's map, so a key already there is overwritten.
            for (Map.Entry<List<Object>, Object> row : syncMapping.getSourceToTargetRows().entrySet()) {
                dto.getDimMembersIdMapping().put(row.getKey(), row.getValue());
            }
            list.add(dto);
        }
        return list;
    }
}
