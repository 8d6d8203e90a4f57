/*
 * Holds one step of a chained reasoning display and turns it into a ChainThinkingAgentMsg whose
 * JSON content carries a single chain. Callers create it with a category and an optional first
 * detail, set flags such as finished and categoryFinished, then call buildAgentMsg. Building first
 * fills in blanks: a default detail, a per-category title and key, then loading, fold, percent
 * flags and description. Only after that does it copy the fields into JSON. These steps write back
 * into the object's own fields and details, so later builds see the values set by earlier ones.
 */
package kd.macc.iba.diagnosis.chain.model;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;

import kd.bos.util.StringUtils;
import kd.macc.iba.diagnosis.enums.ThinkCategoryType;
import kd.macc.iba.diagnosis.msg.ChainThinkingAgentMsg;

public class ChainThinkInfo {

    /**
     * Sent as "des". If it is still empty at build time, it gets a default that depends on
     * finished and on the category.
     */
    private String desc;

    private boolean fold;

    /**
     * Overall completion of the whole chain. It overrides categoryFinished during a build because
     * its step runs last.
     */
    private boolean finished;

    private ThinkCategoryType categoryType;

    private boolean loading;

    private String title;

    /**
     * Starts empty, and the value constructors add one detail. It must not be null at build time,
     * since building checks and iterates it.
     */
    private List<ChainThinkInfoDetail> details = new ArrayList<>(1);

    // 类型是否结束
    private boolean categoryFinished;

    public ChainThinkInfo(ThinkCategoryType categoryType) {
        this.categoryType = categoryType;
    }

    public ChainThinkInfo(ThinkCategoryType categoryType, String thinkValue) {
        this.categoryType = categoryType;
        this.details.add(new ChainThinkInfoDetail(thinkValue));
    }

    public ChainThinkInfo(ThinkCategoryType categoryType, String thinkValue, boolean finished) {
        this.categoryType = categoryType;
        this.finished = finished;
        this.details.add(new ChainThinkInfoDetail(thinkValue));
    }

    public ChainThinkInfo addDetail(ChainThinkInfoDetail detail) {
        details.add(detail);
        return this;
    }

    /**
     * The output has this shape: content holds des, isFold, finished and a chains array with
     * exactly one object. That object has the category code, loading, title and a detail array
     * with key, value, showPercent and showLine for each detail.
     */
    public ChainThinkingAgentMsg buildAgentMsg() {
        // This must run first, because the JSON below reads the title, keys, loading, fold and
        // desc that it fills in.
        preBuildAgentMsg();
        ChainThinkingAgentMsg thinkingAgentMsg = new ChainThinkingAgentMsg();

        JSONObject content = new JSONObject();
        content.put("des", desc);
        content.put("isFold", fold);
        content.put("finished", finished);

        JSONArray chainArray = new JSONArray();
        JSONObject chain = new JSONObject();
        // categoryType must be non-null here, because getCode is called on it.
        chain.put("category", categoryType.getCode());
        chain.put("loading", loading);
        chain.put("title", title);
        JSONArray detailArray = new JSONArray();
        for (ChainThinkInfoDetail detail : details) {
            JSONObject detailObj = new JSONObject();
            detailObj.put("key", detail.getThinkKey());
            detailObj.put("value", detail.getThinkValue());
            detailObj.put("showPercent", detail.isShowPercent());
            detailObj.put("showLine", detail.isShowLine());
            detailArray.add(detailObj);
        }
        chain.put("detail", detailArray);
        chainArray.add(chain);

        content.put("chains", chainArray);

        thinkingAgentMsg.setContent(content);
        return thinkingAgentMsg;
    }

    private void preBuildAgentMsg() {
        // Guarantees at least one detail, so the detail array is never empty and there is always a
        // detail to receive the default key.
        if (details.isEmpty()) {
            details.add(new ChainThinkInfoDetail());
        }

        // 先处理标题和key
        processThinkTitleKey();

        // 处理当前类型处理的状态
        processCategoryFinished();

        // 处理整体的状态
        processFinished();
    }

