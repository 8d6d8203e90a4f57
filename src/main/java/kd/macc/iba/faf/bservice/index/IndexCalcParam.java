/*
 * Carries calculation parameters as an ordered string-keyed map. Typed accessors read and write
 * the comparison type, the params and notIn maps and the match list under fixed keys. The copying
 * constructor rebuilds nested maps and lists, so the new instance's containers can be changed
 * without touching the source's.
 */
package kd.macc.iba.faf.bservice.index;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.macc.iba.faf.common.FAFUtils;

public class IndexCalcParam extends LinkedHashMap<String, Object> {
	private static final long serialVersionUID = -1577909684917097501L;

	public IndexCalcParam() {

	}

	public IndexCalcParam(Map<String, Object> mixParams) {
		// Each top-level value goes through deepCopy, and the source's entry order is preserved.
		Set<Map.Entry<String, Object>> entries = mixParams.entrySet();
		for (Map.Entry<String, Object> entry : entries) {
			this.put(entry.getKey(), deepCopy(entry.getValue()));
		}
	}

	/**
	 * Recursively copies a Map into a LinkedHashMap and a List into an ArrayList, keeping their
	 * order; any other value, including arrays such as Object[], is returned as the same
	 * reference.
	 */
	private Object deepCopy(Object value) {
		if (value instanceof Map) {
			Map<?, ?> mmap = (Map<?, ?>) value;
			Map<Object, Object> map = new LinkedHashMap<>(mmap.size());
			Set<? extends Map.Entry<?, ?>> entries = mmap.entrySet();
			for (Map.Entry<?, ?> entry : entries) {
				map.put(entry.getKey(), deepCopy(entry.getValue()));
			}

			return map;
		}
		if (value instanceof List) {
			List<?> llist = (List<?>) value;
			List<Object> list = new ArrayList<>(llist.size());
			for (Object obj : llist) {
				list.add(deepCopy(obj));
			}

			return list;
		}

		return value;
	}

	public String getComparisonType() {
		return (String) get("comparisonType");
	}

	public void setComparisonType(String v) {
		this.put("comparisonType", v);
	}

	public Map<Long, Object[]> getParams() {
		// computeIfAbsent stores an empty ordered map on first access, so entries added to the
		// returned map stay in this param; getMatchs and getNotIn work the same way.
		return FAFUtils.cast(this.computeIfAbsent("params", s -> new LinkedHashMap<Long, Object[]>()));
	}

	public void setParams(Map<Long, Object[]> filterMap) {
		this.put("params", filterMap);
	}

	public List<Map<String, Object>> getMatchs() {
		return FAFUtils.cast(this.computeIfAbsent("matchs", s -> new ArrayList<Map<String, Object>>()));
	}

	public void setMatchs(List<Map<String, Object>> matchs) {
		this.put("matchs", matchs);
	}

	public Map<String, Object> findMatch(Long dimPk) {
		List<Map<String, Object>> matchs = this.getMatchs();
		for (Map<String, Object> match : matchs) {
			// Returns the first match whose dimensionid equals dimPk under Objects.equals, so an
			// Integer id never matches a Long key; a null dimPk matches an entry with no
			// dimensionid, and null is returned when nothing matches.
			if (Objects.equals(dimPk, match.get("dimensionid"))) {
				return match;
			}
		}

		return null;
	}

	public Map<Long, Object[]> getNotIn() {
		return FAFUtils.cast(this.computeIfAbsent("notIn", s -> new LinkedHashMap<Long, Object[]>()));
	}

}
