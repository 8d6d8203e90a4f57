/*
 * Turns fetched index data into the "one profit, five rates" chat reply. render loads the
 * configured indexes and reshapes each fetched period into rows, giving each row a risk flag. It
 * then hands the rows to sendMsg. sendMsg uses only the first period: it builds one OpfrIndexValue
 * per OpfrIndexEnum and sends three messages (a heading text, a progress bar for profit and rate
 * cards). Each message is also cached under the run id. Finally it stores a prompt number and
 * prompt variables on the same BizRenderInfo, so that object is both input and output.
 */
package kd.macc.iba.diagnosis.render;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.service.MultiLangEnumBridge;
import kd.macc.iba.diagnosis.chat.ChatMsgSender;
import kd.macc.iba.diagnosis.constant.AgentMsgType;
import kd.macc.iba.diagnosis.dto.BizRenderInfo;
import kd.macc.iba.diagnosis.enums.ChartUnitEnum;
import kd.macc.iba.diagnosis.enums.IndexExcelEnum;
import kd.macc.iba.diagnosis.helper.AgentLogUtil;
import kd.macc.iba.diagnosis.helper.ChatCacheHelper;
import kd.macc.iba.diagnosis.msg.ContentMsg;
import kd.macc.iba.enums.OpfrIndexEnum;
import kd.macc.iba.helper.AgentIndexHelper;
import kd.macc.iba.model.agent.AgentIndex;

/**
 * 国资委一利五率处理类
 */
public class ProfitNRatesHandler {

    private static final Log logger = LogFactory.getLog(ProfitNRatesHandler.class);


    /**
     * Entry point: the index configuration is queried once here and passed to both the data step
     * and the message step, so both match rows by the same index numbers.
     */
    public static void render(BizRenderInfo bizRenderInfo){
        // 获取指标库中的字段
        List<Map<String,Object>> fetchDatas = bizRenderInfo.getFetchDatas();
        String chatSessionId = bizRenderInfo.getChatSessionId();

        Map<OpfrIndexEnum, AgentIndex> opfrIndexMap = AgentIndexHelper.queryOpfrIndexes();
        List<Map<String,Object>> dataList = getProfitNRatesData(chatSessionId,fetchDatas,opfrIndexMap);
        // 进行前端固定输出
        sendMsg(bizRenderInfo, dataList,opfrIndexMap);
    }

