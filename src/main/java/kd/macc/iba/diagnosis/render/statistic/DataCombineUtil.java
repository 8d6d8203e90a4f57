/*
 * Regroups diagnosis result maps so that maps sharing an askIndexName and the same dimension set
 * end up as one map whose "index" and "chart" lists hold all their rows. mergeMaps is the entry
 * point. It buckets maps by askIndexName plus the dimension ids of their first index row, and then
 * justMerge folds each bucket together through mergeTwoMaps. mergeTwoMaps joins the row lists,
 * sorts them by period and joins the period selections. The other helpers apply other rules:
 * canMerge and its dimension comparisons pick pairs for doMerge, and the organization-based
 * methods pool rows per organization value. The first map's nested "periods" lists are changed in
 * place, so inputs should not be reused after a merge.
 */
package kd.macc.iba.diagnosis.render.statistic;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Collectors;

import kd.bos.orm.util.CollectionUtils;
import kd.macc.iba.diagnosis.enums.IndexExcelEnum;

/**
 * Stateless static helpers; all state lives in the maps passed in and in the lists they hold.
 */
public class DataCombineUtil {

	/**
	 * A list with fewer than two maps is returned unchanged, even if its index lists are empty.
	 * Otherwise, maps whose "index" list is null or empty are left out of the result. Output order
	 * follows HashMap iteration over bucket keys, not input order.
	 */
	public static List<Map<String, Object>> mergeMaps(List<Map<String, Object>> originalList) {
		if (originalList.size() < 2) {
			return originalList;
		}
		// Every map needs a String askIndexName, because groupingBy throws on a null key.
		Map<String, List<Map<String, Object>>> groupedByIndex = originalList.stream()
				.collect(Collectors.groupingBy(map -> (String) map.get("askIndexName")));

		Map<String, List<Map<String, Object>>> maps = new HashMap<>(groupedByIndex.size());
		for (Map.Entry<String, List<Map<String, Object>>> indexGroup : groupedByIndex.entrySet()) {
			List<Map<String, Object>> indexGroupList = indexGroup.getValue();
			String key = indexGroup.getKey();
			for (int k = 0; k < indexGroupList.size(); k++) {
				Map<String, Object> map = indexGroupList.get(k);
				List<Map<String, Object>> indexList = (List<Map<String, Object>>) map.get("index");
				if (!CollectionUtils.isEmpty(indexList)) {
					Map<String, Object> index = indexList.get(0);

					// The bucket key is askIndexName followed by every dimensionId of the first
					// index row, e.g. "Sales" with dimensions d1 and d2 gives "Salesd1d2". A row
					// without allDimension contributes only the name, and later rows never affect
					// bucketing.
					JSONArray allDimension = (JSONArray) Optional.ofNullable(index.get("allDimension"))
							.orElseGet(() -> new JSONArray());
					StringBuilder sb = new StringBuilder();
                    sb.append(key);
                    for (int i = 0; i < allDimension.size(); i++) {
						JSONObject dim = allDimension.getJSONObject(i);
						sb.append(dim.getString("dimensionId"));
					}
                    maps.computeIfAbsent(sb.toString(), c -> new ArrayList<>()).add(map);
				}
			}
		}

		List<Map<String, Object>> mergedList = new ArrayList<>();
		Set<Map.Entry<String, List<Map<String, Object>>>> entries = maps.entrySet();

		for (Map.Entry<String, List<Map<String, Object>>> entry : entries) {
			List<Map<String, Object>> value = entry.getValue();
			// justMerge reduces each bucket to a single map before it is copied out.
			justMerge(value);
			mergedList.addAll(value);
		}
		return mergedList;
	}

	/**
	 * 仅仅两两合并
	 *
	 * @param currentGroup
	 */
	private static void justMerge(List<Map<String, Object>> currentGroup) {
		// Unlike doMerge, this applies no canMerge test: mergeTwoMaps always returns a map, so
		// each pass folds the first two entries into one and appends it, until one map is left.
		// Example with [A, B, C]: pass one gives [C, AB], pass two gives [CAB], and pass three
		// finds no pair and stops.
		boolean merged;
		do {
			merged = false;
			List<Integer> toRemove = new ArrayList<>();
			Map<String, Object> newMergedMap = null;

			for (int i = 0; i < currentGroup.size(); i++) {
				for (int j = i + 1; j < currentGroup.size(); j++) {
					Map<String, Object> map1 = currentGroup.get(i);
					Map<String, Object> map2 = currentGroup.get(j);
					newMergedMap = mergeTwoMaps(map1, map2);
					if (newMergedMap != null) {
						toRemove.add(j);
						toRemove.add(i);
						merged = true;
						break;
					}
				}
				if (merged) break;
			}
			// 移除后按逆序删除，避免索引漂移
			Collections.sort(toRemove, Collections.reverseOrder());
			for (int index : toRemove) {
				currentGroup.remove(index);
			}
			// The merged map goes to the end, so the next pass pairs the remaining entries before
			// reaching it.
			if (newMergedMap != null) {
				currentGroup.add(newMergedMap);
			}
		} while (merged);
	}

