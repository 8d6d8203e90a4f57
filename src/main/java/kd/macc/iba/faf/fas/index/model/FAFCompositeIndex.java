/*
 * Models an index whose value comes from a formula over other indexes.
 * getFlatElementaryIndexFormula parses the formula against the root's map of all indexes and
 * rewrites it as an offset-expanded expression, then caches the result. getAllAggregateProcess
 * returns the elementary indexes for aggregation, copying roll-up settings onto them first.
 * needPeriod also becomes true when the formula, resolved down to base form, contains an offset
 * function.
 */
package kd.macc.iba.faf.fas.index.model;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.macc.iba.faf.fas.index.IAggregateProcess;
import kd.macc.iba.faf.fas.index.IFormulaProcess;
import kd.macc.iba.faf.formula.FormulaEngine;
import kd.macc.iba.faf.formula.StringFunctionHelper;

public class FAFCompositeIndex extends FAFIndex implements IFormulaProcess {

	private static final long serialVersionUID = 1L;
	private final Set<Object> dependencyIndex = new HashSet<>();

	public Set<Object> getDependencyIndex() {
		return dependencyIndex;
	}

	public void setDependencyIndex(Set<Object> dependencyIndex) {
		// Adds to the existing set instead of replacing it, so repeated calls accumulate, and a
		// null argument throws NullPointerException.
		this.dependencyIndex.addAll(dependencyIndex);
	}

	public FAFCompositeIndex(FAFIndex root, Object pkValue) {
		super(root, pkValue);
	}

	private String indexformula;

	private List<FAFIndex> indexformulaargs;

	private String flatElementaryIndexFormula;

	@Override
	public String getIndexformula() {
		return indexformula;
	}

	public void setIndexformula(String indexformula) {
		this.indexformula = indexformula;
	}

	@Override
	public List<FAFIndex> getIndexformulaargs() {
		return indexformulaargs;
	}

	@Override
	public List<IAggregateProcess> getAllAggregateProcess() {
		// Every value in the elementary index map must be a FAFElementaryIndex or the cast fails.
		// The roll-up settings are written onto those shared objects, so they stay set after this
		// call.
		return getElementaryIndexMap().values().stream().map(fasIndex -> {
			FAFElementaryIndex res = (FAFElementaryIndex) fasIndex;
			if (isIndexRollUp()) {
				//如果支持时间滚动，要把其下的所有基础指标设置滚动期间
				res.setIndexRollUp(true);
				res.setSceneType(getSceneType());
				res.setAnalysisPeriodTuple(getAnalysisPeriodTuple());
			}
			return res;
		}).collect(Collectors.toList());
	}

	public void setIndexformulaargs(List<FAFIndex> indexformulaargs) {
		this.indexformulaargs = indexformulaargs;
	}

	@Override
	public String getFlatElementaryIndexFormula() {
		// The flattened formula is cached, but a blank result is recomputed on every call.
		if (StringUtils.isNotBlank(this.flatElementaryIndexFormula)) {
			return this.flatElementaryIndexFormula;
		}
		this.flatElementaryIndexFormula = this.flatCompositeIndexToElementaryIndexes(this);
		return this.flatElementaryIndexFormula;
	}

	private String flatCompositeIndexToElementaryIndexes(FAFCompositeIndex compositeIndex) {
		String indexFormula = compositeIndex.getIndexformula();

		Map<String, FAFIndex> allIndexMap = compositeIndex.getRoot().getAllIndexMap();
		return StringFunctionHelper
				.getOffsetCalExp(FormulaEngine.parseExpression(indexFormula, allIndexMap));

	}

	/**
	 * 获取是否需要计算期间
	 * 
	 * @return 是否需要计算期间
	 */
	@Override
	public boolean needPeriod() {
		boolean needPeriod = super.needPeriod();
		// The formula is resolved to base indexes using the id of the system object, which must be
		// a DynamicObject. This check runs only when the inherited check returned false.
		if (!needPeriod && FormulaEngine.containsOffSetFunction(
				FormulaEngine.recurseParseToBase(indexformula, ((DynamicObject) getSystem()).getLong("id")))) {
			return true;
		}
		return needPeriod;
	}
}
