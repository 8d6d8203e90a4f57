/*
 * The system fields the designers add to model tables beside the model's own columns, each with
 * its kind and caption. createField gives a new designer field keyed by the constant's name, in
 * column "f" + name: status and id fields hold whole numbers, dimhash, importbatch, sourceformid
 * and index_valuetype hold text, createtime a date and time, index_value a decimal.
 */
package kd.macc.iba.faf.designer.enums;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.metadata.entity.commonfield.DateTimeField;
import kd.bos.metadata.entity.commonfield.DecimalField;
import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.metadata.entity.commonfield.LongField;
import kd.bos.metadata.entity.commonfield.TextField;

public enum FieldLang {

    _markpass(Kind.LONG, "标记"),
    createtime(Kind.DATETIME, "创建时间"),
    dimhash(Kind.TEXT, "维度哈希"),
    importbatch(Kind.TEXT, "导入批次"),
    collectstatus(Kind.LONG, "汇总状态"),
    operationstatus(Kind.LONG, "操作状态"),
    offstatus(Kind.LONG, "抵销状态"),
    datastatus(Kind.LONG, "数据状态"),
    situationtype(Kind.LONG, "情景类型"),
    del(Kind.LONG, "删除标识"),
    summaryid(Kind.LONG, "汇总行ID"),
    sourcebillid(Kind.LONG, "来源单据ID"),
    execlogid(Kind.LONG, "执行日志ID"),
    subexeclogid(Kind.LONG, "子执行日志ID"),
    execparentbillid(Kind.LONG, "执行父单据ID"),
    sourceformid(Kind.TEXT, "来源单据"),
    createstamp(Kind.LONG, "创建时间戳"),
    index_pk(Kind.LONG, "指标"),
    index_valuetype(Kind.TEXT, "指标数据类型"),
    index_value(Kind.DECIMAL, "数值");

    private enum Kind { LONG, TEXT, DATETIME, DECIMAL }

    private final Kind kind;
    private final String caption;

    FieldLang(Kind kind, String caption) {
        this.kind = kind;
        this.caption = caption;
    }

    public Field<?> createField() {
        Field<?> field;
        switch (kind) {
            case TEXT:
                field = new TextField();
                break;
            case DATETIME:
                field = new DateTimeField();
                break;
            case DECIMAL:
                DecimalField decimal = new DecimalField();
                decimal.setPrecision(38);
                decimal.setScale(10);
                decimal.setDefValue(BigDecimal.ZERO);
                field = decimal;
                break;
            default:
                field = new LongField();
        }
        field.setKey(name());
        field.setFieldName("f" + name());
        field.setName(new LocaleString(ResManager.loadKDString(caption, "FieldLang_" + name(), "macc-faf-business")));
        return field;
    }
}