	/**
	 * 按合并条件两两合并
	 *
	 * @param currentGroup
	 */
	private static void doMerge(List<Map<String, Object>> currentGroup) {
		// Same loop as justMerge, but a pair is merged only when canMerge accepts it. The first
		// accepted pair in (i, j) order wins each pass, a merged result may be merged again later,
		// and the loop ends once no pair in the list qualifies.
		boolean merged;
		do {
			merged = false;
			List<Integer> toRemove = new ArrayList<>();
			Map<String, Object> newMergedMap = null;

			for (int i = 0; i < currentGroup.size(); i++) {
				for (int j = i + 1; j < currentGroup.size(); j++) {
					Map<String, Object> map1 = currentGroup.get(i);
					Map<String, Object> map2 = currentGroup.get(j);

					if (canMerge(map1, map2)) {
						newMergedMap = mergeTwoMaps(map1, map2);
						toRemove.add(j);
						toRemove.add(i);
						merged = true;
						break;
					}
				}
				if (merged) break;
			}

			// 移除后按逆序删除，避免索引漂移
			Collections.sort(toRemove, Collections.reverseOrder());
			for (int index : toRemove) {
				currentGroup.remove(index);
			}

			if (newMergedMap != null) {
				currentGroup.add(newMergedMap);
			}
		} while (merged);
	}

	/**
	 * Keeps, in input order, only the maps whose "index" list is non-null and non-empty; the maps
	 * themselves are not copied.
	 */
	private static List<Map<String, Object>> stillHasData(List<Map<String, Object>> indexGroupNoHandle) {
		List<Map<String, Object>> stillHasDataArr = new ArrayList<>(indexGroupNoHandle.size());
		for (Map<String, Object> map : indexGroupNoHandle) {
			List<Map<String, Object>> indexList = (List<Map<String, Object>>) map.get("index");
			if (!CollectionUtils.isEmpty(indexList)) {
				stillHasDataArr.add(map);
			}
		}
		return stillHasDataArr;
	}