    /**
     * Returns one map per fetched period, holding "periods" (a label), "orgnazition" and "index"
     * (a list of per-index rows with "-" or "" in place of missing values). Collectors.toMap below
     * throws IllegalStateException if two configured AgentIndex objects share a number.
     */
    private static List<Map<String,Object>> getProfitNRatesData(String chatSessionId, List<Map<String, Object>> fetchedDatas,
                                                                Map<OpfrIndexEnum, AgentIndex> opfrIndexMap) {

        // The same JSON text goes to the server log and to the session's agent log under the
        // localized "取数" step name.
        String jsonData = JSON.toJSONString(fetchedDatas);
        logger.info("EchartTool, fetchedDatas={}", jsonData);
        AgentLogUtil.addLog(chatSessionId,ResManager.loadKDString("取数","ProfitNRatesHandler_0","macc-iba-business"),jsonData);

        // Empty input only logs the localized message and returns an empty list. sendMsg then
        // returns at once, so no chat message is sent and no prompt is set.
        if (CollectionUtils.isEmpty(fetchedDatas)) {
            String errorInfo = ResManager.loadKDString("抱歉，由于缺乏具体的财务数据，未查询到对应的国资委一利五率指标。您可以查阅相关资料或使用数据分析工具来完成这一任务。",
                    "ProfitNRatesHandler_1", "macc-iba-business");
            logger.error(errorInfo);
            return Collections.emptyList();
        }
        // 按编码映射AgentIndex
        Map<String, AgentIndex> agentIndexMap = opfrIndexMap.values().stream().collect(Collectors
                .toMap(AgentIndex::getNumber,v -> v));
        List<Map<String,Object>> resultList = new ArrayList<>(fetchedDatas.size());
        for(int i = 0 ; i < fetchedDatas.size() ; i++) {
            // 处理数据
            Map<String,Object> profitNRateDatas = new HashMap<>(8);
            Map<String, Object> data = fetchedDatas.get(i);
            // A missing "periods" becomes an empty map, so combineNames is null and the period
            // label falls back to "".
            Map<String,Object> periods = Optional.ofNullable((Map) data.get("periods")).orElseGet(() -> Collections.emptyMap());
            List<String> combineNames = (List<String>) periods.get("combineName");
            List<Map<String,Object>> indexDatas = Optional.ofNullable((List<Map<String, Object>>) data.get("index"))
                    .orElseGet(() -> Collections.emptyList());
            List<Map<String,Object>> fetchIndexDatas = new ArrayList<>(8);
            // Entries without an indexNumber are dropped, because every row is later matched to an
            // AgentIndex by that number.
            indexDatas = indexDatas.stream().filter(v -> Objects.nonNull(v.get("indexNumber"))).collect(Collectors.toList());
            // The last combine name is the label; for example ["A", "B"] gives "B".
            String newName = CollectionUtils.isEmpty(combineNames) ? "" : combineNames.get(combineNames.size() - 1);
            profitNRateDatas.put("periods",newName);
            // Overwritten by each index entry, so the period keeps the last entry's organization,
            // or "" when no entries survive the filter.
            String orgnazition = "";
            for (Map<String, Object> indexData : indexDatas) {
                Map<String,Object> profitNRateData = new HashMap<>(8);
                // Stays UNKNOWN when the year-on-year trend is null or empty and the
                // asset-liability rule below does not apply.
                String isRiskIndex = RiskEnum.UNKNOWN.getCode();
                profitNRateData.put("periods",newName);
                String index = (String) indexData.get(IndexExcelEnum.index.getCode());
                orgnazition = (String) indexData.get("orgnazition");

                // 同比差异
                profitNRateData.put(IndexExcelEnum.yearGrowValueDiff.getCode(),
                        Optional.ofNullable(indexData.get(IndexExcelEnum.yearGrowValueDiff.getCode())).orElseGet(() -> "-"));
                profitNRateData.put(IndexExcelEnum.index.getCode(),index);
                // Kept as a local so the asset-liability rule can test the same defaulted text
                // that was put in the row.
                String yearGrowValueDiff = (String)Optional.ofNullable(indexData.get(IndexExcelEnum.yearGrowValueDiff.getCode())).orElseGet(() -> "-");
                profitNRateData.put(IndexExcelEnum.actualValue.getCode(),
                        Optional.ofNullable(indexData.get(IndexExcelEnum.actualValue.getCode())).orElseGet(() -> "-"));
                profitNRateData.put(IndexExcelEnum.indexEvaluationType.getCode(),
                        Optional.ofNullable(indexData.get(IndexExcelEnum.indexEvaluationType.getCode())).orElseGet(() -> "-"));
                // A non-empty trend equal to the localized "下降" marks the row as a risk; any other
                // non-empty trend marks it as not a risk.
                String indexYearGrowRateTrend = (String)indexData.get(IndexExcelEnum.indexYearGrowRateTrend.getCode());
                // 风险指标判断
                if((indexYearGrowRateTrend != null && !indexYearGrowRateTrend.isEmpty())
                    && Objects.equals(indexYearGrowRateTrend, ResManager.loadKDString("下降", "ProfitNRatesHandler_21",
                        "macc-iba-business"))) {
                    isRiskIndex = RiskEnum.IS_RISK.getCode();
                } else if(indexYearGrowRateTrend != null && !indexYearGrowRateTrend.isEmpty()) {
                    isRiskIndex = RiskEnum.NOT_RISK.getCode();
                }
                String agentIndexNumber = (String)indexData.get("indexNumber");
                AgentIndex agentIndex = agentIndexMap.get(agentIndexNumber);
                // 资产负债率：同比差异绝对值达到3%及以上时为风险指标
                if(null != agentIndex && OpfrIndexEnum.ASSET_LIABILITY_RATIO == agentIndex.getOpfrIndexEnum()
                        && !Objects.equals(yearGrowValueDiff,"-") && !yearGrowValueDiff.isEmpty()){
                    // Only the integer part is compared. "-3.5%" becomes "-3.5", then "-3", so
                    // |−3| ≥ 3 is a risk; "2.9%" becomes "2", which is not a risk. The
                    // year-on-year rule is overridden for this index.
                    try {
                        Double diffNum = Double.parseDouble(yearGrowValueDiff.replace("%","").split("\\.")[0]);
                        if(Math.abs(diffNum) >= 3){
                            isRiskIndex = RiskEnum.IS_RISK.getCode();
                        } else {
                            isRiskIndex = RiskEnum.NOT_RISK.getCode();
                        }
                    } catch (Exception e) {
                        // A difference that does not parse, such as text without digits, is
                        // treated as a risk.
                        isRiskIndex = RiskEnum.IS_RISK.getCode();
                        logger.error("ProfitNRatesHandler, yearGrowValueDiff={}", yearGrowValueDiff);
                    }
                }

                profitNRateData.put(IndexExcelEnum.indexYearGrowRateTrend.getCode(),indexData.get(IndexExcelEnum.indexYearGrowRateTrend.getCode()));
                profitNRateData.put(IndexExcelEnum.indexBudgetExcuteRate.getCode(),
                        Optional.ofNullable(indexData.get(IndexExcelEnum.indexBudgetExcuteRate.getCode())).orElseGet(() -> ""));
                profitNRateData.put(IndexExcelEnum.indexBudgetExcuteRateTrend.getCode(),
                        Optional.ofNullable(indexData.get(IndexExcelEnum.indexBudgetExcuteRateTrend.getCode())).orElseGet(() -> ""));
                profitNRateData.put(IndexExcelEnum.budgetExcuteDeviation.getCode(),
                        Optional.ofNullable(indexData.get(IndexExcelEnum.budgetExcuteDeviation.getCode())).orElseGet(() -> "-"));
                // Stores the RiskEnum code string, which getCardMsg later compares with IS_RISK's
                // code to colour the card.
                profitNRateData.put("isRiskIndex",isRiskIndex);
                profitNRateData.put("indexNumber",agentIndexNumber);
                profitNRateData.put(IndexExcelEnum.budgetTargetValue.getCode(),
                        Optional.ofNullable(indexData.get(IndexExcelEnum.budgetTargetValue.getCode())).orElseGet(() -> "-"));
                profitNRateData.put(IndexExcelEnum.chartunit.getCode(),indexData.get(IndexExcelEnum.chartunit.getCode()));
                profitNRateData.put(IndexExcelEnum.suffixUnit.getCode(),indexData.get(IndexExcelEnum.suffixUnit.getCode()));
                fetchIndexDatas.add(profitNRateData);
            }
            profitNRateDatas.put("index",fetchIndexDatas);
            profitNRateDatas.put("orgnazition",orgnazition);
            resultList.add(profitNRateDatas);
        }
        return resultList;
    }

