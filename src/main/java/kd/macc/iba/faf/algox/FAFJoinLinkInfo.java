/*
 * Describes one link join for FAFJoinLinkFunction: an entity name, the left and right key fields,
 * and the typed fields to bring over. Both maps are LinkedHashMaps because their insertion order
 * sets the order of the appended columns, which must match the order of the right row's values
 * after the key.
 */
package kd.macc.iba.faf.algox;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.algo.DataType;

/**
 * 关联信息：左侧字段与右侧字段相等时，把右侧行在关联字段之后的各列依次带到左侧行，
 * 先为关联字段（linkFields），再为子分录字段（subLinkFields）
 */
public class FAFJoinLinkInfo implements Serializable {

    private static final long serialVersionUID = -3019342542386574212L;

    private String entityName;

    private String leftField;

    private String rightField;

    private final Map<String, DataType> linkFields = new LinkedHashMap<>();

    /**
     * Sub-link fields always come after every link field in the result, however the add calls are
     * interleaved.
     */
    private final Map<String, DataType> subLinkFields = new LinkedHashMap<>();

    public String getEntityName() {
        return entityName;
    }

    public void setEntityName(String entityName) {
        this.entityName = entityName;
    }

    public String getLeftField() {
        return leftField;
    }

    public void setLeftField(String leftField) {
        this.leftField = leftField;
    }

    public String getRightField() {
        return rightField;
    }

    public void setRightField(String rightField) {
        this.rightField = rightField;
    }

    public void addLinkField(String field, DataType dataType) {
        // Adding a name again replaces its type but keeps its first position, so the column count
        // does not grow.
        linkFields.put(field, dataType);
    }

    public void addSubLinkField(String field, DataType dataType) {
        subLinkFields.put(field, dataType);
    }

    public Map<String, DataType> getLinkFields() {
        return linkFields;
    }

    public Map<String, DataType> getSubLinkFields() {
        return subLinkFields;
    }
}
