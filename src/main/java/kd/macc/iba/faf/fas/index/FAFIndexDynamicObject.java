/*
 * Turns a stored index record (entity iba_fasindex) into a tree of FAFIndex objects, then prepares
 * that tree for a calculation request. The constructor walks composite indexes through their
 * formula arguments. It registers every node in ordered maps that the root shares, and it tracks
 * whether all elementary indexes use the same organization and period dimensions. calculateMix
 * normalizes the request parameters, applies dimension permissions and calls calculate. calculate
 * turns the parameters into group fields and filters, copies those filters to the elementary
 * indexes, adds indexes for offset functions and loads period link data for comparisons.
 */
package kd.macc.iba.faf.fas.index;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.macc.iba.faf.bservice.BusinessDynamicFactory;
import kd.macc.iba.faf.bservice.index.IndexCalcParam;
import kd.macc.iba.faf.bservice.index.IndexSourceModel;
import kd.macc.iba.faf.bservice.index.service.IndexDimensionPermService;
import kd.macc.iba.faf.bservice.system.Dimension;
import kd.macc.iba.faf.common.FAFUtils;
import kd.macc.iba.faf.enums.FAFDimensionTypeEnum;
import kd.macc.iba.faf.fas.FAFIndexBusinessHelper;
import kd.macc.iba.faf.fas.FafIndexPeriodHelper;
import kd.macc.iba.faf.fas.dto.FAFComparisonDTO;
import kd.macc.iba.faf.fas.enums.FAFIndexAggregateEnum;
import kd.macc.iba.faf.fas.enums.FAFIndexCategoryEnum;
import kd.macc.iba.faf.fas.index.model.FAFCompositeIndex;
import kd.macc.iba.faf.fas.index.model.FAFDateProcess;
import kd.macc.iba.faf.fas.index.model.FAFElementaryIndex;
import kd.macc.iba.faf.fas.index.model.FAFIndex;
import kd.macc.iba.faf.formula.FormulaEngine;
import kd.macc.iba.faf.formula.StringFunctionHelper;
import kd.macc.iba.faf.formula.node.ExpressionNode;

public class FAFIndexDynamicObject {
    private static final Log logger = LogFactory.getLog(FAFIndexDynamicObject.class);
    /**
     * The record this object was built from. The permission and enable checks read its primary
     * key, name, number and enable flag, not the root FAFIndex.
     */
    private final DynamicObject rootDy;
    /**
     * Holds elementary indexes keyed by original index number, plus the offset-function indexes
     * keyed by their calculated expression. Insertion order is kept, and a repeated key replaces
     * the earlier index in place. The same instance is handed to the root, so later additions are
     * visible through root.getElementaryIndexMap().
     */
    private final Map<String, FAFIndex> elementaryIndexMap = new LinkedHashMap<>();
    /**
     * Holds every index, composite and elementary, under the same keys and sharing rules as
     * elementaryIndexMap.
     */
    private final Map<String, FAFIndex> allIndexMap = new LinkedHashMap<>();
    private final FAFDateProcess dateProcess = new FAFDateProcess();
    /**
     * Holds the first period dimension met among elementary indexes. It is copied to the root only
     * while hasNecessityPeriod holds.
     */
    private DynamicObject dimPeriod;
    /**
     * Turns false once an elementary index with a different period dimension pk appears, and never
     * turns true again, because the comparison is skipped from then on.
     */
    private boolean hasNecessityPeriod = true;
    private DynamicObject dimOrg;
    private boolean hasNecessityOrg = true;
    /**
     * Stays null until fillComparisonParams loads it for a comparison that needs periods.
     */
    private Map<String,Map<Long,Long>> linkMap = null;
    private FAFComparisonDTO dto;
    /**
     * Holds the first node created, which is always the node for rootDy, because toFASIndex
     * creates a node before recursing into its arguments.
     */
    private FAFIndex root;

