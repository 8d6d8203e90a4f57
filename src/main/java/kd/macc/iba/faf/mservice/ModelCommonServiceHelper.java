/*
 * Derives an analysis model's data table number and name from the fields that match its database
 * type: ClickHouse models use the ck fields, all others the plain ones.
 */
package kd.macc.iba.faf.mservice;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.macc.iba.faf.designer.enums.DataBaseType;

/**
 * 分析模型数据表的编号与名称。
 * 模型按数据库类型保存表编号（关系型数据库 tablenumber，ClickHouse tablenumberck）与表名称
 * （tablename、tablenameck）；数据表实体编号为 "iba_" 加表编号，如 iba_dynsales，明细表再加 "_d"。
 */
public class ModelCommonServiceHelper {

    private static final String PREFIX = "iba_";

    /**
     * 按模型的数据库类型取表编号
     */
    public static String getTableNumberView(DynamicObject model) {
        return getTableNumberView(DataBaseType.getEnum(model), model);
    }

    /**
     * 按数据库类型取数据表实体编号，未设置表编号时为空文本
     */
    public static String getTableNumberView(DataBaseType dataBaseType, DynamicObject model) {
        String number = DataBaseType.ClickHouse == dataBaseType ? model.getString("tablenumberck") : model.getString("tablenumber");
        // Unlike the name, the number is not trimmed; a tablenumber of "sales" gives "iba_sales",
        // a blank one gives "".
        return StringUtils.isBlank(number) ? "" : PREFIX + number;
    }

    public static String getTableNameView(DynamicObject model) {
        return getTableNameView(DataBaseType.getEnum(model), model);
    }

    /**
     * 按数据库类型取表名称，未设置时为空文本
     */
    public static String getTableNameView(DataBaseType dataBaseType, DynamicObject model) {
        String name = DataBaseType.ClickHouse == dataBaseType ? model.getString("tablenameck") : model.getString("tablename");
        // Only null becomes empty; a blank name is returned as it is.
        return name == null ? "" : name;
    }

    /**
     * 汇总数据表的实体编号；模型还没有表编号时为空文本
     */
    public static String getTableNumber(DynamicObject model) {
        // Same result as getTableNumberView(model), so it also follows the model's database type.
        return getTableNumberView(model);
    }

    /**
     * 数据表是否做了水平分表。数据都在一个库里，没有分表。
     */
    public static boolean isShardingEntity(String entityNumber) {
        // Answers false whatever the entity number.
        return false;
    }
}
