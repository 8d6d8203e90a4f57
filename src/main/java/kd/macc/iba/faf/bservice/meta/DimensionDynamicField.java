/*
 * Wraps a dimension record and turns it into a form field definition whose kind follows the
 * dimension type. The record supplies the key, the f-prefixed column name and the localized
 * display name. Depending on the type, the field becomes an assistant-data, basedata, combo, text
 * or date-time field. The built field is cached, so later calls return the same object, and it is
 * always marked as required.
 */
package kd.macc.iba.faf.bservice.meta;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.exception.KDBizException;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.entity.businessfield.AssistantField;
import kd.bos.metadata.entity.businessfield.BasedataField;
import kd.bos.metadata.entity.commonfield.ComboField;
import kd.bos.metadata.entity.commonfield.ComboItem;
import kd.bos.metadata.entity.commonfield.DateTimeField;
import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.metadata.entity.commonfield.TextField;
import kd.macc.iba.faf.bservice.BusinessDynamic;
import kd.macc.iba.faf.designer.meta.ColumnProp;
import kd.macc.iba.faf.designer.meta.MetaUtil;
import kd.macc.iba.faf.enums.FAFDimensionTypeEnum;

/**
 * <p>
 * 维度动态字段 </p>
 */
public class DimensionDynamicField extends BusinessDynamic implements ColumnProp {

    private static final long serialVersionUID = 5958325701142904036L;
    /**
     * Cache filled on the first createField call. Later calls reuse it, so changes to the record
     * after that are not reflected.
     */
    private Field<?> field;

    public DimensionDynamicField(DynamicObject dynamic) {
        super(dynamic);
    }

    public DynamicObject getDimension() {
        return getDynamic();
    }

    public FAFDimensionTypeEnum getDimensiontype() {
        // A missing record yields null, and createField then reaches its unsupported-type branch.
        if (this.getDimension() == null) {
            return null;
        }
        return FAFDimensionTypeEnum.getEnum(getDimension().getString("dimensiontype"));
    }

    /**
     * DATABASE dimensions read the referenced entity number from dimensionsource_id. ASSISTANTDATA
     * and PERIOD use fixed entity numbers, and every other type returns null.
     */
    public String getBaseEntityNumber() {
        FAFDimensionTypeEnum dimensionTypeEnum = this.getDimensiontype();
        String entityNumber = null;
        if (dimensionTypeEnum == null) {
            return null;
        }
        switch (dimensionTypeEnum) {
            case DATABASE:
                entityNumber = getDimension().getString("dimensionsource_id");
                break;
            case ASSISTANTDATA:
                entityNumber = "bos_assistantdata_detail";
                break;
            case PERIOD:
                entityNumber = "iba_analysisperiod";
                break;
            default:
                break;
        }
        return entityNumber;
    }

    /**
     * Reads the assistant-data type id from assistantsource_id. createField turns it into the
     * string id of the assistant type.
     */
    public Long getAssistanttype() {
        //辅助资料类型
        return getDimension().getLong("assistantsource_id");
    }

    /**
     * Each entryentityenums row becomes one combo item, with the row index as its sequence, title
     * as its caption and value as its stored value. An empty collection gives an empty list.
     */
    private List<ComboItem> getComboItemList() {
        DynamicObjectCollection collection = getDimension().getDynamicObjectCollection("entryentityenums");
        List<ComboItem> comboItems = new ArrayList<>(collection.size());
        for (int i = 0; i < collection.size(); i++) {
            DynamicObject dynamic = (DynamicObject) collection.get(i);
            comboItems.add(new ComboItem(i, new LocaleString(dynamic.getString("title")), dynamic.getString("value")));
        }
        return comboItems;
    }

    @Override
    public String getKey() {
        return this.getDimension().getString("number");
    }

    @Override
    public String getFieldName() {
        // For example, the dimension number dept gives the column name fdept.
        return String.format("f%s", getKey());
    }

    @Override
    public LocaleString getDisplayName() {
        return MetaUtil.toLocaleString(this.getDimension().getLocaleString("name"));
    }

    /**
     * Chooses the field by checking the types in order: ASSISTANTDATA, then DATABASE via eqScene,
     * then DENUMS, OTHER, and DATE via eqScene. Any other type raises KDBizException.
     */
    @Override
    public Field<?> createField() {
        if (this.field == null) {
            final FAFDimensionTypeEnum dimensiontype = this.getDimensiontype();
            if (FAFDimensionTypeEnum.ASSISTANTDATA.eq(dimensiontype)) {
                AssistantField assistantField = new AssistantField();
                assistantField.setKey(this.getKey());
                assistantField.setFieldName(this.getFieldName());
                assistantField.setDisplayProp("name");
                assistantField.setName(this.getDisplayName());
                assistantField.setAsstTypeId(String.valueOf(this.getAssistanttype()));
                this.field = assistantField;
            } else if (FAFDimensionTypeEnum.DATABASE.eqScene(dimensiontype)) {
                BasedataField basedataField = new BasedataField();
                basedataField.setKey(this.getKey());
                basedataField.setFieldName(this.getFieldName());
                basedataField.setName(this.getDisplayName());
                basedataField.setDisplayProp("name");
                // Looks up the metadata id of the entity number returned by getBaseEntityNumber,
                // so the basedata field points at the entity configured for the dimension.
                basedataField.setBaseEntityId(MetadataDao.getIdByNumber(this.getBaseEntityNumber(), MetaCategory.Entity));
                this.field = basedataField;
            } else if (FAFDimensionTypeEnum.DENUMS.eq(dimensiontype)) {
                ComboField comboField = new ComboField();
                comboField.setKey(this.getKey());
                comboField.setFieldName(this.getFieldName());
                comboField.setName(this.getDisplayName());
                comboField.setItems(this.getComboItemList());
                this.field = comboField;
            } else if (FAFDimensionTypeEnum.OTHER.eq(dimensiontype)) {
                TextField textField = new TextField();
                textField.setKey(this.getKey());
                textField.setFieldName(this.getFieldName());
                textField.setName(this.getDisplayName());
                // Free-text dimensions are capped at 255 characters.
                textField.setMaxLength(255);
                this.field = textField;
            } else if (FAFDimensionTypeEnum.DATE.eqScene(dimensiontype)) {
                DateTimeField dateField = new DateTimeField();
                dateField.setKey(this.getKey());
                dateField.setFieldName(this.getFieldName());
                dateField.setName(this.getDisplayName());
                this.field = dateField;
            } else {
                throw new KDBizException("not support this type dimension.");
            }
        }
        // Runs on every call, cached or not, so the field returned is always required.
        this.field.setMustInput(true);
        return this.field;
    }
}