    /**
     * Only dataList.get(0) is rendered; later periods are ignored. Messages go out in a fixed
     * order: intro sentence, heading text, profit progress and rate cards.
     */
    private static void sendMsg(BizRenderInfo bizRenderInfo, List<Map<String,Object>> dataList, Map<OpfrIndexEnum, AgentIndex> opfrIndexMap) {
        if (CollectionUtils.isEmpty(dataList)) {
            return;
        }
        Map<String, Object> profitNRateData = dataList.get(0);

        // 取一利五率的指标的值
        List<Map<String,Object>> fetchIndexDatas = (List<Map<String, Object>>) profitNRateData.get("index");
        // Always yields profit first, then one value per other enum constant; missing data gives
        // empty values, never null entries.
        List<OpfrIndexValue> opfrIndexValueList = buildOpfrIndexValues(fetchIndexDatas, opfrIndexMap);


        // runId keys the message cache, while chatSessionId addresses every sent message.
        String chatSessionId = bizRenderInfo.getChatSessionId();
        String runId = bizRenderInfo.getRunId();
        // 发送消息
        ChatMsgSender.sendMsg(chatSessionId, ResManager.loadKDString("好的，已查询到国资委一利五率指标，请查看：\n", "ProfitNRatesHandler_3",
                "macc-iba-business"));
        String periodName = (String) profitNRateData.get("periods");
        // 组织名称
        String orgnazition = (String) profitNRateData.get("orgnazition");
        //处理输出
        List<ContentMsg> contentMsgList = new ArrayList<>(3);
        // 第一个text消息
        contentMsgList.add(getTextMsg(chatSessionId, periodName, orgnazition));

        // 第二个进度条消息
        OpfrIndexValue profitIndexValue = opfrIndexValueList.stream()
                .filter(opfrIndexValue -> (OpfrIndexEnum.PROFIT == opfrIndexValue.getOpfrIndexEnum()))
                .findFirst().orElse(null);
        // getProgressMsg substitutes an empty profit value if the search above finds none.
        contentMsgList.add(getProgressMsg(chatSessionId, periodName, profitIndexValue));

        // 第三个card消息
        List<Map<String, Object>> cardList = new ArrayList<>(8);
        // Cards follow the order of INDEX_ENUMS, which can differ from values() used in
        // buildOpfrIndexValues; profit is skipped since it has the progress bar.
        for (OpfrIndexEnum opfrIndexEnum : OpfrIndexEnum.INDEX_ENUMS) {
            if(OpfrIndexEnum.PROFIT == opfrIndexEnum){
                continue;
            }

            OpfrIndexValue rateIndexValue = opfrIndexValueList.stream()
                    .filter(opfrIndexValue -> (opfrIndexEnum == opfrIndexValue.getOpfrIndexEnum()))
                    .findFirst().orElse(null);
            // 构造消息
            Map<String, Object> card = getCardMsg(opfrIndexEnum, rateIndexValue);
            cardList.add(card);
        }
        // The card container has an empty title, type 2 and the list of per-index cards.
        Map<String, Object> cardContent = new HashMap<>(8);
        cardContent.put("title", "");
        cardContent.put("type", 2);
        cardContent.put("list", cardList);
        ContentMsg cardMsg = new ContentMsg();
        cardMsg.setType("card");
        cardMsg.setAgentSessionId(chatSessionId);
        cardMsg.setContent(cardContent);
        contentMsgList.add(cardMsg);  // 第三个消息

        // Each message is sent and then cached, so the cache holds the same three messages in the
        // same order.
        for (ContentMsg contentMsg : contentMsgList) {
            ChatMsgSender.sendMsg(chatSessionId, contentMsg);
            ChatCacheHelper.cacheSaveAgentMsg(runId, contentMsg);
        }
        // The prompt step runs last, after all messages are sent, and sees the same value list the
        // cards used.
        logger.info("contentMsgList: {}", SerializationUtils.toJsonString(contentMsgList));

        // 按一利五率指标和周期组装提示词变量
        processPrompt(bizRenderInfo, periodName, opfrIndexValueList);

    }

