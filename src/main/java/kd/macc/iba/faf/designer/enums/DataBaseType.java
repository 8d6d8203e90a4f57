/*
 * The databases a model's tables can live in, stored in a model's "databasetype" field by code:
 * the default relational database ("0") or ClickHouse ("1") for analysis models, and the fixed
 * types of index models ("2") and value-fetch models ("3"), which always use the default database.
 * getDBRoute names the route their SQL runs on.
 */
package kd.macc.iba.faf.designer.enums;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.macc.iba.faf.enums.FAFCodeEnum;

public enum DataBaseType implements FAFCodeEnum {

    DEFAULT("0", "关系型数据库", "DataBaseType_0", "fias"),
    ClickHouse("1", "ClickHouse", "DataBaseType_1", "faf_ck"),
    DEFAULT_INDEX("2", "关系型数据库", "DataBaseType_0", "fias"),
    DEFAULT_GETV("3", "关系型数据库", "DataBaseType_0", "fias");

    private final String code;
    private final String text;
    private final String textKey;
    private final String dbRoute;

    DataBaseType(String code, String text, String textKey, String dbRoute) {
        this.code = code;
        this.text = text;
        this.textKey = textKey;
        this.dbRoute = dbRoute;
    }

    /**
     * The type an analysis model record names in "databasetype"; a blank value is the default
     * database.
     */
    public static DataBaseType getEnum(DynamicObject model) {
        String code = model.getString("databasetype");
        if (StringUtils.isBlank(code)) {
            return DEFAULT;
        }
        for (DataBaseType value : values()) {
            if (value.code.equals(code)) {
                return value;
            }
        }
        throw new KDBizException("unknown database type " + code);
    }

    @Override
    public String getCode() {
        return code;
    }

    public String getText() {
        return ResManager.loadKDString(text, textKey, "macc-faf-business");
    }

    public String getDBRoute() {
        return dbRoute;
    }
}
