/*
 * Builds the cards of an index query's chart blocks, one method a kind of view: number cards, line,
 * bar, pie and table charts, and the views of the pre-and-post, composition and comprehensive
 * analyses. Each card goes into the DTO's card map under its block's key, with the block's header
 * (period, org, industry, change type) in the header map. Each card gets a number; the rows behind
 * it are stored as an iba_diagrams_data record, and its dimensions as a drill-down record
 * (iba_drilldown_info) that a drill-down on the card reads.
 */
package kd.macc.iba.diagnosis.render.statistic;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.StringJoiner;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.macc.iba.diagnosis.dto.DiagramPrepareDTO;
import kd.macc.iba.diagnosis.dto.DiagramSwitchDTO;
import kd.macc.iba.diagnosis.enums.IndexExcelEnum;

public class AnalysisSceneHelper {

    private static final String NUMBER_CARD = "numberCard";

    private AnalysisSceneHelper() {
    }

    /** One number card a row, in the block of the row's org and period. */
    public static void numberCardHandler(DiagramPrepareDTO dpDto) {
        for (Map<String, Object> row : dpDto.getIndexDatas()) {
            JSONObject card = valueCard(dpDto, row, NUMBER_CARD);
            addCard(dpDto, blockKey(row, str(row, IndexExcelEnum.period.getCode())), header(row, str(row, IndexExcelEnum.period.getCode())),
                    card, Collections.singletonList(row));
        }
    }

    /** A trend over the periods: one line chart a combination of org and other dimensions. */
    public static void lineChartHandler(DiagramPrepareDTO dpDto) {
        seriesChart(dpDto, "line");
    }

    /** The periods side by side: one bar chart a combination of org and other dimensions. */
    public static void barChartHandler(DiagramPrepareDTO dpDto) {
        seriesChart(dpDto, "bar");
    }

    /** The share of each other-dimension value: one pie chart a period and org. */
    public static void pieChartHandler(DiagramPrepareDTO dpDto) {
        shareChart(dpDto, "pie", false);
    }

    /** All rows in one table: dimensions, value and derived values. */
    public static void tableChartHandler(DiagramPrepareDTO dpDto) {
        List<Map<String, Object>> rows = dpDto.getIndexDatas();
        if (rows.isEmpty()) {
            return;
        }
        JSONObject card = baseCard(dpDto, "table", rows.get(0));
        JSONArray columns = new JSONArray();
        JSONArray tableRows = new JSONArray();
        for (Map<String, Object> row : rows) {
            JSONObject tableRow = new JSONObject(true);
            for (Object dim : dimensions(row)) {
                JSONObject d = (JSONObject) dim;
                putColumn(columns, d.getString("dimensionName"));
                tableRow.put(d.getString("dimensionName"), d.getString("name"));
            }
            putColumn(columns, dpDto.getAskIndexName());
            tableRow.put(dpDto.getAskIndexName(), str(row, IndexExcelEnum.actualValue.getCode()));
            for (Object derive : derives(row)) {
                JSONObject d = (JSONObject) derive;
                putColumn(columns, d.getString("name"));
                tableRow.put(d.getString("name"), d.getString("value"));
            }
            tableRows.add(tableRow);
        }
        card.put("columns", columns);
        card.put("rows", tableRows);
        String periods = periods(rows);
        addCard(dpDto, blockKey(rows.get(0), periods), header(rows.get(0), periods), card, rows);
    }

    /** Before and after: a number card a row, and the rows compared in a bar chart. */
    public static void preAndPostAnalysis(DiagramPrepareDTO dpDto) {
        numberCardHandler(dpDto);
        seriesChart(dpDto, "bar");
    }

    /** What the index is made of, as bars: its value tree's parts, else its other-dimension values. */
    public static void compositionAnalysis(DiagramPrepareDTO dpDto) {
        numberCardHandler(dpDto);
        shareChart(dpDto, "bar", true);
    }

    /** What the index is made of, as a pie: its value tree's parts, else its other-dimension values. */
    public static void compositionAnalysisPie(DiagramPrepareDTO dpDto) {
        numberCardHandler(dpDto);
        shareChart(dpDto, "pie", true);
    }

    /** Number cards, the composition pie and the trend of the rows, the charts grouped together. */
    public static void comprehensiveAnalysis(DiagramPrepareDTO dpDto) {
        numberCardHandler(dpDto);
        shareChart(dpDto, "pie", true);
        seriesChart(dpDto, "line");
        markGroup(dpDto);
    }