    /**
     * Sets a fixed prompt number and two variables: INPUT is the user's raw input, and DATA is a
     * markdown summary of the index values.
     */
    private static void processPrompt(BizRenderInfo bizRenderInfo, String periodName,
                                      List<OpfrIndexValue> opfrIndexValueList) {
        String promptNumber = "prompt-251216EAFBD197";
        bizRenderInfo.setPromptNumber(promptNumber);
        Map<String, String> promptVarMap = new HashMap<>(4);
        promptVarMap.put("INPUT", bizRenderInfo.getUserInput());
        promptVarMap.put("DATA", buildOpfrIndexMd(periodName, opfrIndexValueList));
        bizRenderInfo.setPromptVarMap(promptVarMap);
    }

    /**
     * Returns "" for an empty list. Otherwise it writes a heading with the period, a profit
     * section (actual, plan and gap, each followed by its unit) and a table of the other indexes
     * with their year-on-year change.
     */
    private static String buildOpfrIndexMd(String periodName, List<OpfrIndexValue> indexValueList) {
        if (CollectionUtils.isEmpty(indexValueList)) {
            return "";
        }

        StringBuilder mdBuilder = new StringBuilder(256);
        mdBuilder.append("# 一利五率指标概览（").append(periodName).append("）\n\n");

        // buildOpfrIndexValues always adds profit first, so this is found whenever the list is
        // non-empty.
        OpfrIndexValue profitValue = indexValueList.stream()
                .filter(t -> t.getOpfrIndexEnum() == OpfrIndexEnum.PROFIT).findFirst().orElse(null);
        if (profitValue != null) {
            mdBuilder.append("## 利润总额\n")
                    .append("- **实际值**: ").append(profitValue.getCurrentValue()).append(profitValue.getUnit()).append("\n")
                    .append("- **计划值**: ").append(profitValue.getPlanValue()).append(profitValue.getUnit()).append("\n")
                    .append("- **差距**: ").append(profitValue.getDiffValue()).append(profitValue.getUnit()).append("\n\n");
        }

        mdBuilder.append("## 其他关键财务指标\n");
        mdBuilder.append("| 指标 | 实际值 | 同比变化 |\n")
                .append("|------|--------|----------|\n");

        // Iterates in list order, which is profit followed by the enum declaration order.
        for (OpfrIndexValue indexValue : indexValueList) {
            if (OpfrIndexEnum.PROFIT == indexValue.getOpfrIndexEnum()) {
                continue;
            }
            mdBuilder.append("| ").append(indexValue.getOpfrIndexEnum().getName()).append(" | ")
                    .append(indexValue.getCurrentValue()).append(indexValue.getUnit()).append(" | ")
                    .append(indexValue.getYoyChangeValue()).append(indexValue.getUnit()).append(" |\n");
        }

        return mdBuilder.toString();
    }

