/*
 * Fills in the display name of each dimension detail result in place. Results are grouped by
 * dimension id, and each dimension is loaded once from the iba_dimension cache. For
 * database-backed dimension types, queryDimValueName runs one id-to-name query against the
 * dimension's source entity. For every other type, the value's own string is used as its name.
 */
package kd.macc.iba.faf.fas.helper;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.iba.enums.DimensionTypeEnum;
import kd.macc.iba.faf.fas.model.DimensionDetailResult;
import kd.macc.iba.model.anasystem.Dimension;

public final class FasIndexAttributionHelper {

    private FasIndexAttributionHelper() { /* utility class */ }

    public static void processDimValueName(List<DimensionDetailResult> detailResultList) {
        if (CollectionUtils.isEmpty(detailResultList)) {
            return;
        }
        // Grouping means each distinct dimId costs one cached load and at most one query, however
        // many results share it.
        Map<Long, List<DimensionDetailResult>> dimIdResultMap = detailResultList.stream().collect(Collectors.groupingBy(DimensionDetailResult::getDimId));
        for (Map.Entry<Long, List<DimensionDetailResult>> entry : dimIdResultMap.entrySet()) {
            Long dimId = entry.getKey();
            List<DimensionDetailResult> resultList = entry.getValue();
            // 加载维度
            Dimension dimension = new Dimension(BusinessDataServiceHelper.loadSingleFromCache(dimId, "iba_dimension"));
            // 如果是数据库基资料，查询维度值的名称
            if (dimension.getDimensionType().isDataBaseType()) {
                // The list keeps duplicates and keeps the order of the results, and the whole list
                // goes into a single "in" filter.
                List<Object> dimValueList = resultList.stream().map(DimensionDetailResult::getDimValue).collect(Collectors.toList());
                // Other database-backed types read the plain "name" field, while DATABASE and
                // PERIOD take the name field declared in the source entity's metadata.
                String nameProperty = "name";
                if (dimension.getDimensionType() == DimensionTypeEnum.DATABASE || dimension.getDimensionType() == DimensionTypeEnum.PERIOD) {
                    // The cast requires the source entity to be a basedata type, otherwise a
                    // ClassCastException is thrown here.
                    BasedataEntityType entityType = (BasedataEntityType) EntityMetadataCache.getDataEntityType(dimension.getSrcEntityNum());
                    nameProperty = entityType.getNameProperty();
                }
                Map<Object, Object> dimValueNameMap = queryDimValueName(dimension.getSrcEntityNum(), nameProperty, dimValueList);
                resultList.forEach(detailResult -> {
                    if (detailResult.getDimValue() != null) {
                        // The lookup uses equals on the id objects returned by the query, so a
                        // value with no matching row, or with a differently typed id, keeps
                        // whatever name it already had.
                        Object nameValue = dimValueNameMap.get(detailResult.getDimValue());
                        if (nameValue != null) {
                            detailResult.setDimValueName(nameValue.toString());
                        }
                    }
                });
            } else { // 其他维度，维度值即为名称
                resultList.forEach(detailResult -> {
                    if (detailResult.getDimValue() != null) {
                        detailResult.setDimValueName(detailResult.getDimValue().toString());
                    }
                });
            }
        }
    }

    /**
     * Builds the map from a single query that selects only id and the given name field. Keys are
     * the raw id values as returned, and callers look them up with their own dimension values.
     */
    public static Map<Object, Object> queryDimValueName(String srcEntityNum, String nameProperty, Collection<Object> dimValueList) {
        QFilter idQFilter = new QFilter("id", "in", dimValueList);
        DynamicObjectCollection dimValueCollection = QueryServiceHelper.query(srcEntityNum, "id," + nameProperty, idQFilter.toArray());
        return dimValueCollection.stream().collect(Collectors.toMap(item -> item.get("id"), item -> item.get(nameProperty)));
    }
}