    /**
     * A null record is rejected here. This also covers create when loading from cache finds
     * nothing.
     */
    private FAFIndexDynamicObject(final DynamicObject dynamicObject) {
        if (dynamicObject == null) {
            throw new KDBizException(ResManager.loadKDString("指标不能为空，请检查配置。",
                    "FAFIndexDynamicObject_1", "macc-faf-business", new Object[0]));
        }
        this.rootDy = dynamicObject;
        buildFASIndex();
    }

    /**
     * Accepts either an already-loaded record or a primary key, which is loaded from cache as
     * iba_fasindex. Business exceptions are logged and rethrown unchanged. Any other failure, such
     * as a ClassCastException from a non-Integer precision, is logged and replaced by a generic
     * configuration error, so its cause appears only in the log.
     */
    public static FAFIndexDynamicObject create(final Object obj) {
        try {
            if(obj instanceof DynamicObject){
                return new FAFIndexDynamicObject((DynamicObject)obj);
            }
            MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType("iba_fasindex");
            DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingleFromCache(obj, dataEntityType);
            return new FAFIndexDynamicObject(dynamicObject);
        } catch (KDBizException ex) {
            logger.info("构建指标发生错误", ex);
            throw ex;
        } catch (Exception ex) {
            logger.info("构建指标发生错误", ex);
            throw new KDBizException(ResManager.loadKDString("构建指标发生意外，请检查配置。",
                    "FAFIndexDynamicObject_0", "macc-faf-business", new Object[0]));
        }
    }

    /**
     * A fresh empty set starts cycle tracking. After the walk the root receives both maps, so
     * every node can reach all indexes through its root.
     */
    private void buildFASIndex() {
        toFASIndex(new HashSet<>(0), this.rootDy);
        this.root.setElementaryIndexMap(this.elementaryIndexMap);
        this.root.setAllIndexMap(this.allIndexMap);
    }

    /**
     * Throws, naming the index, when the record about to be expanded is already among the
     * composite pks recorded during this walk.
     */
    private void checkCircularRefeerence(final Set<Object> dependencyIndex, final DynamicObject dy) {
        if (dependencyIndex.contains(dy.getPkValue())) {
            throw new KDBizException(new ErrorCode("pa.fas.fasindex.create.erro",
                    ResManager.loadKDString("复合指标“%s”存在循环依赖。",
                            "FAFIndexDynamicObject_2", "macc-faf-business", new Object[0])),
                    new Object[]{dy.getString("name")});
        }
    }

    private void initCommon(final DynamicObject dy, final FAFIndex fasIndex) {
        fasIndex.setNumber(dy.getString("number"));
        fasIndex.setName(dy.getString("name"));
        fasIndex.setSystem(dy.getDynamicObject("system"));
        // Precision must be an Integer or null; any other type raises ClassCastException.
        Object precision = dy.get("precision");
        fasIndex.setPrecision((Integer) precision);
    }

    /**
     * Anything not in the composite category becomes elementary. A composite is put into
     * allIndexMap only after its whole subtree, so its arguments come before it in iteration
     * order.
     */
    private FAFIndex toFASIndex(final Set<Object> dependencyIndex, final DynamicObject dy) {
        String category = dy.getString("category");
        FAFIndex fasIndex;
        if (FAFIndexCategoryEnum.COMPOSITE.eq(category)) {
            fasIndex = createCompositeIndex(dependencyIndex, dy);
        } else {
            fasIndex = createElementaryIndex(dy);
            if (dto != null) {
                fasIndex.setLinkMap(this.linkMap);
                fasIndex.setComparisonTypeList(dto.getComparionTypeList());
            }
            this.elementaryIndexMap.put(fasIndex.getOriginalIndexNumber(), fasIndex);
        }
        this.allIndexMap.put(fasIndex.getOriginalIndexNumber(), fasIndex);
        return fasIndex;
    }