    /**
     * Returns the first row whose indexNumber, read via String.valueOf, equals the number, or a
     * new empty map. It never returns null, so the build methods' null checks apply only when an
     * enum has no configured AgentIndex.
     */
    private static Map<String, Object> filterByIndexNumber(String agentIndexNumber, List<Map<String, Object>> fetchIndexDatas) {
        if (StringUtils.isEmpty(agentIndexNumber) || CollectionUtils.isEmpty(fetchIndexDatas)) {
            return new HashMap<>();
        }

        return fetchIndexDatas.stream()
                .filter(e -> agentIndexNumber.equals(String.valueOf(e.get("indexNumber"))))
                .findFirst()
                .orElseGet(HashMap::new);
    }

    /**
     * The content is organization + localized "截止到" + period + localized "国资委一利五率：", joined
     * without separators; the style map holds inline CSS properties for the front end.
     */
    private static ContentMsg getTextMsg(String chatSessionId, String periods, String orgnazition) {
        // 第一个text消息
        ContentMsg textMsg = new ContentMsg();
        textMsg.setAgentSessionId(chatSessionId);
        textMsg.setType(AgentMsgType.text.getCode());
        Map<String, String> style = new HashMap<>(8);
        style.put("background", "rgb(250, 252, 255)");
        style.put("padding", "12px 16px");
        style.put("borderRadius", "2px 8px 0 0");
        style.put("margin", "0 -16px 12px");
        style.put("fontSize", "16px");
        style.put("lineHeight", "24px");
        style.put("letterSpacing", "0.57px");
        style.put("color", "rgb(33, 33, 33)");
        style.put("fontWeight", "400");
        textMsg.setStyle(style);
        String cutoffText = ResManager.loadKDString("截止到", "ProfitNRatesHandler_22", "macc-iba-business");
        String bizProfitNRatesHelper23 = ResManager.loadKDString("国资委一利五率：", "ProfitNRatesHandler_23",
                "macc-iba-business");
        textMsg.setContent(orgnazition + cutoffText + periods + bizProfitNRatesHelper23);
        return textMsg;
    }

    /**
     * A null profit value becomes an empty value, so the bar still renders. The plan and gap
     * entries get the unit appended unless they are "-"; for example, plan "120" with unit U gives
     * "120U".
     */
    private static ContentMsg getProgressMsg(String chatSessionId, String periodName, OpfrIndexValue profitIndexValue) {
        if (profitIndexValue == null) {
            profitIndexValue = OpfrIndexValue.emptyValue(OpfrIndexEnum.PROFIT);
        }
        // 第二个进度条消息
        ContentMsg progressMsg = new ContentMsg();
        progressMsg.setType("progress");
        progressMsg.setAgentSessionId(chatSessionId);

        Map<String, Object> progressContent = new HashMap<>(8);
        progressContent.put("title", OpfrIndexEnum.PROFIT.getName());
        progressContent.put("subTitle", periodName);
        profitIndexValue.getUnit();
        progressContent.put("num", profitIndexValue.getCurrentValue());
        progressContent.put("numTitle", profitIndexValue.getUnit());
        progressContent.put("color", "#E73E33");

        progressContent.put("progress", profitIndexValue.getProgress());

        List<Map<String, Object>> progressList = new ArrayList<>(8);
        Map<String, Object> planValueMap = new HashMap<>(8);
        planValueMap.put("name", ResManager.loadKDString("计划值", "ProfitNRatesHandler_25", "macc-iba-business"));
        String planValue = profitIndexValue.getPlanValue();
        // "-" marks a missing value and is shown without a unit.
        if (!"-".equals(planValue)) {
            planValue += profitIndexValue.getUnit();
        }
        planValueMap.put("value", planValue);
        Map<String, Object> gapMap = new HashMap<>(8);
        gapMap.put("name", ResManager.loadKDString("差距", "ProfitNRatesHandler_26", "macc-iba-business"));
        String diffValue = profitIndexValue.getDiffValue();
        if (!"-".equals(diffValue)) {
            diffValue += profitIndexValue.getUnit();
        }
        gapMap.put("value", diffValue);
        gapMap.put("color", "#E73E33");
        progressList.add(planValueMap);
        progressList.add(gapMap);

        progressContent.put("list", progressList);
        progressMsg.setContent(progressContent);
        return progressMsg;
    }