	/**
	 * For each organization-dimension value in indexGroup, the group's first map becomes the
	 * merged map. It first pulls matching rows out of indexGroupNoHandle and then appends every
	 * index and chart row of its group. Matched rows are removed by replacing the source maps'
	 * lists, so a row moves into at most one group and later groups see only what is left. Maps
	 * with no organization dimension are dropped.
	 */
	private static List<Map<String, Object>> mergeOnlyOrgDiff(List<Map<String, Object>> indexGroup, List<Map<String, Object>> indexGroupNoHandle) {
		// 按组织维度（0）的值分组
		Map<String, List<Map<String, Object>>> groupedByOtherDims = new LinkedHashMap<>();
		for (Map<String, Object> map : indexGroup) {
			List<Map<String, Object>> indexList = (List<Map<String, Object>>) map.get("index");
			Map<String, Object> org = extractDimension(indexList, "0");
			if (org != null) {
				groupedByOtherDims.computeIfAbsent(String.valueOf(org.get("value")), k -> new ArrayList<>()).add(map);
			}
		}

		// 合并每组内的数据
		List<Map<String, Object>> currentGroup = new ArrayList<>(1);
		for (List<Map<String, Object>> group : groupedByOtherDims.values()) {
			Map<String, Object> mergedMap = group.get(0);
			List<Map<String, Object>> mergedChartList = new ArrayList<>();
			List<Map<String, Object>> mergedIndexList = new ArrayList<>();
			List<Map<String, Object>> firstList = (List<Map<String, Object>>) mergedMap.get("index");
			Map<String, Object> periods = Optional.ofNullable((Map<String, Object>) mergedMap.get("periods"))
					.orElseGet(() -> Collections.emptyMap());

			// Index rows are matched against "combineName" and chart rows against
			// "auxiliaryChartName", both by the row's period field, plus an organization field
			// equal to that of the merged map's first index row. Both lists must be present, since
			// contains is called on them.
			List<String> combineIds = (List<String>) periods.get("combineName");
			List<String> auxiliaryChartIds = (List<String>) periods.get("auxiliaryChartName");
			Object orgnazition = firstList.get(0).get(IndexExcelEnum.orgnazition.getCode());
			//提取信息
			for (Map<String, Object> map : indexGroupNoHandle) {
				List<Map<String, Object>> indexList = (List<Map<String, Object>>) map.get("index");
				//满足合并条件的数据
				List<Map<String, Object>> matchIndex = indexList.stream()
						.filter(index -> Objects.equals(orgnazition, index.get(IndexExcelEnum.orgnazition.getCode())) && combineIds.contains(index.get(IndexExcelEnum.period.getCode())))
						.collect(Collectors.toList());
				mergedIndexList.addAll(matchIndex);
				//剩余的参与后期的合并
				List<Map<String, Object>> notMatchIndex = indexList.stream()
						.filter(index -> !Objects.equals(orgnazition, index.get(IndexExcelEnum.orgnazition.getCode())) || !combineIds.contains(index.get(IndexExcelEnum.period.getCode())))
						.collect(Collectors.toList());
				map.put("index", notMatchIndex);
				//信息图
				List<Map<String, Object>> chartList = (List<Map<String, Object>>) map.get("chart");
				List<Map<String, Object>> matchChart = chartList.stream()
						.filter(index -> Objects.equals(orgnazition, index.get(IndexExcelEnum.orgnazition.getCode())) && auxiliaryChartIds.contains(index.get(IndexExcelEnum.period.getCode())))
						.collect(Collectors.toList());
				mergedChartList.addAll(matchChart);
				List<Map<String, Object>> notMatchChart = chartList.stream()
						.filter(index -> !Objects.equals(orgnazition, index.get(IndexExcelEnum.orgnazition.getCode())) || !auxiliaryChartIds.contains(index.get(IndexExcelEnum.period.getCode())))
						.collect(Collectors.toList());
				map.put("chart", notMatchChart);
			}
			// No sort is done here, so pulled rows come first, then each group member's rows in
			// group order.
			group.stream().forEach(map -> {
				List<Map<String, Object>> index = (List<Map<String, Object>>) map.get("index");
				mergedIndexList.addAll(index);

				List<Map<String, Object>> chart = (List<Map<String, Object>>) map.get("chart");
				mergedChartList.addAll(chart);
			});


			mergedMap.put("index", mergedIndexList);
			mergedMap.put("chart", mergedChartList);
			currentGroup.add(mergedMap);
		}
		return currentGroup;
	}

	/**
	 * Returns indexGroup unchanged when all maps share one organization value or none has an
	 * organization dimension. With several values, single-map groups pass through and larger
	 * groups are concatenated into their first map. For example, org values A, A, B give [A1
	 * holding A1's and A2's rows, B]. In that case, maps without an organization dimension are
	 * dropped.
	 */
	private static List<Map<String, Object>> oldmergeOnlyOrgDiff(List<Map<String, Object>> indexGroup) {
		// 按组织维度（0）的值分组
		Map<String, List<Map<String, Object>>> groupedByOtherDims = new LinkedHashMap<>();
		for (Map<String, Object> map : indexGroup) {
			List<Map<String, Object>> indexList = (List<Map<String, Object>>) map.get("index");
			Map<String, Object> org = extractDimension(indexList, "0");
			if (org != null) {
				groupedByOtherDims.computeIfAbsent(String.valueOf(org.get("value")), k -> new ArrayList<>()).add(map);
			}
		}
		if (groupedByOtherDims.size() == 1) {
			return indexGroup;
		}
		if (groupedByOtherDims.size() > 1) {

			// 合并每组内的数据
			List<Map<String, Object>> currentGroup = new ArrayList<>(1);
			for (List<Map<String, Object>> group : groupedByOtherDims.values()) {
				if (group.size() == 1) {
					currentGroup.addAll(group);
				} else {
					Map<String, Object> mergedMap = group.get(0);
					List<Map<String, Object>> mergedChartList = new ArrayList<>();
					List<Map<String, Object>> mergedIndexList = new ArrayList<>();
					group.stream().forEach(map -> {
						List<Map<String, Object>> index = (List<Map<String, Object>>) map.get("index");
						mergedIndexList.addAll(index);

						List<Map<String, Object>> chart = (List<Map<String, Object>>) map.get("chart");
						mergedChartList.addAll(chart);
					});

					mergedMap.put("index", mergedIndexList);
					mergedMap.put("chart", mergedChartList);
					currentGroup.add(mergedMap);
				}
			}
			return currentGroup;
		}
		return indexGroup;
	}