    /**
     * Maps the default grouper records to their numbers. Because getDefaultgrouper returns an
     * empty list, the result is always empty.
     */
    private List<String> createDefaultgrouper() {
        return this.getDefaultgrouper().stream()
                .map(dynamicObject -> dynamicObject.getString("number")).collect(Collectors.toList());
    }

    public List<DynamicObject> getDefaultgrouper() {
        return Collections.emptyList();
    }

    /**
     * Copies the shared org and period dimensions onto the root on every call, but only for the
     * dimensions all elementary indexes agreed on. Where they differ, whatever the root already
     * held is left unchanged.
     */
    public FAFIndex getRoot() {
        if (this.hasNecessityOrg) {
            this.root.setDimensionOrg(this.dimOrg);
        }
        if (this.hasNecessityPeriod) {
            this.root.setDimensionPeriod(this.dimPeriod);
        }
        return this.root;
    }

    /**
     * Also called from addOffSetFunctionIndex, so offset indexes take part in the dimension
     * agreement check as well. For example, elementary indexes with org dimension pks 10 and 10
     * keep hasNecessityOrg true. A third index with 11 turns it false, and every later index skips
     * the org check.
     */
    private FAFIndex createElementaryIndex(final DynamicObject dy) {

        FAFElementaryIndex fasIndex = new FAFElementaryIndex(this.root, dy.getPkValue());
        if (this.root == null) {
            this.root = fasIndex;
        }
        initCommon(dy, fasIndex);
        IndexSourceModel indexSourceModel = BusinessDynamicFactory.createIndexSourceModelByIndex(dy);
        if (this.hasNecessityOrg) {
            Dimension orgField = indexSourceModel.getOrgField();
            if (this.dimOrg == null) {
                this.dimOrg = orgField.getDynamic();
            } else {
                this.hasNecessityOrg = this.dimOrg.getPkValue().equals(orgField.getPkValue());
            }
        }
        if (this.hasNecessityPeriod) {
            Dimension periodField = indexSourceModel.getPeriodField();
            if (this.dimPeriod == null) {
                this.dimPeriod = periodField.getDynamic();
            } else {
                this.hasNecessityPeriod = this.dimPeriod.getPkValue().equals(periodField.getPkValue());
            }
        }
        fasIndex.setModel(indexSourceModel);
        fasIndex.setAggregate(dy.getString("aggregate"));
        fasIndex.setAggregateobject(dy.getString("aggregateobject"));
        fasIndex.setAggregateformulaJson(dy.getString(FAFUtils.bigTextField("aggregateformula")));
        fasIndex.setAggmeasure(dy.getString("aggmeasure.number"));
        // Aggregate dimensions are read only for COUNT aggregation. An empty aggdimension entry
        // leaves them unset.
        if (FAFIndexAggregateEnum.COUNT.eq(fasIndex.getAggregate())) {
            DynamicObjectCollection aggdimension = dy.getDynamicObjectCollection("aggdimension");
            if (!aggdimension.isEmpty()) {
                final String[] arr = aggdimension.stream()
                        .map(dynamicObject1 -> dynamicObject1.getString("fbasedataid.number"))
                        .toArray(String[]::new);
                fasIndex.setAggdimensions(arr);
            }
        }
        fasIndex.setCrConditionJson(dy.getString(FAFUtils.bigTextField("dimensioncondition")));
        return fasIndex;
    }

    /**
     * The composite keeps a copy of the caller's dependency set and adds its own pk to it. Each
     * branch therefore holds only its own ancestors, not indexes from sibling branches. The
     * formula arguments are then built against that copy.
     */
    private FAFIndex createCompositeIndex(final Set<Object> dependencyIndex, final DynamicObject dy) {
        FAFCompositeIndex fasIndex = new FAFCompositeIndex(this.root, dy.getPkValue());
        if (this.root == null) {
            this.root = fasIndex;
        }
        fasIndex.setDependencyIndex(dependencyIndex);
        fasIndex.getDependencyIndex().add(dy.getPkValue());
        initCommon(dy, fasIndex);
        fasIndex.setIndexformula(dy.getString("indexformula"));
        List<FAFIndex> indexformulaargs = createIndexformulaargs(fasIndex.getDependencyIndex(), dy);
        fasIndex.setIndexformulaargs(indexformulaargs);
        return fasIndex;
    }

