/*
 * Stand-in for the platform's drop-down report column (kd.bos.entity.report.ComboReportColumn): a
 * report column with its choices, how a choice shows and the field property behind it.
 */
package kd.bos.entity.report;

import java.util.List;

import kd.bos.entity.ValueMapItem;
import kd.bos.entity.property.ComboProp;

public class ComboReportColumn extends ReportColumn {

    private static final long serialVersionUID = 1L;

    private int comboShowStyle;
    private List<ValueMapItem> comboItems;
    private transient ComboProp fieldProperty;

    public int getComboShowStyle() { return comboShowStyle; }
    public void setComboShowStyle(int comboShowStyle) { this.comboShowStyle = comboShowStyle; }
    public List<ValueMapItem> getComboItems() { return comboItems; }
    public void setComboItems(List<ValueMapItem> comboItems) { this.comboItems = comboItems; }
    public ComboProp getFieldProperty() { return fieldProperty; }
    public void setFieldProperty(ComboProp fieldProperty) { this.fieldProperty = fieldProperty; }
}
