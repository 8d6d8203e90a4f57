/*
 * Looks up industry standard values. queryIndustryMapping chooses an industry mapping by creation
 * year. queryDbValueToForm uses a mapping's entries to turn a sywg industry id into economic
 * types, then queries iba_epe_db by enterprise scale, release year, those types and the caller's
 * filters. queryEpeMappingDbValueFromForm copies those rows into iba_sywg_db objects, and
 * querySywgDefaultId supplies a default sywg industry id. All methods are static and share no
 * state.
 */
package kd.macc.iba.supervise;

import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

import org.apache.commons.lang3.StringUtils;

/**
 * 行业标准值查询辅助类
 *
 */
public class SupervisedNumQueryHelper {

    /**
     * 查询离启用日期最近的行业映射
     */
    public static DynamicObject queryIndustryMapping(Integer queryYear) {
        // 当前启用日期最近的行业映射数据
        DynamicObject dbIndustry = null;
        // All mappings are loaded unfiltered. With creation years Y+1, Y and Y-1 in the returned
        // order and queryYear Y, the Y mapping is returned; with queryYear Y-2 none qualifies,
        // and null is returned.
        Map<Object,DynamicObject> industryMappings = BusinessDataServiceHelper.loadFromCache("iba_industrymapping", "id,sourcedimension,targetdimension,createtime", new QFilter[]{}, "createtime desc");
        for(DynamicObject industryMapping : industryMappings.values()) {
            // 获取数据库数据
            Date createTime = industryMapping.getDate("createtime");
            // Only the year of createtime is compared, in the default time zone of
            // Calendar.getInstance.
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(createTime);
            int dbYear = calendar.get(Calendar.YEAR);

            // 按创建时间倒序，取第一条创建年份不晚于查询年份的行业映射
            if (dbYear <= queryYear) {
                dbIndustry = industryMapping;
                break;
            }
        }
        return dbIndustry;
    }

    /**
     * 查询企业规模、发布年份相符的指标标准值
     */
    public static DynamicObjectCollection queryEpeMappingDbValueFromForm(String sywgIndustryId,
                                                                         String industryMappingId,
                                                                         String enterpriseScale,
                                                                         String releaseYear,
                                                                         QFilter[] filters) {
        // A null or empty lookup result becomes an empty collection, so callers never receive
        // null.
        DynamicObjectCollection epeDbs = queryDbValueToForm(sywgIndustryId, industryMappingId, enterpriseScale, releaseYear, filters);

        if (epeDbs == null || epeDbs.isEmpty()) {
            // The new object is added and then cleared, so the returned collection is always
            // empty.
            DynamicObject dyn = BusinessDataServiceHelper.newDynamicObject("iba_sywg_db");
            DynamicObjectCollection emptyDynObjList = new DynamicObjectCollection();
            emptyDynObjList.add(dyn);
            emptyDynObjList.clear();
            return emptyDynObjList;
        }

        DynamicObjectCollection resultList = new DynamicObjectCollection();

        // Each row is copied into a new iba_sywg_db object. index receives the indicator name
        // rather than its id, and the five grade values are read as strings.
        for (DynamicObject dync : epeDbs) {
            DynamicObject dyn = BusinessDataServiceHelper.newDynamicObject("iba_sywg_db");
            dyn.set("index", dync.getString("index.name"));
            dyn.set("excellentvalue", dync.getString("excellentvalue"));
            dyn.set("goodvalue", dync.getString("goodvalue"));
            dyn.set("average", dync.getString("average"));
            dyn.set("lowervalue", dync.getString("lowervalue"));
            dyn.set("worsevalue", dync.getString("worsevalue"));
            resultList.add(dyn);
        }
        return resultList;
    }

    /**
     * industryMappingId and sywgIndustryId must be numeric strings, since both are parsed as long.
     * The economic types found through the mapping entries then restrict the iba_epe_db query.
     */
    public static DynamicObjectCollection queryDbValueToForm(String sywgIndustryId,
                                                             String industryMappingId,
                                                             String enterpriseScale,
                                                             String releaseYear,
                                                             QFilter[] filters) {
        // 根据行业映射获取经济类型
        QFilter filter = new QFilter("id", "=", Long.parseLong(industryMappingId));
        DynamicObject[] industryMappingDyns = BusinessDataServiceHelper.load("iba_industrymapping", "entryentity.epeclass,entryentity.sywgclass", new QFilter[]{filter});
        HashSet<Long> epeIdSet = new HashSet<>(8);
        // 行业映射分录中 取申万行业相符的第一条分录的经济类型
        for (DynamicObject industryMapping : industryMappingDyns) {
            // Only the first entry per mapping whose sywgclass id equals the parsed industry id
            // counts. The match uses equals on a Long, so an id of another type never matches.
            List<DynamicObject> collect = industryMapping.getDynamicObjectCollection("entryentity").stream().filter(v -> Long.valueOf(sywgIndustryId).equals(v.getDynamicObject("sywgclass").get("id"))).collect(Collectors.toList());
            if (collect.size() > 0) {
                epeIdSet.add(collect.get(0).getDynamicObject("epeclass").getLong("id"));
            }
        }

        // 经济类型无数据
        if (epeIdSet.isEmpty()) {
            DynamicObject dyn = BusinessDataServiceHelper.newDynamicObject("iba_sywg_db");
            DynamicObjectCollection emptyDynObjList = new DynamicObjectCollection();
            emptyDynObjList.add(dyn);
            emptyDynObjList.clear();
            return emptyDynObjList;
        }

        // 查询企业规模/发布年份/经济类型相符的指标标准值
        QFilter qFilter = new QFilter("enterprisescale", "=", enterpriseScale);
        qFilter.and(new QFilter("releaseyear", "=", releaseYear));
        // Rows must match scale, release year and one of the resolved economic types before the
        // caller's filters are added.
        qFilter.and(new QFilter("group", "in", epeIdSet));
        addFormQFilter(filters, qFilter);

        // 按经济类型和企业规模查询每个指标的优秀值 良好值 平均值 较低值 较差值
        DynamicObjectCollection epeDbs = QueryServiceHelper.query("iba_epe_db", "index.id,index.name,index.number,excellentvalue,goodvalue,average,lowervalue,worsevalue", new QFilter[]{qFilter});
        return epeDbs;
    }

    /**
     * 把前端传的过滤条件加进qfilter
     */
    private static void addFormQFilter(QFilter[] filters, QFilter qFilter) {
        // Changes qFilter in place by and-ing each caller filter; a null or empty array leaves it
        // untouched. An index filter is moved onto index.name with its operator and value, so
        // ("index", "like", "%rate%") becomes ("index.name", "like", "%rate%").
        if (filters == null || filters.length == 0) {
            return;
        }
        for (QFilter filter : filters) {
            String property = filter.getProperty();
            // 经济类型已由行业映射确定，忽略前端的经济类型过滤
            if (StringUtils.equals(property, "group")) {
                continue;
            }
            if (StringUtils.equals(property, "index")) {
                qFilter.and(new QFilter("index.name", filter.getCP(), filter.getValue()));
            } else {
                qFilter.and(filter);
            }
        }
    }

    /**
     * 查询默认（编码001030）申万行业的id
     */
    public static String querySywgDefaultId() {
        QFilter qFilter = new QFilter("number", "=", "001030");
        DynamicObject sywgIndustry = QueryServiceHelper.queryOne("iba_sywg_industry",
                "id", new QFilter[]{qFilter});
        // The id is returned as a string, the same form the other query methods accept for
        // industry ids.
        return sywgIndustry.getString("id");

    }
}