    /**
     * Loads and cycle-checks every argument before building any of them. A missing argument or a
     * reference back to an ancestor therefore fails before that level's children enter the maps.
     * For example, composite A with argument B, whose argument is A: A's pk is recorded, B passes
     * its check and adds its pk, and then A fails the check inside B.
     */
    private List<FAFIndex> createIndexformulaargs(final Set<Object> dependencyIndex, final DynamicObject dy) {
        DynamicObjectCollection dyc = dy.getDynamicObjectCollection("indexformulaargs");
        List<FAFIndex> list = new ArrayList<>(dyc.size());
        List<DynamicObject> dyList = new ArrayList<>(dyc.size());
        for (DynamicObject object : dyc) {
            Object fbasedataid_id = object.get("fbasedataid_id");
            MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType("iba_fasindex");
            DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingleFromCache(fbasedataid_id, dataEntityType);
            if (dynamicObject == null) {
                throw new KDBizException(new ErrorCode("pa.fas.fasindex.create.erro",
                        ResManager.loadKDString("复合指标“%s”依赖的指标不存在。",
                                "FAFIndexDynamicObject_4", "macc-faf-business", new Object[0])),
                        new Object[]{dy.getString("name")});
            }
            checkCircularRefeerence(dependencyIndex, dynamicObject);
            dyList.add(dynamicObject);
        }
        for (DynamicObject dynamicObject : dyList) {
            list.add(toFASIndex(dependencyIndex, dynamicObject));
        }
        return list;
    }

    /**
     * A null org skips the check. Otherwise the org's base-data filter for iba_fasindex must carry
     * a Set containing the root record's pk. Any other filter value, including a non-Set, ends in
     * an access-denied error.
     */
    public void checkPerm(final Long useOrgId) throws KDBizException {
        if (useOrgId == null) {
            return;
        }
        final Object value = BaseDataServiceHelper.getBaseDataIdInFilter("iba_fasindex", useOrgId).getValue();
        if (value instanceof Set) {
            Set<Object> dataids = FAFUtils.cast(value);
            if (dataids.contains(this.rootDy.getPkValue())) {
                return;
            }
        }
        throw new KDBizException(ResManager.loadKDString("没有该指标的访问权限，请联系管理员。",
                "FAFIndexDynamicObject_5", "macc-faf-business", new Object[0]));
    }

    /**
     * Only the exact string "0" counts as disabled; any other value, null included, passes.
     */
    public void checkEnable() throws KDBizException {
        if ("0".equals(this.rootDy.getString("enable"))) {
            Object name = FAFUtils.safeGet(this.rootDy, "name");
            Object number = FAFUtils.safeGet(this.rootDy, "number");
            String msg = String.format(ResManager.loadKDString("指标（编号：%1$s；名称：%2$s）已被禁用。",
                    "FAFIndexDynamicObject_6", "macc-faf-business", new Object[0]), number, name);
            throw new KDBizException(msg);
        }
    }

