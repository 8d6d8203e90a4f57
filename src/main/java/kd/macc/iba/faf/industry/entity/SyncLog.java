/*
 * Carries the inputs of one sync run, which SyncLogFetchData.fetchData reads: the dates to sync,
 * their period IDs, industries by code, company IDs per industry code, and the plugin name that
 * picks the indicator or report path.
 */
package kd.macc.iba.faf.industry.entity;

import java.io.Serializable;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 同步日志参数信息
 */
public class SyncLog implements Serializable {

    private static final long serialVersionUID = 1L;

    //需同步的所有日期
    private List<Date> dates;
    // key为行业代码，value为需要同步的公司ID列表
    private Map<String, Set<Long>> companyMap;
    //key为行业编码，value为行业信息；
    private Map<String,DynamicObject> industryMap;
    //插件名称
    private String pluginName;
    //日期列表的期间ID
    private Set<Long> periodIds;

    /**
     * The getters and setters pass the stored references straight through, so fetchData reads the
     * caller's own collections; it copies periodIds and each company set into new lists before
     * using them.
     */
    public List<Date> getDates() {
        return dates;
    }

    public void setDates(List<Date> dates) {
        this.dates = dates;
    }

    public Map<String, Set<Long>> getCompanyMap() {
        return companyMap;
    }

    public void setCompanyMap(Map<String, Set<Long>> companyMap) {
        this.companyMap = companyMap;
    }

    public Map<String, DynamicObject> getIndustryMap() {
        return industryMap;
    }

    public void setIndustryMap(Map<String, DynamicObject> industryMap) {
        this.industryMap = industryMap;
    }

    public String getPluginName() {
        return pluginName;
    }

    public void setPluginName(String pluginName) {
        this.pluginName = pluginName;
    }

    public Set<Long> getPeriodIds() {
        return periodIds;
    }

    public void setPeriodIds(Set<Long> periodIds) {
        this.periodIds = periodIds;
    }
}
