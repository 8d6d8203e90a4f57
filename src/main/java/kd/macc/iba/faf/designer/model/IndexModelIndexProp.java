/*
 * Describes an index column of an index model as a nullable decimal field whose key and label come
 * from the referenced index record.
 */
package kd.macc.iba.faf.designer.model;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.metadata.entity.commonfield.DecimalField;
import kd.bos.metadata.entity.commonfield.Field;
import kd.macc.iba.faf.bservice.BusinessDynamic;
import kd.macc.iba.faf.designer.meta.ColumnProp;
import kd.macc.iba.faf.designer.meta.MetaUtil;

/**
 * 指标类型
 */
public class IndexModelIndexProp extends BusinessDynamic implements ColumnProp {
    private static final long serialVersionUID = 516985543420078472L;



    private IndexModelIndexProp(DynamicObject dynamic) {
        super(dynamic);
    }

    public static ColumnProp create(DynamicObject dynamicObject) {
        return new IndexModelIndexProp(dynamicObject);
    }

    /**
     * Reads the index reference embedded in the row directly, with no cache reload.
     */
    public DynamicObject getIndexDynamic() {
        return getDynamic().getDynamicObject("index");
    }

    @Override
    public String getKey() {
        return getIndexDynamic().getString("number");
    }


    @Override
    public String getFieldName() {
        return String.format("f%s", getKey());
    }

    @Override
    public LocaleString getDisplayName() {
        return MetaUtil.toLocaleString( getIndexDynamic().getLocaleString("name"));
    }

    @Override
    public Field<?> createField() {
        // A new field is built on every call, with precision 38 and scale 10, so values carry up
        // to 28 integer digits; a default of zero applies while null stays allowed.
        DecimalField field = new DecimalField();
        field.setKey(getKey());// 字段主键。
        field.setFieldName(getFieldName());// 数据库字段的名称。
        field.setName(getDisplayName());
        field.setEnableNull(true);// 允许为空
        field.setPrecision(38);// 长度
        field.setScale(10); // 精度
        field.setDefValue(BigDecimal.ZERO);
        return field;
    }

}