    /**
     * One card per rate index. The subtitle is the year-on-year change with its unit unless it is
     * "-". subColor is set only for rows flagged IS_RISK, so other cards keep the default colour.
     */
    private static Map<String, Object> getCardMsg(OpfrIndexEnum opfrIndexEnum, OpfrIndexValue rateIndexValue) {
        if (rateIndexValue == null) {
            rateIndexValue = OpfrIndexValue.emptyValue(opfrIndexEnum);
        }

        // 构造消息
        Map<String, Object> rateMap = new HashMap<>(8);
        rateMap.put("title", opfrIndexEnum.getName());
        String yoyChangeValue = rateIndexValue.getYoyChangeValue();
        if (!"-".equals(yoyChangeValue)) {
            yoyChangeValue += rateIndexValue.getUnit();
        }
        rateMap.put("subtitle", yoyChangeValue);
        rateMap.put("num", rateIndexValue.getCurrentValue());
        rateMap.put("unit", rateIndexValue.getUnit());
        if (RiskEnum.IS_RISK.getCode().equals(rateIndexValue.getIsRiskIndex())) {
            rateMap.put("subColor", "#E73E33");
        }
        return rateMap;
    }

    /**
     * Profit is built first with buildProfitIndexValue. Every other OpfrIndexEnum constant is then
     * built with buildRateIndexValue, and a constant missing from opfrIndexMap gets a null data
     * map and therefore an empty value.
     */
    private static List<OpfrIndexValue> buildOpfrIndexValues(List<Map<String, Object>> fetchIndexDatas, Map<OpfrIndexEnum, AgentIndex> opfrIndexMap) {
        // 所需要的指标值
        List<OpfrIndexValue> opfrIndexValues = new ArrayList<>(6);

        // 先调用利润值指标赋值
        AgentIndex agentIndex = opfrIndexMap.get(OpfrIndexEnum.PROFIT);
        Map<String, Object> fetchIndexData = agentIndex == null ? null : filterByIndexNumber(agentIndex.getNumber(), fetchIndexDatas);
        opfrIndexValues.add(buildProfitIndexValue(fetchIndexData));

        // 赋值其他指标值
        for (OpfrIndexEnum opfrIndexEnum : OpfrIndexEnum.values()) {
            if(opfrIndexEnum == OpfrIndexEnum.PROFIT){
                continue;
            }
            agentIndex = opfrIndexMap.get(opfrIndexEnum);
            fetchIndexData = agentIndex == null ? null : filterByIndexNumber(agentIndex.getNumber(), fetchIndexDatas);
            opfrIndexValues.add(buildRateIndexValue(opfrIndexEnum, fetchIndexData));
        }

        return opfrIndexValues;
    }