	/**
	 * Only the first index row of each map is compared. A merge needs an equal period dimension
	 * (type "1") and either a different organization (type "0") with all other dimensions equal,
	 * or the same organization with exactly one other dimension different. For example, org X
	 * versus Y with the same product gives true, and identical rows give false.
	 */
	private static boolean canMerge(Map<String, Object> map1, Map<String, Object> map2) {
		// 1. 检查askIndexName是否相同
		if (!Objects.equals(map1.get("askIndexName"), map2.get("askIndexName"))) {
			return false;
		}

		List<Map<String, Object>> indexListOld1 = (List<Map<String, Object>>) map1.get("index");
		List<Map<String, Object>> indexListOld2 = (List<Map<String, Object>>) map2.get("index");
		// Maps with an empty index list are never merged.
		if (indexListOld1.size() == 0 || indexListOld2.size() == 0) return false;
		List<Map<String, Object>> indexList1 = new ArrayList<>(1);
		List<Map<String, Object>> indexList2 = new ArrayList<>(1);
		indexList1.add(indexListOld1.get(0));
		indexList2.add(indexListOld2.get(0));
		// 2. 检查维度类型为1的维度是否完全相同
		Map<String, Object> period1 = extractDimension(indexList1, "1");
		Map<String, Object> period2 = extractDimension(indexList2, "1");
		// Dimensions are compared as whole maps, so any differing key counts, not only the value;
		// two missing period dimensions compare equal.
		if (!Objects.equals(period1, period2)) {
			return false;
		}

		// 3. 处理维度0(组织)的差异
		Map<String, Object> org1 = extractDimension(indexList1, "0");
		Map<String, Object> org2 = extractDimension(indexList2, "0");
		boolean orgDiff = !Objects.equals(org1, org2);

		// 4. 统计其他维度（排除0和1）的差异数
		int otherDiffCount = countOtherDimensionDifferences(indexList1, indexList2);

		// 5. 合并条件判断（注意要么维度0不同其他维度相同，要么其他维度有且仅有一个不同）
		return (orgDiff && otherDiffCount == 0) || (!orgDiff && otherDiffCount == 1);
	}

	/**
	 * Scans rows and then their allDimension lists, returning the first entry whose dimensionType
	 * equals the given string, or null if none does. The type must be stored as a String, because
	 * Objects.equals treats Integer 0 and "0" as different.
	 */
	private static Map<String, Object> extractDimension(List<Map<String, Object>> indexList, String dimensionType) {
		for (Map<String, Object> index : indexList) {
			List<Map<String, Object>> dimensions = (List<Map<String, Object>>) index.get("allDimension");
			for (Map<String, Object> dim : dimensions) {
				if (Objects.equals(dim.get("dimensionType"), dimensionType)) {
					return dim;
				}
			}
		}
		return null;
	}

	/**
	 * Dimensions are compared by position, not by type. When the counts differ, the larger count
	 * is returned, e.g. 2 versus 3 other dimensions gives 3, which fails both of canMerge's tests.
	 */
	private static int countOtherDimensionDifferences(List<Map<String, Object>> indexList1, List<Map<String, Object>> indexList2) {
		List<Map<String, Object>> otherDims1 = extractOtherDimensions(indexList1);
		List<Map<String, Object>> otherDims2 = extractOtherDimensions(indexList2);

		if (otherDims1.size() != otherDims2.size()) {
			return Math.max(otherDims1.size(), otherDims2.size());
		}

		int diffCount = 0;
		for (int i = 0; i < otherDims1.size(); i++) {
			if (!Objects.equals(otherDims1.get(i), otherDims2.get(i))) {
				diffCount++;
			}
		}
		return diffCount;
	}