    private static void seriesChart(DiagramPrepareDTO dpDto, String type) {
        Map<String, List<Map<String, Object>>> series = new LinkedHashMap<>();
        for (Map<String, Object> row : dpDto.getIndexDatas()) {
            series.computeIfAbsent(str(row, IndexExcelEnum.orgnazition.getCode()) + "_" + otherDims(row), k -> new ArrayList<>()).add(row);
        }
        for (List<Map<String, Object>> rows : series.values()) {
            JSONObject card = baseCard(dpDto, type, rows.get(0));
            JSONArray points = new JSONArray();
            for (Map<String, Object> row : rows) {
                JSONObject point = new JSONObject(true);
                point.put("name", str(row, IndexExcelEnum.period.getCode()));
                point.put("value", str(row, IndexExcelEnum.actualValue.getCode()));
                points.add(point);
            }
            card.put("data", points);
            String periods = periods(rows);
            addCard(dpDto, blockKey(rows.get(0), periods), header(rows.get(0), periods), card, rows);
        }
    }

    private static void shareChart(DiagramPrepareDTO dpDto, String type, boolean valueTree) {
        Map<String, List<Map<String, Object>>> byPeriod = new LinkedHashMap<>();
        for (Map<String, Object> row : dpDto.getIndexDatas()) {
            byPeriod.computeIfAbsent(str(row, IndexExcelEnum.orgnazition.getCode()) + "_" + str(row, IndexExcelEnum.period.getCode()),
                    k -> new ArrayList<>()).add(row);
        }
        for (List<Map<String, Object>> rows : byPeriod.values()) {
            JSONArray parts = new JSONArray();
            if (valueTree) {
                for (Map<String, Object> row : rows) {
                    Object tree = Optional.ofNullable(row.get(IndexExcelEnum.croppingValueTree.getCode()))
                            .orElse(row.get(IndexExcelEnum.analysisValueTree.getCode()));
                    JSONArray children = tree instanceof JSONObject ? ((JSONObject) tree).getJSONArray("children") : null;
                    if (children != null) {
                        for (Object child : children) {
                            JSONObject node = (JSONObject) child;
                            parts.add(part(StringUtils.isNotEmpty(node.getString("name")) ? node.getString("name") : node.getString("indexName"),
                                    node.getString("value")));
                        }
                    }
                }
            }
            if (parts.isEmpty()) {
                for (Map<String, Object> row : rows) {
                    String name = otherDims(row);
                    parts.add(part(StringUtils.isEmpty(name) ? str(row, IndexExcelEnum.index.getCode()) : name,
                            str(row, IndexExcelEnum.actualValue.getCode())));
                }
            }
            JSONObject card = baseCard(dpDto, type, rows.get(0));
            card.put("data", parts);
            String period = str(rows.get(0), IndexExcelEnum.period.getCode());
            addCard(dpDto, blockKey(rows.get(0), period), header(rows.get(0), period), card, rows);
        }
    }

    private static JSONObject part(String name, String value) {
        JSONObject part = new JSONObject(true);
        part.put("name", name);
        part.put("value", value);
        return part;
    }

    private static JSONObject valueCard(DiagramPrepareDTO dpDto, Map<String, Object> row, String type) {
        JSONObject card = baseCard(dpDto, type, row);
        card.put("value", str(row, IndexExcelEnum.actualValue.getCode()));
        card.put("unit", str(row, IndexExcelEnum.suffixUnit.getCode()));
        card.put("chartunit", str(row, IndexExcelEnum.chartunit.getCode()));
        card.put("budgetTargetValue", str(row, IndexExcelEnum.budgetTargetValue.getCode()));
        card.put("indexBudgetExcuteRate", str(row, IndexExcelEnum.indexBudgetExcuteRate.getCode()));
        card.put("yearGrowValueDiff", str(row, IndexExcelEnum.yearGrowValueDiff.getCode()));
        card.put("regulatoryObjectives", str(row, "regulatoryObjectives"));
        card.put("derive", derives(row));
        return card;
    }

    private static JSONObject baseCard(DiagramPrepareDTO dpDto, String type, Map<String, Object> row) {
        String number = DiagramsHelper.generateNumber(null);
        JSONObject card = new JSONObject(true);
        card.put("id", number);
        card.put("identity", number);
        card.put("number", number);
        card.put("type", type);
        String otherDims = otherDims(row);
        String title = StringUtils.isEmpty(otherDims) ? dpDto.getAskIndexName() : dpDto.getAskIndexName() + "_" + otherDims;
        card.put("index", title);
        card.put("title", title);
        return card;
    }

