/*
 * Reads a scan-parameter data object into the organizations, the resolved period ids and the risk
 * or risk item ids that a scan should cover. parseScanParam collects the organization ids first,
 * because both fallback queries for risks and risk items are limited to those organizations. It
 * then resolves each listed period type into a single period record through
 * getAnalysisPeriodQFilter or getAccountPeriodQFilter. Last, it fills the risk or risk item set
 * from explicit choices or from a query. The filters are built from the current date when parsing
 * runs, so the same parameters can resolve to different periods on different days.
 */
package kd.macc.iba.rsa.model;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.macc.iba.faf.enums.AnalysisPeriodEnum;
import kd.macc.iba.rsa.enums.PeriodTypeEnum;
import kd.macc.iba.rsa.enums.ScanObjectEnum;
import kd.macc.iba.rsa.utils.DateUtil;

/**
 * @see kd.macc.iba.rsa.model.RiskScanDTO
 * 扫描参数模型
 */
public class RiskScanDTO implements Serializable {
    /**
     * A fixed serialVersionUID keeps serialized instances readable while the field layout stays
     * compatible.
     */
    private static final long serialVersionUID = 4267944382153102040L;
    private static final Log logger = LogFactory.getLog(RiskScanDTO.class);

    /**
     * 扫描组织id集合
     */
    private Set<Long> scanOrgIdSet;
    /**
     * 期间方式（逗号隔开）：会计期间,分析期间
     */
    private String periodTypeStr;
    /**
     * 分析期间id
     */
    private Long analysisPeriodId;
    /**
     * 会计期间类型id
     */
    private Long accountPeriodTypeId;
    /**
     * 会计期间id
     */
    private Long accountPeriodId;
    /**
     * 扫描对象（风险/事项）
     */
    private String scanObjectStr;
    /**
     * 风险id集合
     */
    private Set<Long> riskIdSet;
    /**
     * 风险事项id集合
     */
    private Set<Long> riskItemIdSet;


    /**
     * 批量解析扫描参数
     *
     * @param scanParamDyCollections 扫描参数单据集合
     */
    public static List<RiskScanDTO> batchParseScanParam(Collection<DynamicObject> scanParamDyCollections) {
        // Parses each object on its own and keeps input order; a KDBizException from any one
        // object stops the whole batch.
        return scanParamDyCollections.stream().map(RiskScanDTO::parseScanParam).collect(Collectors.toList());
    }