	/**
	 * Collects, in row and list order, every dimension whose type is neither "0" nor "1"; the cast
	 * needs dimensionType to be a String or null.
	 */
	private static List<Map<String, Object>> extractOtherDimensions(List<Map<String, Object>> indexList) {
		List<Map<String, Object>> otherDims = new ArrayList<>();
		for (Map<String, Object> index : indexList) {
			List<Map<String, Object>> dimensions = (List<Map<String, Object>>) index.get("allDimension");
			for (Map<String, Object> dim : dimensions) {
				String type = (String) dim.get("dimensionType");
				if (!"0".equals(type) && !"1".equals(type)) {
					otherDims.add(dim);
				}
			}
		}
		return otherDims;
	}

	/**
	 * Starts from a shallow copy of map1, so every key other than index, chart and periods keeps
	 * map1's value, and keys only map2 has are lost. Index and chart rows of both maps are joined
	 * and sorted by their "period" field, so each row needs a non-null String period. For example,
	 * rows with periods P2 and P1 end up as P1, P2.
	 */
	private static Map<String, Object> mergeTwoMaps(Map<String, Object> map1, Map<String, Object> map2) {
		Map<String, Object> mergedMap = new HashMap<>(map1);

		List<Map<String, Object>> indexList1 = (List<Map<String, Object>>) map1.get("index");
		List<Map<String, Object>> indexList2 = (List<Map<String, Object>>) map2.get("index");
		List<Map<String, Object>> mergedIndexList = new ArrayList<>();
		mergedIndexList.addAll(indexList1);
		mergedIndexList.addAll(indexList2);
		mergedIndexList.sort(Comparator.comparing(o -> (String) o.get("period")));
		mergedMap.put("index", mergedIndexList);

		List<Map<String, Object>> chartList1 = (List<Map<String, Object>>) map1.get("chart");
		List<Map<String, Object>> chartList2 = (List<Map<String, Object>>) map2.get("chart");
		List<Map<String, Object>> mergedChartList = new ArrayList<>();
		mergedChartList.addAll(chartList1);
		mergedChartList.addAll(chartList2);
		mergedChartList.sort(Comparator.comparing(o -> (String) o.get("period")));
		mergedMap.put("chart", mergedChartList);

		Map<String, Object> periods1 = (Map<String, Object>) map1.get("periods");
		Map<String, Object> periods2 = (Map<String, Object>) map2.get("periods");
		// The result reuses map1's own periods map. When the two differ, map1's id and name lists
		// are extended with map2's new ids and names and sorted by id in place, so map1 and the result share the changed
		// lists. For example, ids [a] and [b] become [a, b], while lists that are already equal
		// are left alone.
		Map<String, Object> periods = periods1;
		if (!Objects.equals(periods1, periods2)) {
			List<String> auxiliaryChartId1 = (List<String>) periods1.get("auxiliaryChartId");
			List<String> auxiliaryChartId2 = (List<String>) periods2.get("auxiliaryChartId");
			if (!Objects.equals(auxiliaryChartId1, auxiliaryChartId2)) {
				List<String> auxiliaryChartName1 = (List<String>) periods1.get("auxiliaryChartName");
				List<String> auxiliaryChartName2 = (List<String>) periods2.get("auxiliaryChartName");
				mergePeriodPairs(auxiliaryChartId1, auxiliaryChartName1, auxiliaryChartId2, auxiliaryChartName2);
				periods.put("auxiliaryChartId", auxiliaryChartId1);
				periods.put("auxiliaryChartName", auxiliaryChartName1);
			}

			List<String> combineId1 = (List<String>) periods1.get("combineId");
			List<String> combineId2 = (List<String>) periods2.get("combineId");
			if (!Objects.equals(combineId1, combineId2)) {
				List<String> combineName1 = (List<String>) periods1.get("combineName");
				List<String> combineName2 = (List<String>) periods2.get("combineName");
				mergePeriodPairs(combineId1, combineName1, combineId2, combineName2);
				periods.put("combineId", combineId1);
				periods.put("combineName", combineName1);
			}
		}
		mergedMap.put("periods", periods);
		return mergedMap;
	}

	private static void mergePeriodPairs(List<String> ids1, List<String> names1, List<String> ids2, List<String> names2) {
		Map<String, String> pairs = new TreeMap<>();
		for (int i = 0; i < ids1.size(); i++) {
			pairs.putIfAbsent(ids1.get(i), names1.get(i));
		}
		for (int i = 0; i < ids2.size(); i++) {
			pairs.putIfAbsent(ids2.get(i), names2.get(i));
		}
		ids1.clear();
		ids1.addAll(pairs.keySet());
		names1.clear();
		names1.addAll(pairs.values());
	}
}