    /**
     * Rebuilds the root's group fields and filters from scratch, with each key a dimension id that
     * becomes a group field. A null value groups without filtering. An empty array adds the
     * always-false 1!=1, so nothing matches. Date dimensions get a range from the first two
     * values, and other dimensions get an "in" filter. For example, {periodDimId: [201, 202]}
     * groups by the period number and filters period in (201, 202).
     */
    private void parseParams(Map<Long, Object[]> params) {
        List<String> grouperFields = this.root.getParamsGrouperFields();
        grouperFields.clear();
        List<QFilter> qFilters = new ArrayList<>();
        if (params == null || params.isEmpty()) {
            // When no parameters are given at all, the group fields fall back to the defaults and
            // no filter is added.
            grouperFields.addAll(this.createDefaultgrouper());
        } else {
            try {
                Set<Map.Entry<Long, Object[]>> entries = params.entrySet();
                for (Map.Entry<Long, Object[]> entry : entries) {
                    Dimension dimension = Dimension.create(entry.getKey());
                    grouperFields.add(dimension.getNumber());
                    Object[] vals = entry.getValue();
                    if (vals != null) {
                        if (vals.length > 0) {
                            if (dimension.isDate()) {
                                QFilter betweenAndQFilter = FAFParseParamsUtil.createBetweenAndQFilter(dimension, vals);
                                qFilters.add(betweenAndQFilter);
                            } else {
                                qFilters.add(new QFilter(dimension.getNumber(), "in", vals));
                            }
                        } else {
                            qFilters.add(QFilter.of("1!=1"));
                        }
                    }
                }
            } catch (Exception ex) {
                throw FAFUtils.bizExption(ResManager.loadKDString("入参错误：",
                        "FAFIndexDynamicObject_14", "macc-faf-business", new Object[0]), ex);
            }
        }
        this.root.getParamsQFilters().clear();
        this.root.getParamsQFilters().addAll(qFilters);
    }

    /**
     * Applies the same dimension copy as getRoot, and also marks the shared date processor as
     * needing processing before the root receives it.
     */
    private void fillRoot() {
        if (this.hasNecessityOrg) {
            this.root.setDimensionOrg(this.dimOrg);
        }
        if (this.hasNecessityPeriod) {
            this.root.setDimensionPeriod(this.dimPeriod);
        }
        this.dateProcess.setNeedProcess(true);
        this.root.setDateProcess(this.dateProcess);
    }

    /**
     * Runs only after calculate has set dto, and checks periods only when the root needs them. The
     * period dimension must be shared and non-null, must not be date-typed, and must have at least
     * one value under its id. Those values are converted to Long before the DTO loads the link
     * map, which is stored both here and on the root.
     */
    private void fillComparisonParams(Map<Long, Object[]> params) {
        this.root.setComparisonTypeList(this.dto.getComparionTypeList());
        if (this.root.needPeriod()) {
            if (!this.hasNecessityPeriod || dimPeriod == null || params == null) {
                throw new KDBizException(
                        new ErrorCode("invalid params",
                                ResManager.loadKDString(
                                        "当前指标参与计算的分析模型必要维度“会计期间”不同，无法计算同比或环比。",
                                        "FAFIndexDynamicObject_8", "macc-iba-business", new Object[]{})),
                        new Object[0]);
            }
            if (FAFDimensionTypeEnum.DATE.eqScene(dimPeriod)) {
                throw new KDBizException(
                        new ErrorCode("invalid params",
                                ResManager.loadKDString("“期间/时间”必要维度为日期类型时不能计算同比或环比。",
                                        "FAFIndexDynamicObject_9", "macc-iba-business", new Object[] {})),
                        new Object[0]);
            }
            Object[] periodIds = params.get(dimPeriod.getLong("id"));
            if (periodIds == null || periodIds.length <= 0) {
                throw new KDBizException(
                        new ErrorCode("invalid params",
                                ResManager.loadKDString("计算同比/环比，必须指定“期间”值。",
                                        "FAFIndexDynamicObject_10", "macc-iba-business", new Object[] {})),
                        new Object[] { dimPeriod.getString("name") });
            }
            Object[] ids = Arrays.stream(periodIds)
                    .map(o -> FAFIndexBusinessHelper.covertTypeTo(dimPeriod.getString("name"), Long.class, o)).toArray();
            this.linkMap = this.dto.loadLinkMap(this.dimPeriod, ids);
            this.root.setLinkMap(this.linkMap);
        }
    }

