/*
 * Stand-in for the platform's report column (kd.bos.entity.report.ReportColumn): the field it shows,
 * its type (text, decimal, integer, basedata, date, combofield), caption, scale, whether zero shows,
 * and the base data entity of a basedata column.
 */
package kd.bos.entity.report;

import kd.bos.dataentity.entity.LocaleString;

public class ReportColumn extends AbstractReportColumn {

    private static final long serialVersionUID = 1L;

    private String fieldKey;
    private String fieldType;
    private LocaleString caption;
    private int scale;
    private boolean zeroShow;
    private String entityId;

    public String getFieldKey() { return fieldKey; }
    public void setFieldKey(String fieldKey) { this.fieldKey = fieldKey; }
    public String getFieldType() { return fieldType; }
    public void setFieldType(String fieldType) { this.fieldType = fieldType; }
    public LocaleString getCaption() { return caption; }
    public void setCaption(LocaleString caption) { this.caption = caption; }
    public int getScale() { return scale; }
    public void setScale(int scale) { this.scale = scale; }
    public boolean isZeroShow() { return zeroShow; }
    public void setZeroShow(boolean zeroShow) { this.zeroShow = zeroShow; }
    public String getEntityId() { return entityId; }
    public void setEntityId(String entityId) { this.entityId = entityId; }
}
