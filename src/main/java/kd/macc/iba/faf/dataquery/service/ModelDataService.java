/*
 * Queries summary-table rows of an analysis model. Columns and per-dimension filters come from the
 * query parameters, and an elementary index may add its own condition filter. A first query reads
 * only ids to count every match and keep the first N. A second query loads the chosen columns for
 * just those ids. The result carries the total, the columns and the open DataSet. Failures are
 * logged and returned as a failed result rather than thrown.
 */
package kd.macc.iba.faf.dataquery.service;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.macc.iba.faf.bservice.BusinessCRCondition;
import kd.macc.iba.faf.dataquery.dto.DataColumn;
import kd.macc.iba.faf.dataquery.dto.DataQueryParam;
import kd.macc.iba.faf.dataquery.dto.DataQueryResult;
import kd.macc.iba.faf.fas.index.func.algo.FAFAdapterAlgoFilterFunction;
import kd.macc.iba.faf.fas.index.model.FAFElementaryIndex;
import kd.macc.iba.faf.fas.index.model.FAFIndex;
import kd.macc.iba.faf.bservice.system.Measure;
import kd.macc.iba.model.anasystem.Dimension;

/**
 * 分析模型数据实体数据查询服务
 */
public class ModelDataService {

	private static final Log logger = LogFactory.getLog(ModelDataService.class);

	private static final String ALGO = ModelDataService.class.getName();
	/**
	 * Row cap, used both as the default N and as the most matches allowed when no top is given.
	 */
	public static final int MAX_COUNT = 100000;

	public ModelDataService() {

	}

	/**
	 * 查询汇总表数据
	 *
	 * @param param 数据查询参数
	 * @return 数据查询结果
	*/
	public DataQueryResult querySummaryData(DataQueryParam param) {
		try {
			// A non-null result from validate is the failure to return as is.
			DataQueryResult result = param.validate();
			if (result != null) {
				return result;
			}
			String summaryEntityNum = param.getModelBusinessDynamic().getTableNumber();
			// 根据条件构建查询字段和查询条件
			Tuple<List<DataColumn>, QFilter[]> fieldQFiltersTuple = buildQueryFieldFilters(param);
			List<DataColumn> dataColumns = fieldQFiltersTuple.item1;
			List<String> fields = dataColumns.stream().map(DataColumn::getNumber).collect(Collectors.toList());

			QFilter[] originQFilters = fieldQFiltersTuple.item2;
			logger.info("filters: {}", Arrays.toString(originQFilters));

			// 处理底稿模型数据指标查询，补全指标筛选范围为指标筛选+查询预设值
			FAFIndex fafIndex = param.getFafIndex().getRoot();
			// Only a root that is an elementary index contributes its condition filter, which is
			// appended to the dimension filters so both apply.
			if (fafIndex instanceof FAFElementaryIndex) {
				BusinessCRCondition crCondition = ((FAFElementaryIndex) fafIndex).getCrCondition();
				if (crCondition != null) {
					QFilter dimQFilter = crCondition.getConditionQFilter();
					if (dimQFilter != null) {
						originQFilters = ArrayUtils.add(originQFilters, dimQFilter);
						logger.info("after add dimFilters: {}", Arrays.toString(originQFilters));
					}
					// The condition's expression filters rows as in the index calculation.
					if (StringUtils.isNotBlank(crCondition.getExpression())) {
						originQFilters = ArrayUtils.add(originQFilters, new QFilter("id", "in",
								queryFormulaIds(summaryEntityNum, originQFilters, (FAFElementaryIndex) fafIndex)));
					}
				}
			}
			// 查询出top前N的ID
			Tuple<Integer, List<Long>> topNIdsTuple = queryTopNIds(summaryEntityNum, originQFilters, param.getTop());
			int totalCount = topNIdsTuple.item1;
			// With no top given, 150000 matches fail with code "9". With a top of 50, the same
			// 150000 matches pass, reporting a total of 150000 and loading 50 rows.
			if (param.getTop() <= 0 && totalCount > MAX_COUNT) {
				return DataQueryResult.fail("9", ResManager.loadKDString("查询的数据量太大，请缩小查询条件范围。", "ModelDataService_0", "macc-faf-business", new Object[0]));
			}

			List<Long> topNIds = topNIdsTuple.item2;
			// 根据前N的ID查询指定字段数据
			DataSet dataSet = ORM
					.create()
					.queryDataSet(ALGO, summaryEntityNum,
							String.join(",", fields),
							new QFilter("id", "in", topNIds).toArray());
			result = DataQueryResult.success();
			// Total is the full match count, not the number of ids loaded.
			result.setTotal(totalCount);
			result.setColumns(dataColumns);
			result.setDataResult(dataSet);
			return result;
		} catch (Exception e) {
			logger.error("querySummaryData error", e);
			return DataQueryResult.fail(e.getMessage());
		}
	}

