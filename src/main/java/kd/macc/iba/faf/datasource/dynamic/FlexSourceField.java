/*
 * Describes one accounting-dimension (flex) field of a data source and turns it into an ORM query
 * input that reads the field's values. The wrapped FlexProp's flex type id picks the backing form,
 * the selected value column and the filter key. The value type decides between a "_txt" or "_bd"
 * form and between string and long column types. The flexfield value must be set before
 * getOrmInput, since it serves as both the column alias and the filter value. Any flex type id
 * other than 1 or 2 raises KDBizException in every form-related method.
 */
package kd.macc.iba.faf.datasource.dynamic;

import java.io.Serializable;
import java.util.Objects;

import kd.bos.algo.DataType;
import kd.bos.algo.input.OrmInput;
import kd.bos.entity.property.FlexProp;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;

/**
 * 核算维度字段
 */
public class FlexSourceField implements Serializable {
    private static final long serialVersionUID = -2385297449645912595L;
    private final FlexProp prop;
    private String number;// 字段名称
    private String name;// 字段标识
    private String flexfield;// 引出字段
    private String valuetype;// 字段类型 3 : string / 其他 : long
    private String valuesource;// 基础资料 对象标识
    private Long assistanttype;// 核算类型 Id / 核算项目多值
    private String datatype;// 数据类型  核算项目多值

    public FlexSourceField(FlexProp prop) {
        this.prop = prop;
    }

    /**
     * Combines two choices: type id 1 gives "bd_flexauxprop" and 2 gives "gl_assist". Value type
     * "3" then appends "_txt", and any other value, null included, appends "_bd". For example,
     * type 2 with value type "1" yields "gl_assist_bd".
     */
    public String getFormNumber() {
        String formNumber;
        if (Objects.equals(prop.getFlexTypeId(), 1)) {
            formNumber = "bd_flexauxprop";
        } else if (Objects.equals(prop.getFlexTypeId(), 2)) {
            formNumber = "gl_assist";
        } else {
            throw new KDBizException("not support FlexProp " + prop.getName());
        }
        if (Objects.equals(this.getValuetype(), "3")) { //文本型
            return formNumber + "_txt";
        }
        return formNumber + "_bd";
    }

    /**
     * 获取核算维度字段信息
     */
    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    /**
     * 获取核算维度字段标识
     */
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * 获取核算维度引出字段
     */
    public String getFlexfield() {
        return flexfield;
    }

    public void setFlexfield(String flexfield) {
        this.flexfield = flexfield;
    }

    /**
     * 获取核算维度字段值类型
     */
    public String getValuetype() {
        return valuetype;
    }

    public void setValuetype(String valuetype) {
        this.valuetype = valuetype;
    }

    /**
     * Uses the same value-type test as getFormNumber, so the "_txt" form and the string column
     * always go together and must be changed together.
     */
    public DataType getDataType() {
        if (Objects.equals(this.getValuetype(), "3")) { //文本型
            return DataType.StringType;
        }
        return DataType.LongType;
    }

    /**
     * 获取核算维度字段取值来源（基础资料id）
     */
    public String getValuesource() {
        return valuesource;
    }

    public void setValuesource(String valuesource) {
        this.valuesource = valuesource;
    }

    public Long getAssistanttype() {
        return assistanttype;
    }

    public void setAssistanttype(Long assistanttype) {
        this.assistanttype = assistanttype;
    }

    public String getDatatype() {
        return datatype;
    }

    public void setDatatype(String datatype) {
        this.datatype = datatype;
    }

    public FlexProp getProp() {
        return prop;
    }

    /**
     * Selects the hg column plus the value column renamed to the flexfield, filtered on rows whose
     * type key equals that same flexfield. With type 1 and flexfield "f1", this reads hg and
     * auxpropval as f1 where auxproptype = f1.
     */
    public OrmInput getOrmInput() {
        String formNumber = this.getFormNumber();
        return new OrmInput("faf-sync-data-flex", formNumber, this.getTableSelectFiled(), new QFilter(this.getTableFlexfieldKey(), "=", this.getFlexfield()).toArray());
    }

    /**
     * The alias makes the value column carry the flexfield name in the resulting rows, so later
     * steps can refer to the value by that name.
     */
    private String getTableSelectFiled() {
        if (Objects.equals(prop.getFlexTypeId(), 1)) {
            return "hg, auxpropval as " + getFlexfield();
        }
        if (Objects.equals(prop.getFlexTypeId(), 2)) {
            return "hg, assval as " + getFlexfield();
        }
        throw new KDBizException("not support FlexProp " + prop.getName());
    }

    private String getTableFlexfieldKey() {
        if (Objects.equals(prop.getFlexTypeId(), 1)) {
            return "auxproptype";
        }
        if (Objects.equals(prop.getFlexTypeId(), 2)) {
            return "asstype";
        }
        throw new KDBizException("not support FlexProp " + prop.getName());
    }
}
