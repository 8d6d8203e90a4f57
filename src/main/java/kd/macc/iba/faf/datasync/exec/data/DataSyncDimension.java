/*
 * Describes one analysis-model dimension as the sync reads it. It records where the value comes
 * from in the source: a plain field, a property of a referenced field, or a flexible field. It
 * also records the data type and how the value is selected. It is built either from base data,
 * with the type taken from its dimension type, or from a bare number and type for extension
 * dimensions. The source field name starts as the number and is replaced once dimensionfield is
 * set. From these settings it builds a period date filter, a join to the flexible field
 * combination and the DataSyncTransfer used to convert rows.
 */
package kd.macc.iba.faf.datasync.exec.data;

import java.util.Calendar;
import java.util.Date;
import java.util.Set;

import org.apache.commons.lang3.time.DateUtils;

import kd.bos.algo.DataType;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.ItemClassProp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.iba.faf.algox.FAFJoinLinkInfo;
import kd.macc.iba.faf.datasource.dynamic.FlexSourceField;
import kd.macc.iba.faf.datasync.util.FAFDataSyncUtil;
import kd.macc.iba.faf.enums.DimensionTypeEnum;
import kd.macc.iba.faf.util.EntityUtils;

/**
 * 取数维度：分析模型维度及其在数据源上的取数设置
 */
public class DataSyncDimension extends DataSync {

    private static final long serialVersionUID = -4358318465016632520L;

    /**
     * 维度编号（没有维度基础资料的扩展维度使用）
     */
    private final String number;

    /**
     * May be null. createSyncTransfer then keeps the default value as text.
     */
    private final DataType dataType;

    /**
     * 选取方式，见 DimensionSelectTypeEnum；"A" 为虚拟维度
     */
    private String selectType;

    /**
     * Used only when selectType is "3".
     */
    private String defaultValue;

    /**
     * 取数方案上配置的源字段，"字段-属性" 表示引用字段的属性
     */
    private String dimensionfield;

    /**
     * Field read from the source. It starts as the number and follows dimensionfield.
     */
    private String sourceNumber;

    /**
     * Its class decides the behaviour: DateTimeProp enables the period filter, BasedataProp names
     * the referenced entity, and ItemClassProp adds the type-property lookup.
     */
    private IDataEntityProperty sourceProperty;

    /**
     * When set, the transfer and mappings read this flexible field instead of sourceNumber.
     */
    private FlexSourceField sourceFlexField;

    public DataSyncDimension(DynamicObject dynamic) {
        super(dynamic);
        // The number comes from the base data here, so the own number stays null.
        this.number = null;
        this.dataType = FAFDataSyncUtil.getDimensionDataType(DimensionTypeEnum.getEnum(dynamic.getString("dimensiontype")));
        this.sourceNumber = dynamic.getString("number");
    }

    public DataSyncDimension(String number, DataType dataType) {
        // No base data: dynamic is null, and the overriding accessors below allow for that.
        super(null);
        this.number = number;
        this.dataType = dataType;
        this.sourceNumber = number;
    }

    @Override
    public String getNumber() {
        // The own number is used only for the extension form.
        return number != null ? number : super.getNumber();
    }

    @Override
    public Object getPkValue() {
        return dynamic == null ? null : dynamic.getPkValue();
    }

    public DataType getDataType() {
        return dataType;
    }

    public String getSelectType() {
        return selectType;
    }

    public void setSelectType(String selectType) {
        this.selectType = selectType;
    }

    public String getDefaultValue() {
        return defaultValue;
    }

    public void setDefaultValue(String defaultValue) {
        this.defaultValue = defaultValue;
    }

    public String getDimensionfield() {
        return dimensionfield;
    }

    /**
     * 源字段 "customer-name"：取数字段为 customer，引用属性为 name
     */
    public void setDimensionfield(String dimensionfield) {
        this.dimensionfield = dimensionfield;
        if (StringUtils.isNotEmpty(dimensionfield)) {
            // Empty text leaves sourceNumber as it was. Text without '-' is used whole.
            this.sourceNumber = dimensionfield.split("-")[0];
        }
    }

    public String getSourceNumber() {
        return sourceNumber;
    }

    public void setSourceNumber(String sourceNumber) {
        this.sourceNumber = sourceNumber;
    }

    public IDataEntityProperty getSourceProperty() {
        return sourceProperty;
    }

    public void setSourceProperty(IDataEntityProperty sourceProperty) {
        this.sourceProperty = sourceProperty;
    }