    /**
     * 解析扫描参数
     *
     * @param scanParamDynamicObject 扫描参数单据
     */
    public static RiskScanDTO parseScanParam(DynamicObject scanParamDynamicObject) {
        // 扫描组织
        Set<Long> orgIdSet = null;
        // Each scanorg row holds one organization id; duplicates collapse in the set, and an
        // absent or empty collection leaves orgIdSet null rather than empty.
        DynamicObjectCollection scanOrgDyCol = scanParamDynamicObject.getDynamicObjectCollection("scanorg");
        if (scanOrgDyCol != null && !scanOrgDyCol.isEmpty()) {
            orgIdSet = scanOrgDyCol.stream().map((dy) -> dy.getLong("fbasedataid.id")).collect(Collectors.toSet());
        }

        // 期间方式
        String periodTypeStr = scanParamDynamicObject.getString("periodtype");
        Long analysisPeriodId = null;
        Long accountPeriodTypeId = null;
        Long accountPeriodId = null;
        // periodtype may list several types separated by commas, and each token fills only its own
        // id, so a value naming both types resolves both. An empty value leaves all three period
        // ids null.
        if (StringUtils.isNotEmpty(periodTypeStr)) {
            String[] periodTypes = periodTypeStr.split(",");
            for (String periodType : periodTypes) {
                PeriodTypeEnum periodTypeEnum = PeriodTypeEnum.getPeriodTypeEnum(periodType);
                QFilter analysisPeriodFilter;
                QFilter accountPeriodTypeFilter;
                QFilter accountPeriodQFilter;
                QFilter analysisEnableFilter;
                QFilter analysisAdjustFilter;
                QFilter accountAdjustFilter;
                DynamicObject analysisPeriodDy;
                DynamicObject accountPeriodDy;
                switch (periodTypeEnum) {
                    case ANALYSIS: // 分析期间
                        // The analysis period must match the computed year, quarter and month
                        // exactly, be enabled and not be an adjustment period; when no record
                        // matches, analysisPeriodId stays null.
                        analysisPeriodFilter = getAnalysisPeriodQFilter(scanParamDynamicObject);
                        // 启用、非调整期
                        analysisAdjustFilter = new QFilter("isadjust", "=", "0");
                        analysisEnableFilter = new QFilter("enable", "=", "1");
                        analysisPeriodDy = BusinessDataServiceHelper.loadSingleFromCache("iba_analysisperiod",
                                new QFilter[]{analysisPeriodFilter, analysisEnableFilter, analysisAdjustFilter});
                        if (analysisPeriodDy != null) {
                            analysisPeriodId = analysisPeriodDy.getLong("id");
                        }
                        break;
                    case ACCOUNT: // 会计期间
                        // The accounting period type is read only in this branch, so
                        // accountPeriodTypeId stays null unless this type is listed; it narrows
                        // bd_period to periods of that type, alongside the date filter and the
                        // non-adjustment filter.
                        accountPeriodTypeId = scanParamDynamicObject.getLong("accountperiodtype.id");
                        accountPeriodTypeFilter = new QFilter("periodtype", "=", accountPeriodTypeId);
                        accountPeriodQFilter = getAccountPeriodQFilter(scanParamDynamicObject);
                        // 非调整期
                        accountAdjustFilter = new QFilter("isadjustperiod", "=", "0");
                        accountPeriodDy = BusinessDataServiceHelper.loadSingleFromCache("bd_period",
                                new QFilter[]{accountPeriodTypeFilter, accountPeriodQFilter, accountAdjustFilter});
                        if (accountPeriodDy != null) {
                            accountPeriodId = accountPeriodDy.getLong("id");
                        }
                        break;
                    default:
                        break;
                }
            }
        }

        // 扫描对象
        String scanObjectStr = scanParamDynamicObject.getString("scanobject");
        Set<Long> riskIdSet = null;
        Set<Long> riskItemIdSet = null;
        ScanObjectEnum scanObjectEnum =  ScanObjectEnum.getScanObjectEnum(scanObjectStr);
        switch (scanObjectEnum) {
            case RISK: // 风险
                // An empty riskids value selects every risk with billstatus C whose dutyorg is one
                // of the scan organizations; if none match, riskIdSet stays null.
                String riskIds = scanParamDynamicObject.getString("riskids");
                // riskids为空时取扫描组织下所有已审核风险
                if (StringUtils.isEmpty(riskIds)) {
                    //查询已审核的风险
                    QFilter dutyOrgFilter = new QFilter("dutyorg", "in", orgIdSet);
                    QFilter billStatusFilter = new QFilter("billstatus", "=", "C");
                    DynamicObjectCollection allRiskDyCol = QueryServiceHelper.query("iba_risk", "id",
                            new QFilter[]{dutyOrgFilter,billStatusFilter});
                    if (allRiskDyCol != null && !allRiskDyCol.isEmpty()) {
                        riskIdSet = allRiskDyCol.stream().map((dy) -> dy.getLong("id"))
                                .collect(Collectors.toSet());
                    }
                    break;
                }
                try {
                    // riskids holds a JSON array of ids, e.g. "[101,102,101]" parses to {101,
                    // 102}. Malformed JSON is logged and rethrown as a KDBizException with a
                    // localized message, which ends parsing of this object.
                    riskIdSet = JSON.parseObject(riskIds, new TypeReference<Set<Long>>() {});
                } catch (Exception e) {
                    logger.error("[DATA-RSA] RiskScanDTO Json parse error!", e);
                    throw new KDBizException(ResManager.loadKDString("解析风险编号集合失败，请查看对应json数据。",
                            "RiskScanDTO_0", "data-rsa-business", new Object[0]));
                }
                break;
            case RISKITEM: //事项
                DynamicObjectCollection riskItemDyCol = scanParamDynamicObject.getDynamicObjectCollection("riskitem");
                if (riskItemDyCol != null && !riskItemDyCol.isEmpty()) {
                    // Explicitly chosen risk items take priority; the break skips the
                    // organization-wide fallback below.
                    riskItemIdSet = riskItemDyCol.stream().map((dy) -> dy.getLong("fbasedataid.id"))
                            .collect(Collectors.toSet());
                    break;
                }

                // riskitem为空时取扫描组织下所有启用事项
                if (orgIdSet != null && !orgIdSet.isEmpty()) {
                    QFilter riskItemFilter = BaseDataServiceHelper.getBaseDataFilter("iba_riskitem",
                            new ArrayList<>(orgIdSet), true);
                    QFilter enableFilter = new QFilter("enable", "=", "1");
                    Map<Object, DynamicObject> allRiskItemMap = BusinessDataServiceHelper.loadFromCache("iba_riskitem", "id",
                            new QFilter[]{riskItemFilter, enableFilter});
                    if (allRiskItemMap != null && !allRiskItemMap.isEmpty()) {
                        riskItemIdSet = allRiskItemMap.values().stream().map((dy) -> dy.getLong("id"))
                        .collect(Collectors.toSet());
                    }
                }
                break;
            default:
                break;
        }
        // Every field is set, nulls included, so a null set here means nothing was chosen or
        // found.
        RiskScanDTO riskScanDTO = new RiskScanDTO();
        riskScanDTO.setScanOrgIdSet(orgIdSet);
        riskScanDTO.setPeriodTypeStr(periodTypeStr);
        riskScanDTO.setAnalysisPeriodId(analysisPeriodId);
        riskScanDTO.setAccountPeriodTypeId(accountPeriodTypeId);
        riskScanDTO.setAccountPeriodId(accountPeriodId);
        riskScanDTO.setScanObjectStr(scanObjectStr);
        riskScanDTO.setRiskIdSet(riskIdSet);
        riskScanDTO.setRiskItemIdSet(riskItemIdSet);
        return riskScanDTO;
    }

