/*
 * One index of a lineage tree with its values: the original value ("original") and the year-on-year and
 * period-on-period changes ("other", in that order, as MetricQueryUtil.setValueToTree reads them), each
 * named, formatted, with unit and colour.
 */
package kd.macc.iba.compose.service.dto;

import java.util.List;

/**
 * There are no setters, so a node's fields stay as the constructor set them, though the other list
 * is held by reference and not copied.
 */
public class IndexTreeResultNode {

    private String id;

    private String name;

    private boolean isBase;

    /** 评价类型 */
    private String commentType;

    /** 原值 */
    private ValueItem original;

    /** 同比、环比 */
    private List<ValueItem> other;

    public IndexTreeResultNode(String id, String name, boolean isBase, String commentType, ValueItem original, List<ValueItem> other) {
        this.id = id;
        this.name = name;
        this.isBase = isBase;
        this.commentType = commentType;
        this.original = original;
        this.other = other;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    /**
     * Named getIsBase rather than isBase, so bean-style serializers expose the property as isBase.
     */
    public boolean getIsBase() {
        return isBase;
    }

    public String getCommentType() {
        return commentType;
    }

    public ValueItem getOriginal() {
        return original;
    }

    public List<ValueItem> getOther() {
        return other;
    }

    /**
     * value, unit and color start as empty strings rather than null, so a ValueItem built with a
     * name only still yields blank fields.
     */
    public static class ValueItem {

        private String name;

        private String value = "";

        private String unit = "";

        private String color = "";

        public ValueItem(String name) {
            this.name = name;
        }

        /**
         * Whatever value and unit are passed replace the empty defaults, including null.
         */
        public ValueItem(String name, String value, String unit) {
            this.name = name;
            this.value = value;
            this.unit = unit;
        }

        /**
         * Delegates to the three-argument constructor, then overrides the empty colour.
         */
        public ValueItem(String name, String value, String unit, String color) {
            this(name, value, unit);
            this.color = color;
        }

        public String getName() {
            return name;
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
