/*
 * Builds general-ledger balance inputs for a data sync schema. getInputs creates one
 * FAFDataSyncDTO from the first params it receives and appends the transfer select fields to it.
 * FAFGlBalanceParamIterator then splits the org and period sets into BalanceQueryParam requests,
 * and each request is wrapped as a GlBalanceCustomizedInput that shares one lazily built row meta.
 * When the period dimension is mapped with select type "2", period ids are translated through the
 * mapping before the DTO is built. validExecute screens the account and period source entities
 * beforehand, and initAccountSelectField turns measure conditions into conditionMap entries and
 * aliased account select expressions.
 */
package kd.macc.iba.faf.datasync.exec.impl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.Input;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.macc.iba.faf.datasource.dynamic.DataSource;
import kd.macc.iba.faf.datasource.dynamic.EntityDataSource;
import kd.macc.iba.faf.datasync.FAFDataSyncDTO;
import kd.macc.iba.faf.datasync.FAFGlBalanceParamIterator;
import kd.macc.iba.faf.datasync.exec.data.DataSyncDimension;
import kd.macc.iba.faf.datasync.exec.data.DataSyncModel;
import kd.macc.iba.faf.datasync.exec.data.DataSyncParams;
import kd.macc.iba.faf.datasync.exec.input.glbalance.GlBalanceCustomizedInput;
import kd.macc.iba.faf.datasync.param.BalanceQueryParam;
import kd.macc.iba.faf.enums.FAFDimensionTypeEnum;
import kd.macc.iba.faf.enums.SelectTypeEnum;
import kd.macc.iba.faf.util.CalculateCondition;

public class GlBalanceSyncSchema extends EntitySyncSchema {

    private static final Log logger = LogFactory.getLog(GlBalanceSyncSchema.class);

    private static final long serialVersionUID = 3219046698895757409L;

    /**
     * Aliased select expressions taken from condition properties; for example, property
     * "account.number" becomes "number as account.number". "id" is added once any are found, and
     * the set collapses duplicates across measures.
     */
    private final Set<String> accountSelectField = new HashSet<>(10);

    /**
     * Parsed conditions keyed by measure number; a second measure with the same number overwrites
     * the earlier entry.
     */
    protected Map<String, CalculateCondition> conditionMap = new HashMap<>(10);

    /**
     * Built only on the first getInputs call and reused afterwards, so org and period ids passed
     * in later params are ignored.
     */
    private FAFDataSyncDTO syncDTO;

    public GlBalanceSyncSchema(DynamicObject schemaDynamic, DataSyncModel syncModel, DataSource dataSource) {
        super(schemaDynamic, syncModel, dataSource);
    }

    public void initAccountSelectField() {
        try {
            for (DynamicObject measure : getMeasureMapEntry()) {
                String conditionString = measure.getString("condition_tag");
                // Only measures whose select type is CONDITION and whose condition text is
                // non-empty contribute conditions and account fields.
                if (SelectTypeEnum.CONDITION.getCode().equals(measure.getString("selecttype")) && StringUtils.isNotEmpty(conditionString)) {
                    CalculateCondition condition = new CalculateCondition("gl_balance", conditionString);
                    conditionMap.put(measure.getString("measure.number"), condition);
                    Set<String> propertys = condition.parseProperty();
                    for (String property : propertys) {
                        if (property.contains("account.")) {
                            accountSelectField.add(property.substring("account.".length()) + " as " + property);
                        }
                    }
                }
            }
            // "id" is appended only when at least one account property was found, so a schema with
            // no account conditions keeps an empty set.
            if (!accountSelectField.isEmpty()) {
                accountSelectField.add("id");
            }
        } catch (Exception ex) {
            logger.info("faf-sync-data: GlBalanceSyncSchema", ex);
            throw new KDBizException(ex.getMessage());
        }
    }

