/*
 * Describes a measure column of an index model as a nullable decimal field, built from the measure
 * record reloaded from the iba_measure cache. Calculated measures, those whose measuretype is "2",
 * are neither mandatory nor importable. They also report a later column position than plain
 * measures.
 */
package kd.macc.iba.faf.designer.model;

import java.math.BigDecimal;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.Features;
import kd.bos.metadata.entity.commonfield.DecimalField;
import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.macc.iba.faf.bservice.BusinessDynamic;
import kd.macc.iba.faf.designer.meta.ColumnProp;
import kd.macc.iba.faf.designer.meta.MetaUtil;

public class MeasureProp extends BusinessDynamic implements ColumnProp {
    private static final long serialVersionUID = 516985543420078472L;


    private MeasureProp(DynamicObject dynamic) {
        super(dynamic);
    }

    public static ColumnProp create(DynamicObject dynamicObject) {
        return new MeasureProp(dynamicObject);
    }

    public DynamicObject getMeasure() {
        // Every call reloads the measure by primary key, so getKey, getDisplayName and isCalc each
        // do their own lookup.
        Object pkValue = getDynamic().getDynamicObject("measure").getPkValue();
        return BusinessDataServiceHelper.loadSingleFromCache(pkValue, "iba_measure");
    }

    @Override
    public String getKey() {
        return getMeasure().getString("number");
    }


    @Override
    public String getFieldName() {
        return String.format("f%s", getKey());
    }

    @Override
    public LocaleString getDisplayName() {
        return MetaUtil.toLocaleString(getMeasure().getLocaleString("name"));
    }

    @Override
    public Field<?> createField() {
        DecimalField field = new DecimalField();
        field.setKey(getKey());// 字段主键。
        field.setFieldName(getFieldName());// 数据库字段的名称。
        field.setName(getDisplayName());
        field.setEnableNull(true);// 允许为空
        field.setPrecision(38);// 长度
        field.setScale(10); // 精度
        // For a calculated measure input is not required and the import feature is turned off.
        if (this.isCalc()) {
            field.setMustInput(false);
            Features features = field.getFeatures();
            features.setImportable(false);
        }
        field.setDefValue(BigDecimal.ZERO);
        return field;
    }

    /**
     * 是否是计算指标。
     *
     * @return true 是计算指标。
     */
    public boolean isCalc() {
        // measuretype 为 2 表示计算量词
        return Objects.equals("2", getMeasure().getString("measuretype"));
    }

    /**
     * 获取指标栏目的位置
     *
     * @return index
     */
    @Override
    public int getIndex() {
        // Plain measures get position 100 and calculated ones 101, so calculated columns sort
        // after plain ones.
        return isCalc() ? 101 : 100;
    }
}
