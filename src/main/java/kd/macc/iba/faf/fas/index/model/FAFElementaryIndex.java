/*
 * Models an elementary index that reads rows from a source entity and aggregates either one
 * measure field or a per-row formula value. getSelectFields builds the query field list once. It
 * draws on the root's grouper fields, the needs of count aggregation and the fields referenced by
 * the condition and the formula, and it records the subset needed for calculation. getOrmInput and
 * getOffsetOrmInput combine that list with filters from the root parameters, not-in exclusions and
 * the condition. They then adjust the filters for offset functions and roll-up before building the
 * query input.
 */
package kd.macc.iba.faf.fas.index.model;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.RowMeta;
import kd.bos.algo.input.OrmInput;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.EntityNotExistsException;
import kd.bos.orm.query.QFilter;
import kd.macc.iba.faf.bservice.BusinessCRCondition;
import kd.macc.iba.faf.bservice.BusinessCRFormula;
import kd.macc.iba.faf.bservice.index.EIndex;
import kd.macc.iba.faf.bservice.index.IndexCalcParam;
import kd.macc.iba.faf.bservice.index.IndexSourceModel;
import kd.macc.iba.faf.bservice.index.service.EIndexCalcService;
import kd.macc.iba.faf.bservice.system.Dimension;
import kd.macc.iba.faf.fas.FafIndexPeriodHelper;
import kd.macc.iba.faf.fas.FafIndexRollupPeriodHelper;
import kd.macc.iba.faf.fas.enums.FAFIndexAggregateEnum;
import kd.macc.iba.faf.fas.index.IAggregateProcess;
import kd.macc.iba.faf.fas.index.func.FormulaFilterFunction;
import kd.macc.iba.faf.fas.index.func.FormulaToValueMapFunction;

public class FAFElementaryIndex extends FAFIndex implements IAggregateProcess {

	private static final Log logger = LogFactory.getLog(FAFElementaryIndex.class);

	private static final long serialVersionUID = 1L;
	
	
	private IndexSourceModel sourceModel;
	private String aggregate;
	/**
	 * "A" aggregates the aggmeasure field and "B" aggregates the formula result held as
	 * _formula_val; any other value gives an empty aggregation key.
	 */
	private String aggregateobject;
	private BusinessCRFormula crFormula;
	private String aggmeasure;
	private String[] aggdimensions;
	private BusinessCRCondition crCondition;
	/**
	 * Lazily built select list. Once it is set, it is never rebuilt, so later changes to the
	 * grouper, condition or formula are not reflected in it.
	 */
	private String selectAllFields;
	/**
	 * Calculation fields captured before condition and formula references are added. It stays null
	 * until getSelectFields runs, and it is null again when those references add no new field.
	 */
	private LinkedHashSet<String> calcFields;
	public FAFElementaryIndex(FAFIndex root, Object pkValue) {
		super(root, pkValue);
	}

	public IndexSourceModel getModel() {
		return sourceModel;
	}

	public void setModel(IndexSourceModel model) {
		this.sourceModel = model;
	}

	@Override
	public String getAggregate() {
		return aggregate;
	}

	public void setAggregate(String aggregate) {
		this.aggregate = aggregate;
	}

	@Override
	public String getAggregateobject() {
		return aggregateobject;
	}

	public void setAggregateobject(String aggregateobject) {
		this.aggregateobject = aggregateobject;
	}

	@Override
	public BusinessCRFormula getCrFormula() {
		return crFormula;
	}

	
	/**
	 * Each call replaces the formula with a new one parsed from the given JSON.
	 */
	public void setAggregateformulaJson(String aggregateformula) {
		this.crFormula = new BusinessCRFormula(aggregateformula);
	}

	@Override
	public String getAggKey() {
		if (Objects.equals("A", this.aggregateobject)) {
			return this.aggmeasure;
		} else if (Objects.equals("B", this.aggregateobject)) {
			return "_formula_val";
		}
		return "";
	}
	
	private boolean isAggMeasure() {
		return Objects.equals("A", this.aggregateobject) && StringUtils.isNotBlank(this.aggmeasure);
	}
	
	private boolean isAggFormula() {
		return Objects.equals("B", this.aggregateobject) && this.crFormula != null && StringUtils.isNotBlank(this.crFormula.getExpression());
	}

	@Override
	public String getAggmeasure() {
		return this.aggmeasure;
	}

	public void setAggmeasure(String aggmeasure) {
		this.aggmeasure = aggmeasure;
	}
	
	@Override
	public int getScale() {
		if (Objects.equals(FAFIndexAggregateEnum.COUNT.getCode(), getAggregate())) {
			//基础指标取值方式为统计条数时，比例尺为0（计数类的非负整数无需配置比例尺，系统默认使用0比例尺）
			return 0;
		}
		return super.getScale();
	}

	@Override
	public String[] getAggdimension() {
		if (this.aggdimensions != null) {
			return this.aggdimensions;
		}
		return null;
	}

	public void setAggdimensions(String[] aggdimensions) {
		this.aggdimensions = aggdimensions;
	}

