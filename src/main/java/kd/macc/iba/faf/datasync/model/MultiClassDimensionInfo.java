/*
 * Describes how one multi-class dimension takes an item-class type field from a source entity and
 * maps it onto a target field. All values are fixed by the six-argument constructor except
 * aliasIndex, which has its own setter. getSelectTypeField joins the type field and its alias into
 * a select expression.
 */
package kd.macc.iba.faf.datasync.model;

import java.io.Serializable;

/**
 * 多类别维度明细
 *
 */
public class MultiClassDimensionInfo implements Serializable {

    private String targetField;

    private String targetFieldEntity;

    private String itemClassTypeField;

    private String itemClassTypeAlias;

    /**
     * aliasIndex is the only field the constructors never set; it stays null until setAliasIndex
     * is called.
     */
    private Integer aliasIndex;

    private String sourceEntity;

    private boolean ifOriginalField;

    public MultiClassDimensionInfo(String targetField, String targetFieldEntity, String itemClassTypeAlias, String itemClassTypeField, String sourceEntity, boolean ifOriginalField) {
        this.targetField = targetField;
        this.targetFieldEntity = targetFieldEntity;
        this.itemClassTypeAlias = itemClassTypeAlias;
        this.itemClassTypeField = itemClassTypeField;
        this.sourceEntity = sourceEntity;
        this.ifOriginalField = ifOriginalField;
    }

    /**
     * Leaves every reference null and ifOriginalField false, and only aliasIndex can be set
     * afterwards.
     */
    public MultiClassDimensionInfo() {
    }

    public String getTargetField() {
        return targetField;
    }

    public String getTargetFieldEntity() {
        return targetFieldEntity;
    }

    public String getItemClassTypeAlias() {
        return itemClassTypeAlias;
    }

    public Integer getAliasIndex() {
        return aliasIndex;
    }

    public void setAliasIndex(Integer aliasIndex) {
        this.aliasIndex = aliasIndex;
    }

    public String getItemClassTypeField() {
        return itemClassTypeField;
    }

    /**
     * For example, field "type" with alias "t" gives "type as t"; a null part is printed as the
     * text null.
     */
    public String getSelectTypeField() {
        return itemClassTypeField + " as " + itemClassTypeAlias;
    }

    public String getSourceEntity() {
        return sourceEntity;
    }

    public boolean isIfOriginalField() {
        return ifOriginalField;
    }
}