    /**
     * Picks a default title and key for the category, then applies them only where the title or a
     * detail key is still empty, so values set explicitly win. STATISTIC_DIMENSION and THINKING
     * choose no key, so their empty keys are set to null. Categories that fall to default get
     * neither a title nor a key.
     */
    private void processThinkTitleKey() {
        String titleStr = null;
        String thinkKeyStr = null;
        switch (this.categoryType) {
            case INTENT:
                titleStr = "意图识别";
                thinkKeyStr = "识别用户意图：";
                break;
            case INDEX:
                titleStr = "指标提取";
                thinkKeyStr = "指标提取中...";
                break;
            case STATISTIC_DIMENSION:
                titleStr = "统计维度、分析方法";
                // 此类型不设置默认key
                break;
            case QUERY_CONDITION:
                titleStr = "查询条件";
                thinkKeyStr = "查询条件提取中...";
                break;
            case FETCH_DATA:
                // FETCH_DATA picks its key from categoryFinished. Keys are filled only when empty,
                // so a detail that got the in-progress key on an earlier build keeps it.
                titleStr = "取数";
                if (this.categoryFinished) {
                    thinkKeyStr = "取数已完成";
                } else {
                    thinkKeyStr = "取数中...";
                }
                break;
            case THINKING:
                // THINKING's title follows overall finished, not categoryFinished.
                if (this.finished) {
                    titleStr = "思考完成";
                } else {
                    titleStr = "思考中";
                }
                break;
            default:
                break;
        }
        if (StringUtils.isEmpty(title)) {
            title = titleStr;
        }
        for (ChainThinkInfoDetail detail : details) {
            if (StringUtils.isEmpty(detail.getThinkKey())) {
                detail.setThinkKey(thinkKeyStr);
            }
        }
    }

    /**
     * For the five tool steps, loading and each detail's showPercent are true while the step is
     * unfinished and false once it is done. THINKING and other categories are left untouched here.
     */
    private void processCategoryFinished() {
        switch (this.categoryType) {
            case INTENT:
            case INDEX:
            case STATISTIC_DIMENSION:
            case QUERY_CONDITION:
            case FETCH_DATA:
                if (this.categoryFinished) {
                    this.loading = false;
                    this.details.forEach(d -> d.setShowPercent(false));
                } else {
                    this.loading = true;
                    this.details.forEach(d -> d.setShowPercent(true));
                }
                break;
            default:
                break;
        }
    }

    /**
     * Runs after processCategoryFinished, so overall completion overrides it. Example: INDEX with
     * categoryFinished false and finished true first gets loading true and showPercent true, then
     * here gets loading false, fold true and showPercent false.
     */
    private void processFinished() {
        switch (this.categoryType) {
            case INTENT:
            case INDEX:
            case STATISTIC_DIMENSION:
            case QUERY_CONDITION:
            case FETCH_DATA:
                // 这些步骤，整体完成后，都是折叠的
                if (finished) {
                    this.loading = false;
                    this.fold = true;
                    this.details.forEach(d -> d.setShowPercent(false));
                }
                break;
            // Percent is hidden in both branches, and categoryFinished plays no part for THINKING.
            case THINKING:
                // 整体完成后折叠，未完成时展开并加载中
                if (finished) {
                    this.loading = false;
                    this.fold = true;
                } else {
                    this.loading = true;
                    this.fold = false;
                }
                this.details.forEach(d -> d.setShowPercent(false));
                break;
            default:
                break;
        }

        // A desc set by the caller is kept. Otherwise finished is checked first, so a finished
        // THINKING step gets the tool-completed text, not the thinking text.
        if (StringUtils.isEmpty(desc)) {
            if (finished) {
                desc = "调用工具完成";
            } else if (this.categoryType == ThinkCategoryType.THINKING) {
                desc = "持续思考中";
            } else {
                desc = "正在调用工具";
            }
        }
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public boolean isFold() {
        return fold;
    }

    public void setFold(boolean fold) {
        this.fold = fold;
    }

    public boolean isFinished() {
        return finished;
    }

    public void setFinished(boolean finished) {
        this.finished = finished;
    }

    public ThinkCategoryType getCategoryType() {
        return categoryType;
    }

    public void setCategoryType(ThinkCategoryType categoryType) {
        this.categoryType = categoryType;
    }

    public boolean isLoading() {
        return loading;
    }

    public void setLoading(boolean loading) {
        this.loading = loading;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public List<ChainThinkInfoDetail> getDetails() {
        return details;
    }

    /**
     * Replaces the list outright. Passing null makes a later build fail when it checks or iterates
     * details.
     */
    public void setDetails(List<ChainThinkInfoDetail> details) {
        this.details = details;
    }

    public boolean isCategoryFinished() {
        return categoryFinished;
    }

    /**
     * Read by processCategoryFinished and by the FETCH_DATA key choice. It has no effect on
     * THINKING.
     */
    public void setCategoryFinished(boolean categoryFinished) {
        this.categoryFinished = categoryFinished;
    }
}
