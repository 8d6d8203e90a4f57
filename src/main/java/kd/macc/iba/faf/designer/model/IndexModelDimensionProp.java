/*
 * Turns one dimension row of an index model into a column definition for the generated entity
 * metadata. Each access reloads the row's dimension reference from the iba_dimension cache, and
 * its dimension type decides which field kind createField builds: assistant data, base data,
 * combo, text or date. The key and field name come from the dimension number. Reference properties
 * come from the row's fieldnumber list, or else from the base entity's name property. The row's
 * necessitydim code makes the field mandatory and tells whether the column is the organisation or
 * the period dimension.
 */
package kd.macc.iba.faf.designer.model;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.RefProp;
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
import kd.macc.iba.faf.designer.meta.MetaUtil;
import kd.macc.iba.faf.enums.DimensionNecessityEnum;
import kd.macc.iba.faf.enums.FAFDimensionTypeEnum;

public class IndexModelDimensionProp extends DimensionProp {
    private static final long serialVersionUID = 1302235121505312720L;

    /**
     * Field built on the first createField call and returned again on later calls, so the type
     * branch runs once per instance.
     */
    private Field<?> field;

    private IndexModelDimensionProp(DynamicObject dynamic) {
        super(dynamic, null);
    }

    public static IndexModelDimensionProp create(DynamicObject dynamicObject) {
        return new IndexModelDimensionProp(dynamicObject);
    }

    public DynamicObject getDimension() {
        // Only the primary key of the row's dimension reference is used, and the full dimension
        // record is reloaded from cache on every call, so callers that need several attributes pay
        // for repeated lookups.
        Object pkValue = getDynamic().getDynamicObject("dimension").getPkValue();
        return BusinessDataServiceHelper.loadSingleFromCache(pkValue, "iba_dimension");
    }

    public FAFDimensionTypeEnum getDimensiontype() {
        // Returns null when the cached dimension record is not found.
        if (getDimension() == null) {
            return null;
        }
        return FAFDimensionTypeEnum.getEnum(getDimension().getString("dimensiontype"));
    }

    /**
     * 获取维度实体号
     */
    public String getBaseEntityNumber() {
        FAFDimensionTypeEnum dimensionTypeEnum = getDimensiontype();
        if (dimensionTypeEnum == null) {
            return null;
        }
        // Only DATABASE, ASSISTANTDATA and PERIOD map to an entity number; every other type falls
        // to the default branch and returns null.
        switch (dimensionTypeEnum) {
            case DATABASE:
                return getDimension().getString("dimensionsource_id");// 数据库 -》 维度实体号
            case ASSISTANTDATA:
                return "bos_assistantdata_detail";// 辅助资料都放到 辅助资料明细实体  bos_assistantdata_detail
            case PERIOD:
                return "iba_analysisperiod";// 分析期间都放到  iba_analysisperiod
            default:
                // 其它类型（日期、枚举等）没有维度实体
                return null;
        }
    }

    /**
     * 获取辅助资料类型
     */
    public Long getAssistanttype() {
        return getDimension().getLong("assistantsource_id");
    }

    public List<RefProp> getRefProps() {
        String fieldNumberTag = this.getDynamic().getString("fieldnumber");
        // An explicit comma list on the row wins, so "number,name" yields two RefProps, "number"
        // and "name"; each item is trimmed after splitting.
        if (StringUtils.isNotBlank(fieldNumberTag)) {
            return Arrays.stream(fieldNumberTag.trim().split(",")).map(v -> new RefProp(v.trim())).collect(Collectors.toList());
        }

        // Fallback when no list is set: base-data entities contribute their name property, and
        // types without an entity number get an empty list.
        String baseEntityNumber = this.getBaseEntityNumber();
        if (baseEntityNumber != null) {
            MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(baseEntityNumber);
            if (dataEntityType instanceof BasedataEntityType) {
                return Collections.singletonList(new RefProp(((BasedataEntityType) dataEntityType).getNameProperty()));
            }
        }
        return Collections.emptyList();
    }

