/*
 * Moves one dimension's value from a source row to a target row, as set by one configuration
 * entry. The column positions are set from outside and stay -1 until then. When the dimension
 * targets a base-data entity, the source value is resolved to a primary key through the link
 * field, using per-instance caches that work in both directions. Otherwise the value is converted
 * to the dimension's data type. A null result falls back to the dimension's default value.
 * isPeriod tells whether this entry is a required period dimension.
 */
package kd.macc.iba.faf.bservice.getv;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.algo.DataType;
import kd.bos.algox.RowX;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.iba.faf.bservice.BusinessDynamic;
import kd.macc.iba.faf.designer.getv.GetVDimension;

public class GetVDimensionSync extends BusinessDynamic {
    private static final long serialVersionUID = -1865796649575850845L;

    /**
     * valToPk and pkToVal are filled together by both lookup methods, so a pair found in one
     * direction is answered from cache in the other.
     */
    protected final Map<Object, Object> valToPk = new HashMap<>(50, 1);

    protected final Map<Object, Object> pkToVal = new HashMap<>(50, 1);
    /**
     * -1 means not yet set, and transfer returns without writing until both positions are set.
     */
    protected int targetFieldIndex = -1;
    protected int sourceFieldIndex = -1;
    protected GetVDimension dimension;
    protected Object[] inValues;
    protected Object[] notInValues;

    //设置取值模型的变量值
    protected Map<String, Object> variableMap;

    public GetVDimensionSync(DynamicObject entry) {
        super(entry);
    }


    public GetVDimension getDimension() {
        if (dimension == null) {
            // Created on first use from "dimension_id" and reused after that.
            dimension = GetVDimension.create(getDynamic().get("dimension_id"));
        }
        return dimension;
    }

    public String getSourceDimensionNumber() {
        return getDynamic().getString("qingdimensionv");
    }

    /**
     * 基础资料专用配置属性
     * 取值匹配字段，为空，取id字段
     */
    protected String getLinkField() {
        String linkfieldv = getDynamic().getString("linkfieldv");
        // A blank link field means "id", which lets getBasedataByPropVal convert the value
        // directly without a query.
        if (StringUtils.isEmpty(linkfieldv)) {
            return "id";
        }

        return linkfieldv;
    }

    public void setSourceFieldIndex(int index) {
        this.sourceFieldIndex = index;
    }

    public void setTargetFieldIndex(int index) {
        this.targetFieldIndex = index;
    }

    public void transfer(RowX row, RowX resultRowX) {
        if (targetFieldIndex == -1
                || sourceFieldIndex == -1) {
            return;
        }
        Object sourceObj = row.get(sourceFieldIndex);
        Object targetObj;
        GetVDimension vDimension = getDimension();

        String targetEntityname = vDimension.getTargetEntityname();

        // A target entity name selects the base-data lookup; without one, the source value is only
        // converted by data type.
        if (StringUtils.isNotBlank(targetEntityname)) {
            targetObj = getBasedataByPropVal(targetEntityname, getLinkField(), sourceObj);
        } else {
            targetObj = DataType.convertValue(getDimension().getDataType(), sourceObj);
        }
        // Covers a blank source value and a failed type conversion that yields null.
        if (targetObj == null) {
            targetObj = vDimension.getDimension().getFieldDefaultValue();
        }

        resultRowX.set(targetFieldIndex, targetObj);
    }

    //获取基础资料 维度值对应的pk
    private Object getBasedataByPropVal(String targetEntityname, String linkField, Object fieldVal) {
        // A blank source value resolves to null, which transfer replaces with the default value.
        if (StringUtils.isBlank(fieldVal)) {
            return null;
        }
        if (StringUtils.isEmpty(linkField) || "id".equals(linkField)) {
            // Linking by id treats the source value as the key itself, after converting it to the
            // dimension's data type.
            return getDimension().getDataType().convertValue(fieldVal);
        } else {
            Object val = valToPk.get(fieldVal);
            if (val == null) {
                QFilter qFilter = new QFilter(linkField, "=", fieldVal)
                        .and(getDimension().getDimension().getOriginQFilter(true));
                // The filter combines equality on the link field with the dimension's own origin
                // filter. At most 2 keys are fetched, which is enough to tell none, one or many.
                List<Object> primaryKeys = QueryServiceHelper.queryPrimaryKeys(targetEntityname, qFilter.toArray(), "id desc", 2);
                if (primaryKeys.isEmpty()) {
                    // No match or more than one match throws KDBizException, which stops the
                    // transfer of the whole row.
                    throw new KDBizException(
                            String.format("来源指标数据，维度：%1$s：%2$s，未关联到记录。", getDimension().getName(), fieldVal));
                } else if (primaryKeys.size() > 1) {
                    throw new KDBizException(
                            String.format("来源指标数据，维度：%1$s：%2$s，关联到多条记录。", getDimension().getName(), fieldVal));
                }
                Object pk = primaryKeys.get(0);
                valToPk.put(fieldVal, pk);
                pkToVal.put(pk, fieldVal);
                return pk;
            } else {
                return val;
            }
        }
    }

    //获取取数关联字段的值
    protected Object getFieldValByPk(String targetEntityname, String qingLinkField, Object pk) {
        Object val = pkToVal.get(pk);
        // A key whose stored value is null looks like a cache miss, so it is loaded again on every
        // call.
        if (val == null) {
            DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingleFromCache(pk, targetEntityname, qingLinkField);
            // A missing record yields null, which is cached under the key but never added to
            // valToPk.
            Object fieldVal = dynamicObject != null ? dynamicObject.get(qingLinkField) : null;
            pkToVal.put(pk, fieldVal);
            if (fieldVal != null) {
                valToPk.put(fieldVal, pk);
            }
            return fieldVal;
        } else {
            return val;
        }
    }


    public void setInValues(Object[] inValues) {
        this.inValues = inValues;
    }


    public void setNotInValues(Object[] notInValues) {
        this.notInValues = notInValues;
    }


    public void setMatchVariable(Map<String, Object> variableMap) {
        this.variableMap = variableMap;
    }


    public boolean isPeriod() {
        String necessitydim = getDynamic().getString("necessitydim");
        String targetEntityname = getDimension().getTargetEntityname();
        // True only when necessitydim is "1" and the target entity is bd_period or
        // iba_analysisperiod.
        return "1".equals(necessitydim) && (Objects.equals("bd_period", targetEntityname) || Objects.equals("iba_analysisperiod", targetEntityname));
    }
}
