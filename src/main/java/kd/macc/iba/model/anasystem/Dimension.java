/*
 * Wraps one iba_dimension record and turns raw dimension values into primary keys and names. The
 * dimension type decides both the entity holding the values and the DataType they are converted
 * with. parseDimPKValue tries a lookup by number before falling back to a type conversion.
 * queryPKValueNames combines it with one batched name query, while isDimValueEmpty applies the
 * same data type to decide when a value counts as empty.
 */
package kd.macc.iba.model.anasystem;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataType;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.VarcharProp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.iba.enums.DimensionTypeEnum;

/**
 * 分析体系的维度（iba_dimension）：类型、来源实体及取值的数据类型
 */
public class Dimension implements Serializable {

    private static final long serialVersionUID = 1L;

    private final DynamicObject dimensionDy;

    public Dimension(DynamicObject dimensionDy) {
        this.dimensionDy = dimensionDy;
    }

    public DynamicObject getDimensionDy() {
        return dimensionDy;
    }

    public Long getId() {
        return dimensionDy.getLong("id");
    }

    public String getNumber() {
        return dimensionDy.getString("number");
    }

    public String getName() {
        return dimensionDy.getString("name");
    }

    public DimensionTypeEnum getDimensionType() {
        return DimensionTypeEnum.getEnum(dimensionDy.getString("dimensiontype"));
    }

    /**
     * 维度值所在的实体：基础资料为来源实体，辅助资料为辅助资料明细，期间为分析期间；其他类型没有
     */
    public String getSrcEntityNum() {
        DimensionTypeEnum type = getDimensionType();
        // For basedata dimensions the source entity is whatever dimensionsource_id holds; the
        // other branches use fixed entity numbers.
        if (type == DimensionTypeEnum.DATABASE) {
            return dimensionDy.getString("dimensionsource_id");
        }
        if (type == DimensionTypeEnum.ASSISTANTDATA) {
            return "bos_assistantdata_detail";
        }
        if (type == DimensionTypeEnum.PERIOD) {
            return "iba_analysisperiod";
        }
        return null;
    }

    /**
     * 维度值所在实体的名称属性，不是基础资料时为 name
     */
    public String getNameProperty() {
        String srcEntityNum = getSrcEntityNum();
        if (srcEntityNum != null) {
            MainEntityType entityType = EntityMetadataCache.getDataEntityType(srcEntityNum);
            // Metadata that is not basedata, or basedata without a name property, falls back to
            // "name".
            if (entityType instanceof BasedataEntityType && ((BasedataEntityType) entityType).getNameProperty() != null) {
                return ((BasedataEntityType) entityType).getNameProperty();
            }
        }
        return "name";
    }

    /**
     * 维度值转主键值：有来源实体的维度按编码找来源记录取其主键，找不到时按主键的数据类型转换原值；其他维度按数据类型转换
     */
    public Object parseDimPKValue(Object dimValue) {
        String srcEntityNum = getSrcEntityNum();
        if (srcEntityNum != null && dimValue != null) {
            // A match by number wins over reading the value as an id: with value "1001" and a
            // source record numbered "1001", that record's id is returned.
            DynamicObject found = QueryServiceHelper.queryOne(srcEntityNum, "id", new QFilter("number", "=", String.valueOf(dimValue)).toArray());
            if (found != null) {
                return found.get("id");
            }
        }
        // When no record matches, or there is no source entity, the raw value is converted: for a
        // period dimension "42" becomes the Long 42. null stays null.
        return dimValue == null ? null : getDataType().convertValue(dimValue);
    }

    /**
     * 维度值的数据类型：基础资料按来源实体主键，辅助资料与期间为长整数，日期为日期，其他为文本
     */
    public DataType getDataType() {
        DimensionTypeEnum type = getDimensionType();
        if (type == DimensionTypeEnum.DATABASE) {
            // Needs a source entity: a varchar primary key gives StringType, any other key
            // LongType.
            return EntityMetadataCache.getDataEntityType(getSrcEntityNum()).getPrimaryKey() instanceof VarcharProp
                    ? DataType.StringType : DataType.LongType;
        }
        if (type == DimensionTypeEnum.ASSISTANTDATA || type == DimensionTypeEnum.PERIOD) {
            return DataType.LongType;
        }
        if (type == DimensionTypeEnum.DATE) {
            return DataType.DateType;
        }
        return DataType.StringType;
    }

    public Object[] parseDimPKValues(Object[] dimValues) {
        // Same length and order as the input; a null element gives a null key.
        Object[] pkValues = new Object[dimValues.length];
        for (int i = 0; i < dimValues.length; i++) {
            pkValues[i] = parseDimPKValue(dimValues[i]);
        }
        return pkValues;
    }

    /**
     * 维度值及其名称（{主键, 名称}），按传入顺序；来源资料中找不到的值以值本身为名称，无来源资料的维度亦然
     */
    public List<Object[]> queryPKValueNames(Object[] dimValues) {
        List<Object[]> valueNames = new ArrayList<>(dimValues.length);
        String srcEntityNum = getSrcEntityNum();
        Map<Object, String> names = new HashMap<>(dimValues.length);
        Object[] pkValues = parseDimPKValues(dimValues);
        // No query is made without a source entity or for an empty array.
        if (srcEntityNum != null && pkValues.length > 0) {
            String nameProperty = getNameProperty();
            DataType dataType = getDataType();
            for (DynamicObject dy : QueryServiceHelper.query(srcEntityNum, "id," + nameProperty,
                    new QFilter("id", "in", pkValues).toArray())) {
                // Ids are converted with the same DataType as the keys from parseDimPKValues, so
                // the map lookups below compare like types, such as Long with Long.
                names.put(dataType.convertValue(dy.get("id")), dy.getString(nameProperty));
            }
        }
        for (Object pkValue : pkValues) {
            String name = names.get(pkValue);
            // A key with no name found takes its own text, and a null key gets "".
            valueNames.add(new Object[]{pkValue, name == null ? dimValueToString(pkValue) : name});
        }
        return valueNames;
    }

    /**
     * 维度值的文本（空值为空串）
     */
    public String dimValueToString(Object dimValue) {
        return dimValue == null ? "" : String.valueOf(dimValue);
    }

    /**
     * 维度值是否为空：null、空串，长整型主键的维度还有0
     */
    public boolean isDimValueEmpty(Object dimValue) {
        if (dimValue == null || String.valueOf(dimValue).trim().isEmpty()) {
            return true;
        }
        // "0" is empty only for long-typed dimensions: a text dimension's "0" is a value, while "
        // " is empty for every type.
        return getDataType() == DataType.LongType && "0".equals(String.valueOf(dimValue).trim());
    }
}