    /**
     * Expects a "params" map keyed by dimension id; if it is missing, entrySet throws a
     * NullPointerException. Empty arrays become null before the permission cross, so an empty
     * selection means no filter rather than match nothing. Replacing the values of existing keys
     * is allowed while iterating the entry set. The crossed parameters go to calculate and are
     * stored on the result.
     */
    public FAFIndex calculateMix(Map<String, Object> inMixParams, String comparisontype) {
        logger.info("call calculateMix => mixParams: {}", SerializationUtils.toJsonString(inMixParams));
        this.root.setRequestSource(String.valueOf(inMixParams.getOrDefault("requestSource", "test")));
        Map<Long, Object[]> inParams = FAFUtils.cast(inMixParams.get("params"));
        // 空数组成员置为 null
        Set<Map.Entry<Long, Object[]>> entries = inParams.entrySet();
        for (Map.Entry<Long, Object[]> next : entries) {
            if(next.getValue() != null && next.getValue().length == 0) {
                inParams.put(next.getKey(), null);
            }
        }
        IndexDimensionPermService permService = new IndexDimensionPermService(
                BusinessDynamicFactory.createIndex(this.getRoot().getPkValue()));
        IndexCalcParam mixParams = permService.cross(new IndexCalcParam(inMixParams));
        Map<Long, Object[]> params = FAFUtils.cast(mixParams.get("params"));
        FAFIndex fasIndex = this.calculate(params, FAFComparisonDTO.quickCreate(comparisontype));
        fasIndex.setMixParams(mixParams);
        transformAnalysisPeriod(inMixParams, inParams, fasIndex);
        return fasIndex;
    }

    /**
     * Acts only when indexRollUp is the string "true". It reads the scene, period field and period
     * value from the original, uncrossed request map. The scene must be a DynamicObject and the
     * value an Integer, or a ClassCastException follows.
     */
    private void transformAnalysisPeriod(Map<String, Object> inMixParams, Map<Long, Object[]> inParams,
                                         FAFIndex fasIndex) {
        String indexRollUp = (String) inMixParams.get("indexRollUp");
        // 根据钻取参数再转换成期间
        if ("true".equals(indexRollUp)) {
            DynamicObject iba_indextaganalysis = (DynamicObject) inMixParams.get("indexAnalysisScene");
            String sceneType = iba_indextaganalysis.getString("number");
            String analysisPeriodField = (String) inMixParams.get("analysisPeriodField");
            Integer analysisPeriodValue = (Integer) inMixParams.get("analysisPeriodValue");
            fasIndex.setAnalysisPeriodTuple(new Tuple(analysisPeriodField, analysisPeriodValue));
            fasIndex.setSceneType(sceneType);
        }
    }

    /**
     * The order of these steps matters. Filters must exist on the root before they are copied to
     * the elementary indexes, and before offset indexes derive their period filters from them. dto
     * must be set before fillComparisonParams reads it. The same root is returned, so repeated
     * calls reuse and mutate one tree.
     */
    private FAFIndex calculate(Map<Long, Object[]> params, FAFComparisonDTO dto) {
        logger.info("call calculate => params: {} FASComparisonDTO: {}", SerializationUtils.toJsonString(params),
                dto.getComparionTypeList());
        // 检查 入参范围 分析维度
        parseParams(params);
        this.setThisParamsQFilters();
        // 构建自增字段的指标
        buildCustomIndex();
        fillRoot();
        this.dto = dto;
        this.root.getMixParams().put("params", params);
        fillComparisonParams(params);
        return this.root;
    }

    /**
     * Appends the root's filters to each elementary index's own list without clearing it first.
     * Indexes that buildCustomIndex adds afterwards are not part of this copy.
     */
    private void setThisParamsQFilters() {
        this.getRoot().getElementaryIndexMap().values()
                .forEach(fafIndex -> fafIndex.getParamsQFilters().addAll(fafIndex.getRoot().getParamsQFilters()));
    }