    private List<ComboItem> getComboItemList() {
        DynamicObjectCollection collection = getDimension().getDynamicObjectCollection("entryentityenums");
        List<ComboItem> comboItems = new ArrayList<>(collection.size());
        // The loop position becomes the combo item's sequence, so items keep the order of the
        // dimension's entryentityenums rows, each pairing its title as caption with its value.
        for (int i = 0; i < collection.size(); i++) {
            DynamicObject dynamic = (DynamicObject) collection.get(i);
            comboItems.add(new ComboItem(i, new LocaleString(dynamic.getString("title")), dynamic.getString("value")));
        }
        return comboItems;
    }

    @Override
    public String getKey() {
        return getDimension().getString("number");
    }

    @Override
    public String getFieldName() {
        // Prefixes the key with "f" to form the database column, e.g. key "dept" gives "fdept".
        return String.format("f%s", getKey());
    }

    @Override
    public LocaleString getDisplayName() {
        return MetaUtil.toLocaleString(getDimension().getLocaleString("name"));
    }

    @Override
    public Field<?> createField() {
        // Each branch declares a local named field that shadows the cached one, which is why the
        // result is stored through this.field.
        if (field == null) {
            FAFDimensionTypeEnum dimensiontype = getDimensiontype();
            if (FAFDimensionTypeEnum.ASSISTANTDATA.eq(dimensiontype)) {
                AssistantField field = new AssistantField();
                field.setKey(getKey());
                field.setFieldName(getFieldName());
                field.setDisplayProp("name");
                field.setName(getDisplayName());
                field.setAsstTypeId(String.valueOf(getAssistanttype()));
                field.getRefProps().addAll(getRefProps());
                this.field = field;
            } else if (FAFDimensionTypeEnum.DATABASE.eqScene(dimensiontype)) {
                BasedataField field = new BasedataField();
                field.setKey(getKey());
                field.setFieldName(getFieldName());
                field.setName(getDisplayName());
                field.setDisplayProp("name");
                field.setBaseEntityId(MetadataDao.getIdByNumber(this.getBaseEntityNumber(), MetaCategory.Entity));
                field.getRefProps().addAll(getRefProps());
                this.field = field;
            } else if (FAFDimensionTypeEnum.DENUMS.eq(dimensiontype)) {
                ComboField field = new ComboField();
                field.setKey(getKey());
                field.setFieldName(getFieldName());
                field.setName(getDisplayName());
                field.setItems(getComboItemList());
                this.field = field;
            } else if (FAFDimensionTypeEnum.OTHER.eq(dimensiontype)) {
                TextField field = new TextField();
                field.setKey(getKey());
                field.setFieldName(getFieldName());
                field.setName(getDisplayName());
                field.setMaxLength(255);
                this.field = field;
            }else if (FAFDimensionTypeEnum.DATE.eqScene(dimensiontype)) {
                DateTimeField field = new DateTimeField();
                field.setKey(getKey());
                field.setFieldName(getFieldName());
                field.setName(getDisplayName());
                field.setMustInput(true);
                this.field = field;
            } else {
                // Reached for any dimension type none of the branches accept.
                throw new KDBizException("not support this type dimension.");
            }
        }
        // Runs on every call, cached field included, and only ever sets mandatory: any
        // necessitydim code that DimensionNecessityEnum recognises forces input.
        if (DimensionNecessityEnum.getEnum(this.getDynamic().getString("necessitydim"))!=null){
            this.field.setMustInput(true);
        }
        return this.field;
    }

    /**
     * 是否是组织
     */
    public boolean isOrg(){
        // Compares the row's necessitydim with the ORG code; isPeriod does the same with the
        // PERIOD code, so a row can be at most one of the two.
        return Objects.equals(DimensionNecessityEnum.ORG.getCode(),this.getDynamic().getString("necessitydim"));
    }
    /**
     * 是否是期间
     */
    public boolean isPeriod(){
        return Objects.equals(DimensionNecessityEnum.PERIOD.getCode(),this.getDynamic().getString("necessitydim"));

    }

}