    @Override
    public List<List<Input>> getInputs(DataSyncParams params) {
        if (syncDTO == null) {
            // By default the raw period ids are passed to the DTO.
            Object[] periodParams = params.getPeriodIdSet().toArray(new Long[0]);
            if ("iba_analysisperiod".equals(params.getPeriodEntityName())) {
                Optional<DynamicObject> periodFieldOpt = getDynamic().getDynamicObjectCollection("dimensionmapentry").stream().filter(x -> x.getString("dimension.number").equals(syncModel.getPeriodNumber())).findFirst();
                if (periodFieldOpt.isPresent()) {
                    DynamicObject periodObj = periodFieldOpt.get();
                    // With select type "2", every value of every mapped row is flattened into one
                    // set, so a mapped period shared by several source periods is passed only
                    // once.
                    if ("2".equals(periodObj.getString("dimensionselecttype"))) {
                        List<Map<String, Object>> periods = mappingPeriodParams(params.getPeriodIdSet());

                        Set<Object> collect = periods.stream().flatMap(x -> x.values().stream()).collect(Collectors.toSet());
                        periodParams = collect.toArray(new Object[0]);
                    }
                }
            }

            syncDTO = new FAFDataSyncDTO(syncModel.getDynamic(), getDynamic(), params.getOrgIdSet().toArray(new Long[0]), periodParams,
                    params.getTimeType(), params.getStartDate(), params.getEndDate());
        }
        // Runs on every call, not only when the DTO is first created, so the transfer fields are
        // appended to the cached DTO again each time.
        syncDTO.appendSelectFields(getDataTransfers());
        FAFGlBalanceParamIterator iterator = new FAFGlBalanceParamIterator(syncDTO.getOrgIdSet(),
                syncDTO.getPeriodIdSet(),
                syncModel.getAccountField().getLong("group_id"),
                getDataSource().getBookTypeId(),
                syncDTO);
        // The data source's issubstractpl flag is read on each call and applied to every generated
        // request.
        boolean isSubtractPl = getDataSource().getDynamic().getBoolean("issubstractpl");
        List<Input> inputs = new ArrayList<>(8);
        while (iterator.hasNext()) {
            BalanceQueryParam request = iterator.next();
            request.setSubstractPL(isSubtractPl);
            inputs.add(new GlBalanceCustomizedInput(getSourceRowMeta(iterator.getSelectorSet()), request));
        }
        // All requests are returned as a single inner list.
        return Collections.singletonList(inputs);
    }

    /**
     * Returns false, after logging, when the account source is not bd_accountview or the period
     * source is neither bd_period nor iba_analysisperiod. For an analysis period mapped with
     * select type "2", the mapping may have at most one source dimension, and that dimension must
     * come from bd_period.
     */
    public boolean validExecute() {
        DynamicObject accountField = syncModel.getAccountField();
        DynamicObject periodField = syncModel.getPeriodField();
        String entityNumber = accountField.getString("dimensionsource.number");
        if (!"bd_accountview".equals(entityNumber)) {
            logger.info("MACC-BALANCE: accountType noMatch" + entityNumber);
            return false;
        }
        String periodEntityNumber = periodField.getString("dimensionsource.number");
        if (!"bd_period".equals(periodEntityNumber) && !"iba_analysisperiod".equals(periodEntityNumber)) {
            logger.info("MACC-BALANCE: periodType noMatch" + periodEntityNumber);
            return false;
        }

        if ("iba_analysisperiod".equals(periodEntityNumber)) {
            // 能否成功同步校验：期间维度映射的来源维度须为期间，其他情况都校验失败
            DynamicObject schema = getDynamic();
            Optional<DynamicObject> periodFieldOpt = schema.getDynamicObjectCollection("dimensionmapentry").stream().filter(x -> x.getString("dimension.number").equals(syncModel.getPeriodNumber())).findFirst();
            if (periodFieldOpt.isPresent()) {
                // 期间
                DynamicObject periodObj = periodFieldOpt.get();
                if ("2".equals(periodObj.getString("dimensionselecttype"))) {
                    DynamicObject mappingRelationShip = periodObj.getDynamicObject("mappingrelationship");
                    // A missing mapping relationship, like a missing period entry, lets validation
                    // pass.
                    if (mappingRelationShip != null) {
                        MulBasedataDynamicObjectCollection collection = (MulBasedataDynamicObjectCollection) mappingRelationShip.get("sourcedim");
                        List<Long> pkids = collection.stream().map(x -> x.getLong("fbasedataid_id")).collect(Collectors.toList());
                        // This equals size > 1; for example, two source dimensions fail at once
                        // without loading anything.
                        if (!pkids.isEmpty() && pkids.size() > 1) {
                            logger.info("MACC-BALANCE: periodType noMatch" + entityNumber);
                            return false;
                        }
                        // 列出数据进行校验
                        Map<Object, DynamicObject> dimensions = BusinessDataServiceHelper.loadFromCache(pkids.toArray(new Long[0]), "iba_dimension");
                        // The loaded source dimension must have bd_period as its dimension source;
                        // otherwise the check fails.
                        Optional<DynamicObject> first = dimensions.values().stream().filter(x -> "bd_period".equals(x.getString("dimensionsource.number")) ).findFirst();
                        if(!first.isPresent()) {
                            logger.info("MACC-BALANCE: periodType noMatch" + entityNumber);
                            return false;
                        }
                    }
                }
            }
        }
        return true;
    }