	/**
	 * The model must be set before this call, because the entity number is read from it.
	 */
	public void setCrConditionJson(String crConditionJson) {
		crCondition = new BusinessCRCondition(getModel().getEntitynumber(), crConditionJson);
	}

	@Override
	public OrmInput getOrmInput() {
		String entityName = getModel().getEntitynumber();
		String selectFields = getSelectFields();
		try {
			List<QFilter> offsetQfilters = getQFilters();
			// A non-zero offset rewrites the filters, and the helper fills offSetMap, which is
			// then stored as the period offset map.
			if(0!=getOffSetFuncValue()) {
				//偏移部分
				Map<Long, Long> offSetMap = new HashMap<>(16);
				offsetQfilters = FafIndexPeriodHelper.getCustomIndexFilter(this, offsetQfilters, getOffSetFuncValue(), offSetMap);
				setPeriodOffsetMap(offSetMap);
			}
			//若指标、派生指标支持时间滚动，则对时间维度过滤器重构
			if (isIndexRollUp()) {
				// Roll-up requires the analysis period tuple to be set, with item1 a String period
				// value.
				offsetQfilters = FafIndexRollupPeriodHelper.getRollUpPeriod(offsetQfilters, getSceneType(), (String) getAnalysisPeriodTuple().item1);
			}
			RowMeta rowMeta = ORM.create().createRowMeta(entityName, selectFields);
			// Input names are "elementary_" plus the index name, so each elementary index gets its
			// own input name.
			return new OrmInput("elementary_" + getIndexName(), entityName, selectFields,
					offsetQfilters.toArray(new QFilter[0]), rowMeta);
		} catch (EntityNotExistsException ex) {
			// A missing entity is rethrown with its message as the error code text, while any
			// other failure is logged and rethrown naming this index.
			throw new KDBizException(ex, new ErrorCode("iba.exception", ex.getMessage()));
		} catch (Exception ex) {
			logger.error("getOrmInput 失败。", ex);
			throw new KDBizException(String.format(
					ResManager.loadKDString("指标（%1$s）查询数据库时发生错误：“%2$s”，请检查相关配置后重试。",
							"FAFElementaryIndex_0", "macc-faf-business", new Object[0]),
					getName(), ex.getMessage()));
		}
	}

	@Override
	public OrmInput getOffsetOrmInput(String code) {
		try {
			// Returns null when the root has no non-empty link map for this comparison code, so
			// callers must handle null.
			Map<Long, Long> linkMap = root.getLinkMap().get(code);
			if (linkMap == null || linkMap.isEmpty()) {
				return null;
			}
			String entityName = getModel().getEntitynumber();
			String selectFields = getSelectFields();
			RowMeta rowMeta = ORM.create().createRowMeta(entityName, selectFields);
			String period = getDimensionPeriod().getString("number");
			// Null filters are dropped and the rest are copied, so changing the period filter
			// leaves the shared filters untouched. Only the filter on the period dimension's
			// number gets the link map's keys. For example, a map {101→89, 102→90} makes that
			// filter's value [101, 102].
			List<QFilter> offsetQfilters = getQFilters().stream().filter(Objects::nonNull).map(QFilter::copy)
					.peek(qFilter -> {
						String property = qFilter.getProperty();
						if (property.equals(period)) {
							qFilter.__setValue(linkMap.keySet().toArray());
						}
					}).collect(Collectors.toList());
			if(0!=getOffSetFuncValue()) {
				//偏移部分
				Map<Long, Long> offSetMap = new HashMap<>(16);
				offsetQfilters = FafIndexPeriodHelper.getCustomIndexFilter(this, offsetQfilters, getOffSetFuncValue(), offSetMap);
				setPeriodOffsetMap(offSetMap);
			}
			//若指标、派生指标支持时间滚动，则对时间维度过滤器重构
			if (isIndexRollUp()) {
				offsetQfilters = FafIndexRollupPeriodHelper.getRollUpPeriod(offsetQfilters, getSceneType(), (String) getAnalysisPeriodTuple().item1);
			}
			return new OrmInput("elementary_" + getIndexName(), entityName, selectFields,
					offsetQfilters.toArray(new QFilter[0]), rowMeta);
		} catch (EntityNotExistsException ex) {
			throw new KDBizException(ex, new ErrorCode("iba.exception", ex.getMessage()));
		} catch (Exception ex) {
			logger.error("getOffsetOrmInput 失败。", ex);
			throw new KDBizException(ResManager.loadKDString("基础指标创建“OrmInput”失败。", "FAFElementaryIndex_1",
					"macc-faf-business", new Object[0]));
		}
	}

	@Override
	public FormulaFilterFunction getFormaluFilterFunc(RowMeta rowMeta) {
		// A filter function is built only for a condition with a non-blank expression; otherwise
		// null means no row filtering.
		if (crCondition != null && StringUtils.isNotBlank(crCondition.getExpression())) {
			try {
				return new FormulaFilterFunction(rowMeta, crCondition);
			} catch (Exception ex) {
				throw new KDBizException(String.format(
						ResManager.loadKDString("指标（%1$s）构建过滤条件的表达式时发生错误：“%2$s”，请检查后重试。",
								"FAFElementaryIndex_2", "macc-faf-business", new Object[0]),
						getName(), ex.getMessage()));
			}
		}
		return null;
	}