    /**
     * Runs only when the root's class is exactly FAFCompositeIndex. With includeProcess, the
     * formula of every composite in the tree is scanned; otherwise only the root's formula is.
     * Formulas are parsed to base expressions under the root's system id.
     */
    private void buildCustomIndex() {
        // 生成与自增字段相关的指标
        if (this.root.getClass() == FAFCompositeIndex.class) {
            long systemId = (((DynamicObject) this.root.getSystem()).getLong("id"));
            List<FAFCompositeIndex> compositeIndexList;
            if (this.root.isIncludeProcess()){
                compositeIndexList = this.root.getAllIndexMap().values().stream()
                        .filter(t -> t instanceof FAFCompositeIndex)
                        .map(t -> (FAFCompositeIndex) t)
                        .collect(Collectors.toList());
            }else {
                compositeIndexList = Collections.singletonList((FAFCompositeIndex)this.root);
            }
            for(FAFCompositeIndex compositeIndex1:compositeIndexList) {
                ExpressionNode offSetNode = FormulaEngine.recurseParseToBase(compositeIndex1.getIndexformula(), systemId);
                if (FormulaEngine.containsOffSetFunction(offSetNode)) {
                    addOffSetFunctionIndex(offSetNode);
                }
            }
        }
    }

    /**
     * Each offset call in the simplified expression yields a new elementary index, built from its
     * referenced index record. The records are fetched in one query by number, and
     * Collectors.toMap throws IllegalStateException if two records share a number. Calls naming a
     * number that was not found are skipped.
     */
    private void addOffSetFunctionIndex(ExpressionNode offSetNode) {
        String expression = FormulaEngine.simplyExpression(offSetNode, this.root.getAllIndexMap()).toString();
        List<Map<String, String>> offsetParams = StringFunctionHelper.getOffsetParams(expression);
        Set<String> offsetIndexNumbers = offsetParams.stream().map(m -> m.get("indexNumber"))
                .collect(Collectors.toSet());
        Map<String, DynamicObject> indexMap = (Map<String, DynamicObject>) BusinessDataServiceHelper
                .loadFromCache("iba_fasindex", new QFilter[]{new QFilter("number", "in", offsetIndexNumbers)}).values()
                .stream().collect(Collectors.toMap(dynamicObject -> dynamicObject.getString("number"), Function.identity()));
        for (Map<String, String> offsetFunMap : offsetParams) {
            String offsetFunStr = offsetFunMap.get("offsetFunStr");
            // 自增字段指标编号
            String indexNumber = offsetFunMap.get("indexNumber");
            String offset = offsetFunMap.get("offset");
            if (indexMap.containsKey(indexNumber)) {
                DynamicObject index = indexMap.get(indexNumber);
                // 替换指标上需要计算的自增字段函数
                String offsetCalExp = StringFunctionHelper.getOffsetCalExp(offsetFunStr);
                // Overwrites the loaded record's number, so the new index is identified by the
                // calculated expression rather than the stored number.
                index.set("number", offsetCalExp);
                FAFIndex elementaryIndex = createElementaryIndex(index);
                // 设置产生自增字段值所需要的期间
                Map<Long, Long> offSetMap = new HashMap<>(16);
                // The offset text must be a decimal integer, or parseInt throws
                // NumberFormatException.
                int offPeriod = Integer.parseInt(offset);
                FafIndexPeriodHelper.getCustomIndexFilter(elementaryIndex, this.root.getParamsQFilters(), offPeriod, offSetMap);
                // An empty map means no period could be derived from the request filters, so the
                // offset value cannot be computed.
                if (offSetMap.isEmpty()) {
                    throw new KDBizException(
                            ResManager.loadKDString("请指定需要查询的“期间”。",
                                    "FAFIndexDynamicObject_13", "macc-faf-business", new Object[0]));
                }
                elementaryIndex.setOffSetFuncValue(offPeriod);
                // Keyed by the calculated expression, so calls that produce distinct expressions
                // get separate entries and an identical expression replaces the earlier entry.
                this.elementaryIndexMap.put(offsetCalExp, elementaryIndex);
                this.allIndexMap.put(offsetCalExp, elementaryIndex);
            }
        }
    }

}