	/**
	 * The ids of the rows that pass the filters and the index's condition expression.
	 */
	private List<Long> queryFormulaIds(String summaryEntityNum, QFilter[] qFilters, FAFElementaryIndex index) {
		String fields = Stream.concat(Stream.of("id"), Arrays.stream(index.getCrCondition().getSymboFields())
				.map(field -> field.endsWith(".id") ? field.substring(0, field.length() - 3) : field))
				.distinct().collect(Collectors.joining(","));
		List<Long> ids = new ArrayList<>();
		try (DataSet dataSet = ORM.create().queryDataSet(ALGO, summaryEntityNum, fields, qFilters)) {
			for (Row row : dataSet.filter(new FAFAdapterAlgoFilterFunction(index.getFormaluFilterFunc(dataSet.getRowMeta())))) {
				ids.add(row.getLong("id"));
			}
		}
		return ids;
	}

	/**
	 * Returns the full number of matching rows together with the ids of the first topN, taken in
	 * the order the id query yields them since it gives no sort.
	 */
	private Tuple<Integer, List<Long>> queryTopNIds(String summaryEntityNum, QFilter[] qFilters, int topN) {
		if (topN <= 0) {
			topN = MAX_COUNT; // 最多查询10W条数据
		}
		int totalCount = 0;
		List<Long> topNIds = new ArrayList<>(topN);
		try (DataSet dataSet = ORM.create().queryDataSet(ALGO, summaryEntityNum, "id", qFilters)) {
			for (Row row : dataSet) {
				// Every row is counted, even past topN, so the caller can compare the total
				// against the cap.
				totalCount++;
				if (totalCount <= topN) {
					topNIds.add(row.getLong("id"));
				}
			}
		}
		return Tuple.create(totalCount, topNIds);
	}

	/**
	 * Builds the select columns, dimensions first and then ordinary measures, together with one
	 * "in" filter per dimension that has filter values.
	 */
	private Tuple<List<DataColumn>, QFilter[]> buildQueryFieldFilters(DataQueryParam param) {
		Set<String> excludeDimNums = new HashSet<>();
		if (StringUtils.isNotEmpty(param.getExcludeDimNums())) {
			String[] dimNums = param.getExcludeDimNums().split(",");
			excludeDimNums.addAll(Arrays.asList(dimNums));
		}
		Collection<Dimension> allDims = param.getAnalysisModelDimension().getDimensionMap().values();
		List<DataColumn> columns = new ArrayList<>(allDims.size() * 2);
		List<QFilter> qFilters = new ArrayList<>(allDims.size());
		for (Dimension dimension : allDims) {
			String dimNumber = dimension.getNumber();
			if (param.getDimFilters() != null) {
				Object[] dimValues = param.getDimFilters().get(dimNumber);
				// A dimension whose filter values are null or empty adds no filter.
				if (dimValues != null && dimValues.length != 0) {
					qFilters.add(new QFilter(dimNumber, "in", dimValues));
				}
			}
			// Excluded dimensions are left out of the columns but are still filtered on when they
			// have values.
			if (!excludeDimNums.contains(dimNumber)) {
				DataColumn column = new DataColumn();
				String columnNumber = dimNumber;
				// Database-type dimensions with a name property select that property, so a
				// dimension "org" with name property "name" gives column "org.name".
				if (dimension.getDimensionType().isDataBaseType() && StringUtils.isNotEmpty(dimension.getNameProperty())) {
					columnNumber = dimNumber + "." + dimension.getNameProperty();
				}
				column.setNumber(columnNumber);
				column.setName(dimension.getName());
				columns.add(column);
			}
		}
		List<Measure> allOrdMeasures = param.getAnalysisModelMeasure().getOrdMeasureList();
		// With a comma list of measure numbers, only the ordinary measures named there become
		// columns; an empty list keeps them all.
		if (StringUtils.isNotEmpty(param.getMeasureNumbers())) {
			String[] specifyMeasureNums = param.getMeasureNumbers().split(",");
			Set<String> specifyMeasureNumSet = new HashSet<>(Arrays.asList(specifyMeasureNums));
			allOrdMeasures.removeIf(measure -> !specifyMeasureNumSet.contains(measure.getNumber()));
		}
		allOrdMeasures.forEach(measure -> {
			DataColumn column = new DataColumn();
			column.setNumber(measure.getNumber());
			column.setName(measure.getName());
			columns.add(column);
		});
		return Tuple.create(columns, qFilters.toArray(new QFilter[0]));
	}
}