    /**
     * Blank actual or plan values become "-". Progress is the budget execution rate with its last
     * character (the percent sign) removed, so "85.2%" gives "85.2".
     */
    private static OpfrIndexValue buildProfitIndexValue(Map<String, Object> fetchIndexData) {
        if (fetchIndexData == null) {
            return OpfrIndexValue.emptyValue(OpfrIndexEnum.PROFIT);
        }

        OpfrIndexValue opfrIndexValue = new OpfrIndexValue();
        opfrIndexValue.setOpfrIndexEnum(OpfrIndexEnum.PROFIT);

        // 实际值
        String actualValStr = (String) fetchIndexData.get(IndexExcelEnum.actualValue.getCode());
        opfrIndexValue.setCurrentValue(StringUtils.isEmpty(actualValStr) ? "-" : actualValStr);

        // 计划值 指标目标值
        String budgetTarStr = (String) fetchIndexData.get(IndexExcelEnum.budgetTargetValue.getCode());
        opfrIndexValue.setPlanValue(StringUtils.isEmpty(budgetTarStr) ? "-" : budgetTarStr);

        // 进度值 指标执行进度，去掉末尾的百分号
        String progress = (String) fetchIndexData.get(IndexExcelEnum.indexBudgetExcuteRate.getCode());
        if (StringUtils.isNotEmpty(progress)) {
            progress = progress.substring(0, progress.length() - 1);
        }
        // The bar is left empty when the actual or the plan value is missing, so a rate is not
        // shown against an unknown base.
        if ("-".equals(opfrIndexValue.getCurrentValue()) || "-".equals(opfrIndexValue.getPlanValue())) {
            opfrIndexValue.setProgress("");
        } else {
            opfrIndexValue.setProgress(progress);
        }


        // 差距 指标差异
        String diffStr = (String) fetchIndexData.get(IndexExcelEnum.budgetExcuteDeviation.getCode());
        opfrIndexValue.setDiffValue(StringUtils.isEmpty(diffStr) ? "-" : diffStr);


        String chartUnit = (String) Optional.ofNullable(fetchIndexData.get(IndexExcelEnum.chartunit.getCode()))
                .orElse("");
        String suffixUnit = (String) Optional.ofNullable(fetchIndexData.get(IndexExcelEnum.suffixUnit.getCode()))
                .orElse("");
        String unit = "";
        // A percent value gets the unit "%". Otherwise the unit is the ChartUnitEnum name for
        // chartunit followed by suffixUnit.
        if (!opfrIndexValue.getCurrentValue().contains("%")) {
            ChartUnitEnum chartUnitEnum = ChartUnitEnum.getChartUnitEnum(chartUnit);
            unit += chartUnitEnum.getName();
            unit += suffixUnit;
        } else {
            unit += "%";
        }
        opfrIndexValue.setUnit(unit);

        return opfrIndexValue;
    }

    /**
     * Same defaults as the profit build, but it carries the year-on-year change and the risk flag
     * instead of plan, gap and progress.
     */
    private static OpfrIndexValue buildRateIndexValue(OpfrIndexEnum opfrIndexEnum, Map<String, Object> fetchIndexData) {
        if (fetchIndexData == null) {
            return OpfrIndexValue.emptyValue(opfrIndexEnum);
        }

        OpfrIndexValue opfrIndexValue = new OpfrIndexValue(opfrIndexEnum);

        // 实际值
        String actualValStr = (String) fetchIndexData.get(IndexExcelEnum.actualValue.getCode());
        opfrIndexValue.setCurrentValue(StringUtils.isEmpty(actualValStr) ? "-" : actualValStr);

        // 同比变化 指标同比增长值差
        String yearGrowValueDiff = (String) fetchIndexData.get(IndexExcelEnum.yearGrowValueDiff.getCode());
        opfrIndexValue.setYoyChangeValue(StringUtils.isEmpty(yearGrowValueDiff) ? "-" : yearGrowValueDiff);

        String chartUnit = (String) Optional.ofNullable(fetchIndexData.get(IndexExcelEnum.chartunit.getCode()))
                .orElse("");
        String suffixUnit = (String) Optional.ofNullable(fetchIndexData.get(IndexExcelEnum.suffixUnit.getCode()))
                .orElse("");
        String unit = "";
        // Percent values get an empty unit here, because the "%" is already part of the value
        // text; only other values take the chart unit plus suffix.
        if (!opfrIndexValue.getCurrentValue().contains("%")) {
            ChartUnitEnum chartUnitEnum = ChartUnitEnum.getChartUnitEnum(chartUnit);
            unit += chartUnitEnum.getName();
            unit += suffixUnit;
        }
        opfrIndexValue.setUnit(unit);

        // 风险指标赋值
        opfrIndexValue.setIsRiskIndex((String) fetchIndexData.get("isRiskIndex"));
        return opfrIndexValue;
    }

    /**
     * Risk states stored as the row's "isRiskIndex" code; getName resolves the localized label
     * each time it is called.
     */
    enum RiskEnum{
        IS_RISK ("isRiskIndex",new MultiLangEnumBridge("风险指标","ProfitNRatesHandler_33","macc-iba-business")),

        UNKNOWN ("unknown",new MultiLangEnumBridge("未知","ProfitNRatesHandler_34","macc-iba-business")),

        NOT_RISK ("notRiskIndex",new MultiLangEnumBridge("非风险指标","ProfitNRatesHandler_35","macc-iba-business"));

        String code;
        MultiLangEnumBridge name;
        
        RiskEnum(String code, MultiLangEnumBridge name) {
            this.name = name;
            this.code = code;
        }

        public String getCode() {
            return code;
        }

        public String getName() {
            return name.loadKDString();
        }
    }

}
