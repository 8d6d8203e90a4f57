/*
 * Kind of a node in a value tree scheme's tree (iba_valuetreeschema.indexdatainfo_tag): an index card or an
 * operator standing between two cards of its parent's formula.
 */
package kd.macc.iba.enums;

public enum ValueTreeNodeType {
    /** 指标卡片 */
    CARD("card"),
    /** 运算符 */
    OPERATOR("operator");

    private final String code;

    ValueTreeNodeType(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }

    /**
     * 按编码取节点类型，未知编码视为指标卡片
     */
    public static ValueTreeNodeType getByCode(String code) {
        return OPERATOR.code.equals(code) ? OPERATOR : CARD;
    }
}