	@Override
	public FormulaToValueMapFunction getFormulaToValueMapFunction(RowMeta rowMeta) {
		// A per-row value function is needed only when the formula result is aggregated.
		if (Objects.equals("B", getAggregateobject())) {
			return new FormulaToValueMapFunction(rowMeta, this);
		}
		return null;
	}

	private String getSelectFields() {
		if (this.selectAllFields == null) {
			Set<String> set = new LinkedHashSet<>(10);
			// Counting adds "id" first. LinkedHashSet keeps insertion order and drops repeated
			// fields, and aggregation dimensions are added only for counting.
			if (FAFIndexAggregateEnum.COUNT.eq(this.aggregate)) {
				set.add("id");
			}
			List<String> grouper = this.root.getParamsGrouperFields();
			if (grouper != null) {
				set.addAll(grouper);
			}
			String[] aggdimension = getAggdimension();
			if (FAFIndexAggregateEnum.COUNT.eq(this.aggregate)
					&& aggdimension != null) {
				set.addAll(Arrays.asList(aggdimension));
			}
			if (isAggMeasure()) {
				set.add(this.aggmeasure);
			}			

			// Snapshot of the fields needed for calculation, taken before fields used only by the
			// condition or formula are added.
			this.calcFields = new LinkedHashSet<>(set);
			if (this.crCondition != null) {
				String[] symboFields = this.crCondition.getSymboFields();
				String key;
				for (String symboField : symboFields) {
					// A trailing ".id" is removed so the base field is selected, for example
					// "org.id" becomes "org".
					if (symboField.endsWith(".id")) {
						key = symboField.substring(0, symboField.length() - 3);
					} else {
						key = symboField;
					}
					set.add(key);
				}
			}
			if (this.crFormula != null) {
				String[] symboFields = this.crFormula.getSymboFields();
				String key;
				for (String symboField : symboFields) {
					if (symboField.endsWith(".id")) {
						key = symboField.substring(0, symboField.length() - 3);
					} else {
						key= symboField;
					}
					set.add(key);
				}
			}

			// set 用于提交 ormInput， 其中不应该重复。
			if (this.calcFields.size() == set.size()) {
				this.calcFields = null;
			}
			this.selectAllFields = String.join(",", set);
		}
		return this.selectAllFields;
	}

	@Override
	public String[] getcalcFieldArray() {
		// Empty both before getSelectFields has run and when the select list already equals the
		// calculation fields.
		if (this.calcFields == null) {
			return new String[0];
		}
		if(this.isAggFormula()) {
			// Because calcFields is a set, calling this again does not add _formula_val twice.
			// Blank names are filtered out of the result.
			this.calcFields.add("_formula_val");
		}
		return this.calcFields.stream().filter(StringUtils::isNotBlank).toArray(String[]::new);
	}

	private List<QFilter> getQFilters() {
		// The root's filters are copied into a new list, so adding the not-in and condition
		// filters does not change the root's list.
		List<QFilter> list = new ArrayList<>(this.root.getParamsQFilters());
		list.addAll(getNotInQFilters());
		if ((this.crCondition != null) && (this.crCondition.getConditionQFilter() != null)) {
			list.add(this.crCondition
					.getConditionQFilter());
		}
		return list;
	}

	private List<QFilter> getNotInQFilters() {
		IndexCalcParam indexCalcParam = getIndexCalcParam();
		Map<Long, Object[]> notIn = indexCalcParam.getNotIn();
		List<QFilter> qFilters = new ArrayList<>(notIn.size());
		Set<Map.Entry<Long, Object[]>> entries = notIn.entrySet();
		Object[] vals;
		List<Object> pks;
		Dimension dimension;
		for (Map.Entry<Long, Object[]> entry : entries) {
			dimension = Dimension.create(entry.getKey());
			// Date dimensions and null value arrays are skipped. Other values are converted to the
			// dimension's data type before the "not in" filter is built on the dimension number.
			if (dimension.isDate())
				continue;
			vals = entry.getValue();
			if (vals == null)
				continue;
			pks = new ArrayList<>(vals.length);
			for (Object val : vals) {
				pks.add(dimension.getDataType().convertValue(val));
			}
			qFilters.add(new QFilter(dimension.getNumber(), "not in", pks));
		}
		return qFilters;
	}

	@Override
	public IndexCalcParam getIndexCalcParam() {
		// Each call builds a new parameter object from the root's mixed parameters.
		return new IndexCalcParam(root.getMixParams());
	}

	public EIndexCalcService buildEIndexCalcService() {
		// The service receives this index's primary key, its original number, its offset value and
		// the comparison link map.
		EIndex eIndex = EIndex.create(getPkValue());
		eIndex.setNumber(getOriginalIndexNumber());
		EIndexCalcService service = new EIndexCalcService(eIndex);
		service.setOffsetValue(getOffSetFuncValue());
		service.setComparisonLinkMap(getLinkMap());
		return service;
	}

	public BusinessCRCondition getCrCondition() {
		return crCondition;
	}
}