    /**
     * 获取分析期间过滤
     *
     * @param scanParamDynamicObject 扫描参数单据
     * @return 分析期间过滤条件
     */
    public static QFilter getAnalysisPeriodQFilter(DynamicObject scanParamDynamicObject) {
        String analysisPeriod = scanParamDynamicObject.getString("analysisperiod");
        // An empty analysisperiod value yields null instead of a filter.
        if (StringUtils.isEmpty(analysisPeriod)) {
            return null;
        }

        // Components the chosen case does not set stay 0 but are still filtered on. So a quarter
        // choice matches only rows with month 0, and a year choice only rows with quarter 0 and
        // month 0; e.g. CUR_YEAR gives year = Y, quarter = 0, month = 0. An enum constant not
        // listed below leaves all three at 0.
        int year = 0;
        int quarter = 0;
        int month = 0;
        Date curDate = DateUtil.getCurrentDate();
        AnalysisPeriodEnum analysisPeriodEnum = AnalysisPeriodEnum.getAnalysisPeriodEnum(analysisPeriod);
        switch (analysisPeriodEnum) {
            case CUR_MONTH: // 本月
                year = DateUtil.getYear(curDate);
                quarter = DateUtil.getQuarter(curDate);
                month = DateUtil.getMonth(curDate);
                break;
            case LAST_MONTH: // 上个月
                // The year, quarter and month are all read from the same shifted date, so they
                // stay consistent with each other.
                Date lastMonthDate = DateUtil.getLastMonth(curDate, 1);
                year = DateUtil.getYear(lastMonthDate);
                quarter = DateUtil.getQuarter(lastMonthDate);
                month = DateUtil.getMonth(lastMonthDate);
                break;
            case CUR_QUARTER: // 本季度
                year = DateUtil.getYear(curDate);
                quarter = DateUtil.getQuarter(curDate);
                break;
            case LAST_QUARTER: // 上个季度
                Date lastQuarterDate = DateUtil.getLastQuarter(curDate, 1);
                year = DateUtil.getYear(lastQuarterDate);
                quarter = DateUtil.getQuarter(lastQuarterDate);
                break;
            case CUR_YEAR: // 本年
                year = DateUtil.getYear(curDate);
                break;
            case LAST_YEAR: // 上一年
                Date lastYearDate = DateUtil.getLastYear(curDate, 1);
                year = DateUtil.getYear(lastYearDate);
                break;
            default:
                break;
        }
        return (new QFilter("year", "=", year))
                .and("yquarter", "=", quarter)
                .and("ymonth", "=", month);
    }

