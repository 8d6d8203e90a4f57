/*
 * Holds the comparison settings shared across an index tree. The list of comparison type codes is
 * read only from the root instance, so every other instance hands the call up to the root. The
 * link maps map each linked-period property number to a map from source period to linked period.
 * needPeriod and getBaseComparisonTypeSet resolve each type code through FAFComparisonEnum and
 * derive their answers from it. Null fields are returned as empty collections, so callers never
 * get null.
 */
package kd.macc.iba.faf.fas.index.model;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.macc.iba.faf.fas.enums.FAFComparisonEnum;
import kd.macc.iba.faf.fas.enums.FAFComparisonMetaEnum;
import kd.macc.iba.faf.fas.index.IComparison;

public abstract class FAFComparisonProcess implements IComparison {

	private static final long serialVersionUID = 1L;

	/**
	 * 同环比类型
	 */
	private List<String> comparisonTypeList;
	/**
	 * 同环比联动期间映射信息：<br>
	 * 其中key为联动期间属性的number，value为联动期间映射信息<br>
	 * value中，key为原期间，value为联动后期间。
	 */
	private Map<String, Map<Long, Long>> linkMap;

	@Override
	public List<String> getComparisonTypeList() {
		// Only the root's own list counts, so a list set on a non-root instance is never returned.
		if (getRoot() == this) {
			return (comparisonTypeList != null) ? comparisonTypeList : Collections.emptyList();
		}
		// The cast requires the root to be a FAFComparisonProcess, or a ClassCastException is
		// thrown.
		return ((FAFComparisonProcess) getRoot()).getComparisonTypeList();
	}

	public void setComparisonTypeList(List<String> comparisonTypeList) {
		this.comparisonTypeList = comparisonTypeList;
	}

	/**
	 * 获取是否需要计算联动期间
	 * 
	 * @return 是否需要计算联动期间
	 */
	@Override
	public boolean needPeriod() {
		List<String> typeList = getComparisonTypeList();
		// The loop stops at the first type whose enum needs a link map, and an empty type list
		// gives false.
		for (String type : typeList) {
			if (FAFComparisonEnum.getEnum(type).needLinkMap()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * 获取基础同环比取值类型集合
	 * 
	 * @return 基础同环比取值类型集合
	 */
	@Override
	public Set<FAFComparisonMetaEnum> getBaseComparisonTypeSet() {
		// The base types of every configured type are merged, and the set drops duplicates.
		Set<FAFComparisonMetaEnum> set = new HashSet<>();
		List<String> typeList = getComparisonTypeList();
		for (String type : typeList) {
			set.addAll(FAFComparisonEnum.getEnum(type).getBaseComparisonTypeSet());
		}
		return set;
	}

	@Override
	public Map<String, Map<Long, Long>> getLinkMap() {
		return linkMap == null ? Collections.emptyMap() : linkMap;
	}

	public void setLinkMap(Map<String, Map<Long, Long>> linkMap) {
		this.linkMap = linkMap;
	}

}