    private RowMeta getSourceRowMeta(Set<String> selectorSets) {
        // Built from the first selector set only; later calls with a different set reuse the same
        // meta.
        if (sourceRowMeta == null) {
            generatorSourceRowMeta(selectorSets);
        }
        return sourceRowMeta;
    }

    private void generatorSourceRowMeta(Set<String> selectorSets) {
        // "period" is always appended after the selectors, so the row meta always carries that
        // column.
        sourceRowMeta = ORM.create().createRowMeta("gl_balance", String.join(",", selectorSets) + ",period");
    }

    public FAFDataSyncDTO getSyncDTO() {
        return syncDTO;
    }

    public Set<String> getAccountSelectField() {
        // Initialization is lazy; when no account property exists the set stays empty, so every
        // call parses the conditions again.
        if (accountSelectField.isEmpty()) {
            initAccountSelectField();
        }
        return accountSelectField;
    }

    @Override
    protected String getSourceRefFieldEntityname(DataSyncDimension syncDimension) {
        IDataEntityProperty property = syncDimension.getSourceProperty();
        // The comassist1 and comassist2 fields resolve through the account's comassist
        // configuration. A DATABASE value source returns its entity number, ASSISTANTDATA returns
        // "bos_assistantdata_detail", and anything else, including a missing entry, returns an
        // empty string.
        if (property != null && ("comassist1".equals(property.getName()) || "comassist2".equals(property.getName()))) {
            DynamicObject accountField = syncModel.getAccountField();
            Map<String, DynamicObject> comassist = ((EntityDataSource) getDataSource()).getComassist(accountField);
            DynamicObject dynamicObject = comassist.get(property.getName());
            if (dynamicObject != null) {
                if (FAFDimensionTypeEnum.DATABASE.eq(dynamicObject.getString("valuesourcetype"))) {
                    return dynamicObject.getString("valuesource.number");
                } else if (FAFDimensionTypeEnum.ASSISTANTDATA.eq(dynamicObject.getString("valuesourcetype"))) {
                    return "bos_assistantdata_detail";
                }
            }
            return "";
        }
        return super.getSourceRefFieldEntityname(syncDimension);
    }

    @Override
    protected Map<String, DataSyncDimension> getXSyncDimensionMap() {
        // No extra dimensions are added for balance sources.
        return Collections.emptyMap();
    }

    private List<Map<String, Object>> mappingPeriodParams(Set<Long> periodIdSet) {
        String fieldNumber = syncModel.getPeriodNumber();
        List<Map<String, Object>> mapList = mappingParams(fieldNumber, periodIdSet);
        // A null result means the period dimension has no mapping, so a KDBizException is raised
        // instead of syncing with unmapped ids.
        if (mapList != null) {
            return mapList;
        }
        throw new KDBizException(ResManager.loadKDString("必要维度“期间”没有配置映射关系。", "BcmSyncSchema_1", "macc-faf-business",
                new Object[0]));
    }
    
}