    public FlexSourceField getFlexField() {
        return sourceFlexField;
    }

    public void setSourceFlexField(FlexSourceField sourceFlexField) {
        this.sourceFlexField = sourceFlexField;
    }

    /**
     * 引用字段的属性，如 "customer-name" 中的 name
     */
    public String getSourceRefField() {
        // Everything after the first '-' is returned, so "a-b-c" gives "b-c".
        if (StringUtils.isEmpty(dimensionfield) || !dimensionfield.contains("-")) {
            return null;
        }
        return dimensionfield.substring(dimensionfield.indexOf('-') + 1);
    }

    /**
     * 源字段引用的实体
     */
    public String getSourceRefFieldEntityname() {
        if (sourceProperty instanceof BasedataProp) {
            return ((BasedataProp) sourceProperty).getBaseEntityId();
        }
        return null;
    }

    /**
     * 维度取值来源实体
     */
    public String getSourceEntityname() {
        return dynamic == null ? null : dynamic.getString("dimensionsource_id");
    }

    /**
     * 源字段为日期时，按期间的起止日期过滤；其他情况返回 null
     */
    public QFilter getQFilter(Set<Long> periodIdSet) {
        // Only date fields get a period filter.
        if (!(sourceProperty instanceof DateTimeProp)) {
            return null;
        }
        String entityname = getSourceEntityname();
        String beginField;
        // The two period entities name their start date differently. Any other source gives no
        // filter.
        if ("bd_period".equals(entityname)) {
            beginField = "begindate";
        } else if ("iba_analysisperiod".equals(entityname)) {
            beginField = "startdate";
        } else {
            return null;
        }
        QFilter qFilter = null;
        // One range per period found. An empty id set or no matching periods gives null.
        for (DynamicObject period : QueryServiceHelper.query(entityname, beginField + ",enddate", new QFilter("id", "in", periodIdSet).toArray())) {
            Date begin = period.getDate(beginField);
            // Up to the start of the day after the end date, so any time on the end date matches.
            Date end = DateUtils.addDays(DateUtils.truncate(period.getDate("enddate"), Calendar.DATE), 1);
            QFilter one = new QFilter(sourceNumber, ">=", begin).and(sourceNumber, "<", end);
            if (qFilter == null) {
                qFilter = one;
            } else {
                // Later periods are joined to the first range with or.
                qFilter.or(one);
            }
        }
        return qFilter;
    }

    /**
     * 核算维度的关联：源字段关联核算维度组合的 hg，带出以引出字段命名的值
     */
    public FAFJoinLinkInfo getFlexFieldJoinInfo() {
        // Call only when sourceFlexField is set. The join matches sourceNumber to hg and brings in
        // the flexible field with its data type.
        FAFJoinLinkInfo linkInfo = new FAFJoinLinkInfo();
        linkInfo.setEntityName(sourceFlexField.getFormNumber());
        linkInfo.setLeftField(sourceNumber);
        linkInfo.setRightField("hg");
        linkInfo.addLinkField(sourceFlexField.getFlexfield(), sourceFlexField.getDataType());
        return linkInfo;
    }

    /**
     * 维度的取数转换：选取方式即转换方式
     */
    public DataSyncTransfer createSyncTransfer() {
        DataSyncTransfer transfer = new DataSyncTransfer(getNumber(), dataType);
        // An empty selectType defaults to transfer type "1".
        transfer.setTransferType(StringUtils.isEmpty(selectType) ? "1" : selectType);
        // Flexible-field dimensions read the field the join brings in, not sourceNumber.
        transfer.setSourceFieldName(sourceFlexField != null ? sourceFlexField.getFlexfield() : sourceNumber);
        if ("3".equals(selectType)) {
            // Type "3" carries a fixed value: the default text converted to the dimension type, or
            // left as text when there is no type.
            transfer.setValue(dataType == null ? defaultValue : DataType.convertValue(dataType, defaultValue));
        }
        // For item-class fields the transfer also gets the field holding the item type and the
        // entity of the target value. If no root entity is found, neither is set.
        if (sourceProperty instanceof ItemClassProp) {
            MainEntityType rootEntityType = EntityUtils.getRootEntityType((ItemClassProp) sourceProperty);
            if (rootEntityType != null) {
                transfer.setSourceFieldTypePropName(EntityUtils.getTypePropName(rootEntityType.getName(), sourceNumber));
                transfer.setTargetFieldEntityname(getSourceEntityname());
            }
        }
        return transfer;
    }
}
