/*
 * One dimension row of an analysis model (its "dimension" reference and "necessity_dim" role) as a
 * column of the model's tables. The dimension's type decides the field: assistant data, base data
 * (the dimension's source entity, or iba_analysisperiod for a period), drop-down, text or date and
 * time. A required dimension (organisation, period, account) must be filled in, and so must every
 * dimension of a ClickHouse table, whose columns hold no empty values. An index model's dimension row
 * (IndexModelDimensionProp) is a dimension column too, with its own field rules.
 */
package kd.macc.iba.faf.designer.model;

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
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.macc.iba.faf.bservice.BusinessDynamic;
import kd.macc.iba.faf.designer.enums.DataBaseType;
import kd.macc.iba.faf.designer.meta.ColumnProp;
import kd.macc.iba.faf.designer.meta.MetaUtil;
import kd.macc.iba.faf.enums.DimensionNecessityEnum;
import kd.macc.iba.faf.enums.FAFDimensionTypeEnum;

/**
 * Protected so that other dimension rows can extend this column; each instance reads its model
 * entry row and the code of the database type of the table it belongs to.
 */
public class DimensionProp extends BusinessDynamic implements ColumnProp {

    private static final long serialVersionUID = 4083627157360113581L;

    /**
     * createField compares this code with ClickHouse's code, and a null code simply leaves that
     * part of the required rule false.
     */
    private final String dataBaseTypeCode;

    protected DimensionProp(DynamicObject entry, String dataBaseTypeCode) {
        super(entry);
        this.dataBaseTypeCode = dataBaseTypeCode;
    }

    public static DimensionProp create(DynamicObject entry, String dataBaseTypeCode) {
        return new DimensionProp(entry, dataBaseTypeCode);
    }

    /**
     * Loads the referenced dimension through the cache on every call, so getKey, getFieldName and
     * getDisplayName each load it again; a row whose "dimension" reference is empty fails here
     * with a NullPointerException.
     */
    public DynamicObject getDimension() {
        Object pkValue = getDynamic().getDynamicObject("dimension").getPkValue();
        return BusinessDataServiceHelper.loadSingleFromCache(pkValue, "iba_dimension");
    }

    @Override
    public String getKey() {
        return getDimension().getString("number");
    }

    @Override
    public String getFieldName() {
        // The database column is "f" plus the dimension number, so dimension "org" gives column
        // "forg".
        return String.format("f%s", getKey());
    }

    @Override
    public LocaleString getDisplayName() {
        // The name goes through toLocaleString so the caption has a current-language text even
        // when the dimension only has texts in other languages.
        return MetaUtil.toLocaleString(getDimension().getLocaleString("name"));
    }

    @Override
    public Field<?> createField() {
        DynamicObject dimension = getDimension();
        // The dimension type string chooses the field class below; a type that matches none of the
        // branches ends in the exception.
        FAFDimensionTypeEnum type = FAFDimensionTypeEnum.getEnum(dimension.getString("dimensiontype"));
        Field<?> field;
        if (FAFDimensionTypeEnum.ASSISTANTDATA.eq(type)) {
            AssistantField assistant = new AssistantField();
            assistant.setDisplayProp("name");
            // The assistant data type id is the dimension's assistantsource_id, written as a
            // decimal string.
            assistant.setAsstTypeId(String.valueOf(dimension.getLong("assistantsource_id")));
            field = assistant;
        } else if (FAFDimensionTypeEnum.DATABASE.eq(type) || FAFDimensionTypeEnum.PERIOD.eq(type)) {
            // A period always points at iba_analysisperiod; a base data dimension uses the entity
            // number kept in dimensionsource_id, which getIdByNumber turns into the entity id.
            String entity = FAFDimensionTypeEnum.PERIOD.eq(type) ? "iba_analysisperiod" : dimension.getString("dimensionsource_id");
            BasedataField basedata = new BasedataField();
            basedata.setDisplayProp("name");
            basedata.setBaseEntityId(MetadataDao.getIdByNumber(entity, MetaCategory.Entity));
            field = basedata;
        } else if (FAFDimensionTypeEnum.DENUMS.eq(type)) {
            ComboField combo = new ComboField();
            DynamicObjectCollection enums = dimension.getDynamicObjectCollection("entryentityenums");
            List<ComboItem> items = new ArrayList<>(enums.size());
            for (int i = 0; i < enums.size(); i++) {
                // Each entry row becomes one item, in row order, with its row index as sequence,
                // its title as caption and its value as stored value; rows titled A and B with
                // values 1 and 2 give items (0, A, 1) and (1, B, 2).
                items.add(new ComboItem(i, new LocaleString(enums.get(i).getString("title")), enums.get(i).getString("value")));
            }
            combo.setItems(items);
            field = combo;
        } else if (FAFDimensionTypeEnum.OTHER.eq(type)) {
            TextField text = new TextField();
            // Free text is capped at 255 characters per value.
            text.setMaxLength(255);
            field = text;
        } else if (FAFDimensionTypeEnum.DATE.eq(type)) {
            field = new DateTimeField();
        } else {
            throw new KDBizException("not support this type dimension.");
        }
        // Key, column and caption are set after the branches so every field type gets the same
        // ones.
        field.setKey(getKey());
        field.setFieldName(getFieldName());
        field.setName(getDisplayName());
        DimensionNecessityEnum necessity = DimensionNecessityEnum.getEnum(getDynamic().getString("necessity_dim"));
        // For example, on a table of another database type a dimension whose role is none of
        // organisation, period or account stays optional.
        field.setMustInput(DataBaseType.ClickHouse.getCode().equals(dataBaseTypeCode) || necessity == DimensionNecessityEnum.ORG
                || necessity == DimensionNecessityEnum.PERIOD || necessity == DimensionNecessityEnum.ACCOUNT);
        return field;
    }
}