    /** Puts the card into its block and stores its rows and its drill-down record under its number. */
    private static void addCard(DiagramPrepareDTO dpDto, String key, JSONObject header, JSONObject card, List<Map<String, Object>> rows) {
        dpDto.getCardMap().computeIfAbsent(key, k -> new JSONArray()).add(card);
        dpDto.getHeadMap().putIfAbsent(key, header);
        String number = card.getString("number");
        JSONObject statisticObj = Optional.ofNullable(dpDto.getStatisticObj()).orElseGet(JSONObject::new);
        JSONObject statisticsParam = Optional.ofNullable(dpDto.getStatisticsParam()).orElseGet(JSONObject::new);
        List<DynamicObject> dyList = new ArrayList<>(2);
        DiagramSwitchDTO switchDTO = new DiagramSwitchDTO();
        switchDTO.setIndexDatas(rows);
        switchDTO.setIndexId(dpDto.getIndexId());
        switchDTO.setIndexName(dpDto.getAskIndexName());
        switchDTO.setStatisticObj(statisticObj);
        switchDTO.setStatisticsParam(statisticsParam);
        switchDTO.setNumber(number);
        switchDTO.setDyList(dyList);
        DiagramsHelper.buildDiagramsDy(switchDTO);
        DiagramsHelper.saveDiagramsData(dyList);
        SaveServiceHelper.save(new DynamicObject[]{DrillDownHelper.buildDrillDownDy(number, dpDto.getIndexId(),
                rows.get(0).get(IndexExcelEnum.manageId.getCode()), drillDimensions(rows), header, statisticObj, statisticsParam)});
    }

    /** The dimensions of the rows with the values they take: [{dimension_number, dimension_name, value: [{value, name}]}]. */
    private static JSONArray drillDimensions(List<Map<String, Object>> rows) {
        Map<String, JSONObject> dims = new LinkedHashMap<>();
        for (Map<String, Object> row : rows) {
            for (Object o : dimensions(row)) {
                JSONObject d = (JSONObject) o;
                JSONObject dim = dims.computeIfAbsent(d.getString("dimensionNumber"), k -> {
                    JSONObject created = new JSONObject(true);
                    created.put("dimension_number", k);
                    created.put("dimension_name", d.getString("dimensionName"));
                    created.put("value", new JSONArray());
                    return created;
                });
                JSONArray values = dim.getJSONArray("value");
                boolean present = values.stream().anyMatch(v -> Objects.equals(((JSONObject) v).getString("value"), d.getString("value")));
                if (!present) {
                    JSONObject value = new JSONObject(true);
                    value.put("value", d.getString("value"));
                    value.put("name", d.getString("name"));
                    values.add(value);
                }
            }
        }
        return new JSONArray(new ArrayList<>(dims.values()));
    }

    private static JSONObject header(Map<String, Object> row, String period) {
        return StatisticRenderUtil.headerDesigner(period, str(row, IndexExcelEnum.orgnazition.getCode()),
                str(row, "industryName"), str(row, IndexExcelEnum.changeType.getCode()));
    }

    private static String blockKey(Map<String, Object> row, String periods) {
        return str(row, IndexExcelEnum.orgnazition.getCode()) + "_" + periods + "_" + str(row, IndexExcelEnum.changeType.getCode());
    }

    private static String periods(List<Map<String, Object>> rows) {
        return rows.stream().map(r -> str(r, IndexExcelEnum.period.getCode())).distinct().collect(Collectors.joining("、"));
    }

    /** The names of the row's dimensions other than org and period, joined by "_". */
    private static String otherDims(Map<String, Object> row) {
        StringJoiner joiner = new StringJoiner("_");
        for (Object o : dimensions(row)) {
            JSONObject d = (JSONObject) o;
            if (!"0".equals(d.getString("dimensionType")) && !"1".equals(d.getString("dimensionType"))
                    && StringUtils.isNotEmpty(d.getString("name"))) {
                joiner.add(d.getString("name"));
            }
        }
        return joiner.toString();
    }

    private static JSONArray dimensions(Map<String, Object> row) {
        Object all = row.get(IndexExcelEnum.allDimension.getCode());
        return all == null ? new JSONArray() : JSON.parseArray(JSON.toJSONString(all));
    }

    private static JSONArray derives(Map<String, Object> row) {
        Object derives = row.get(IndexExcelEnum.deriveIndex.getCode());
        return derives == null ? new JSONArray() : JSON.parseArray(JSON.toJSONString(derives));
    }

    private static void putColumn(JSONArray columns, String column) {
        if (!columns.contains(column)) {
            columns.add(column);
        }
    }

    /** Marks the chart cards, all but the number cards, as one group. */
    private static void markGroup(DiagramPrepareDTO dpDto) {
        for (JSONArray cards : dpDto.getCardMap().values()) {
            for (Object card : cards) {
                if (!NUMBER_CARD.equals(((JSONObject) card).getString("type"))) {
                    ((JSONObject) card).put("group", true);
                }
            }
        }
    }

    private static String str(Map<String, Object> row, String key) {
        Object value = row.get(key);
        return value == null ? "" : String.valueOf(value);
    }
}