    /**
     * 获取会计期间过滤 -- 按偏移月数往前取
     *
     * @param scanParamDynamicObject 扫描参数单据
     * @return 会计期间过滤条件
     */
    public static QFilter getAccountPeriodQFilter(DynamicObject scanParamDynamicObject) {
        // An empty offset yields null; the offset goes through Integer.parseInt, so a non-numeric
        // value throws NumberFormatException.
        String offSet = scanParamDynamicObject.getString("accountperiodoffset");
        if (StringUtils.isEmpty(offSet)) {
            return null;
        }

        Date curDate = DateUtil.getCurrentDate();
        // The date moved by the offset supplies periodyear, periodquarter and periodnumber, with
        // its month number matched against periodnumber, so all three must agree within one
        // bd_period row.
        Date lastMonthDate = DateUtil.getLastMonth(curDate, Integer.parseInt(offSet));
        int year = DateUtil.getYear(lastMonthDate);
        int quarter = DateUtil.getQuarter(lastMonthDate);
        int month = DateUtil.getMonth(lastMonthDate);
        return (new QFilter("periodyear", "=", year))
                .and("periodquarter", "=", quarter)
                .and("periodnumber", "=", month);
    }

    // --- get/set方法 ---

    public Set<Long> getScanOrgIdSet() {
        return scanOrgIdSet;
    }

    public void setScanOrgIdSet(Set<Long> scanOrgIdSet) {
        this.scanOrgIdSet = scanOrgIdSet;
    }

    public String getPeriodTypeStr() {
        return periodTypeStr;
    }

    public void setPeriodTypeStr(String periodTypeStr) {
        this.periodTypeStr = periodTypeStr;
    }

    public Long getAnalysisPeriodId() {
        return analysisPeriodId;
    }

    public void setAnalysisPeriodId(Long analysisPeriodId) {
        this.analysisPeriodId = analysisPeriodId;
    }

    public Long getAccountPeriodTypeId() {
        return accountPeriodTypeId;
    }

    public void setAccountPeriodTypeId(Long accountPeriodTypeId) {
        this.accountPeriodTypeId = accountPeriodTypeId;
    }

    public Long getAccountPeriodId() {
        return accountPeriodId;
    }

    public void setAccountPeriodId(Long accountPeriodId) {
        this.accountPeriodId = accountPeriodId;
    }

    public String getScanObjectStr() {
        return scanObjectStr;
    }

    public void setScanObjectStr(String scanObjectStr) {
        this.scanObjectStr = scanObjectStr;
    }

    public Set<Long> getRiskIdSet() {
        return riskIdSet;
    }

    public void setRiskIdSet(Set<Long> riskIdSet) {
        this.riskIdSet = riskIdSet;
    }

    public Set<Long> getRiskItemIdSet() {
        return riskItemIdSet;
    }

    public void setRiskItemIdSet(Set<Long> riskItemIdSet) {
        this.riskItemIdSet = riskItemIdSet;
    }
}
