/*
 * One index of a lineage tree with its values: the original value and the year-on-year and
 * period-on-period changes, each labelled, formatted, with unit and colour.
 */
package kd.macc.iba.compose.service.dto;

import java.util.List;

public class IndexTreeResultNode {

    private String id;

    private String name;

    private boolean isBase;

    /** 评价类型 */
    private String commentType;

    /** 原值 */
    private ValueItem value;

    /** 同比、环比 */
    private List<ValueItem> compareValues;

    public IndexTreeResultNode(String id, String name, boolean isBase, String commentType, ValueItem value, List<ValueItem> compareValues) {
        this.id = id;
        this.name = name;
        this.isBase = isBase;
        this.commentType = commentType;
        this.value = value;
        this.compareValues = compareValues;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public boolean getIsBase() {
        return isBase;
    }

    public String getCommentType() {
        return commentType;
    }

    public ValueItem getValue() {
        return value;
    }

    public List<ValueItem> getCompareValues() {
        return compareValues;
    }

    public static class ValueItem {

        private String label;

        private String value = "";

        private String unit = "";

        private String color = "";

        public ValueItem(String label) {
            this.label = label;
        }

        public ValueItem(String label, String value, String unit) {
            this.label = label;
            this.value = value;
            this.unit = unit;
        }

        public ValueItem(String label, String value, String unit, String color) {
            this(label, value, unit);
            this.color = color;
        }

        public String getLabel() {
            return label;
        }

        public String getValue() {
            return value;
        }

        public String getUnit() {
            return unit;
        }

        public String getColor() {
            return color;
        }
    }
}
