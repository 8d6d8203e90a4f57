/*
 * Looks up benchmark indicator values for an industry classification by mapping it to its
 * enterprise class through an industry mapping record. queryDbValueToForm loads the mapping and
 * collects the matching epeclass ids. It then queries iba_epe_db by enterprise scale, release year
 * and those groups, with extra form filters merged in by addFormQFilter.
 * queryEpeMappingDbValueFromForm copies each result row into a new iba_sywg_db object, and every
 * path with no match returns an empty collection rather than null.
 */
package kd.macc.iba.faf.supervise;

import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

import org.apache.commons.lang3.StringUtils;

public class SupervisedNumQueryHelper {

    /**
     * 根据年份查询出工业大类维度映射条目
     */
    public static DynamicObject queryIndustryMapping(Integer queryYear) {
        // All mapping records are read through the cache with no filter, and the loop below keeps
        // the first one whose creation year is at or before queryYear; for example, a mapping
        // created a year before the query year matches, while one created two years after does
        // not.
        Map<Object, DynamicObject> industryMappings = BusinessDataServiceHelper.loadFromCache("iba_industrymapping", "id,sourcedimension,targetdimension,createtime", new QFilter[]{},
                "createtime desc");

        DynamicObject dbIndustry = null;
        for (DynamicObject industryMapping : industryMappings.values()) {
            Date createTime = industryMapping.getDate("createtime");
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(createTime);
            int dbYear = calendar.get(Calendar.YEAR);
            // Auto-unboxing queryYear means a null argument fails here; when no record qualifies,
            // the method returns null.
            if (dbYear <= queryYear) {
                dbIndustry = industryMapping;
                break;
            }
        }
        return dbIndustry;
    }

    /**
     * 根据工业分类的id、工业分类映射的id，查询指标值
     */
    public static DynamicObjectCollection queryEpeMappingDbValueFromForm(String sywgIndustryId, String industryMappingId, String enterpriseScale,
                                                                         String releaseYear, QFilter[] filters) {
        DynamicObjectCollection epeDbs = queryDbValueToForm(sywgIndustryId, industryMappingId, enterpriseScale, releaseYear, filters);
        // The added object is cleared at once, so callers always get an empty but non-null
        // collection.
        if (epeDbs == null || epeDbs.isEmpty()) {
            DynamicObject dyn = BusinessDataServiceHelper.newDynamicObject("iba_sywg_db");
            DynamicObjectCollection emptyDynObjList = new DynamicObjectCollection();
            emptyDynObjList.add(dyn);
            emptyDynObjList.clear();
            return emptyDynObjList;
        } else {
            DynamicObjectCollection resultList = new DynamicObjectCollection();
            // Each value is copied as a string, and the index field receives the indicator's name
            // rather than its id.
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
    }

    /**
     * 根据工业分类、发布年份、企业规模查询指标库数据
     */
    public static DynamicObjectCollection queryDbValueToForm(String sywgIndustryId, String industryMappingId, String enterpriseScale, String releaseYear, QFilter[] filters) {
        // industryMappingId must be a numeric string, because Long.parseLong throws
        // NumberFormatException otherwise.
        QFilter filter = new QFilter("id", "=", Long.parseLong(industryMappingId));
        DynamicObject[] industryMappingDyns =
                BusinessDataServiceHelper.load("iba_industrymapping", "entryentity.epeclass,entryentity.sywgclass", new QFilter[]{filter});

        Set<Long> epeIdSet = new HashSet<Long>(8);
        for (DynamicObject industryMapping : industryMappingDyns) {
            DynamicObjectCollection entryEntity = industryMapping.getDynamicObjectCollection("entryentity");
            // Only the first entry row whose sywgclass id equals sywgIndustryId counts; the set
            // collapses duplicate epeclass ids found across loaded mappings.
            List<DynamicObject> collect = entryEntity.stream().filter(v -> Long.valueOf(sywgIndustryId).equals(v.getDynamicObject("sywgclass").get("id"))).collect(Collectors.toList());
            if (collect.size() > 0) {
                epeIdSet.add(collect.get(0).getDynamicObject("epeclass").getLong("id"));
            }
        }

        // With no mapped enterprise class, no database query runs and an empty collection comes
        // back.
        if (epeIdSet.isEmpty()) {
            DynamicObject dyn = BusinessDataServiceHelper.newDynamicObject("iba_sywg_db");
            DynamicObjectCollection emptyDynObjList = new DynamicObjectCollection();
            emptyDynObjList.add(dyn);
            emptyDynObjList.clear();
            return emptyDynObjList;
        } else {
            QFilter qFilter = new QFilter("enterprisescale", "=", enterpriseScale);
            qFilter.and(new QFilter("releaseyear", "=", releaseYear));
            qFilter.and(new QFilter("group", "in", epeIdSet));
            // Form filters are ANDed onto qFilter in place before the query uses it.
            addFormQFilter(filters, qFilter);
            DynamicObjectCollection epeDbs = QueryServiceHelper.query("iba_epe_db", "index.id,index.name,index.number,excellentvalue,goodvalue,average,lowervalue,worsevalue",
                    new QFilter[]{qFilter});
            return epeDbs;
        }
    }

    /**
     * 将动态表单设置的过滤条件处理后设置进去
     */
    private static void addFormQFilter(QFilter[] filters, QFilter qFilter) {
        // A null or empty filter array leaves the base filter unchanged.
        if (filters == null || filters.length == 0) {
            return;
        }
        for (QFilter filter : filters) {
            String property = filter.getProperty();
            // Form filters on group are dropped, because group is already restricted to the mapped
            // epeclass ids.
            if (StringUtils.equals(property, "group")) {
                continue;
            }
            if (StringUtils.equals(property, "index")) {
                // A form filter on index is rewritten to compare index.name, keeping its operator
                // and value.
                qFilter.and(new QFilter("index.name", filter.getCP(), filter.getValue()));
            } else {
                qFilter.and(filter);
            }
        }
    }

    /**
     * 获取工业分类缺省值 id
     *
     * @return String
     */
    public static String querySywgDefaultId() {
        QFilter qFilter = new QFilter("number", "=", "001030");
        DynamicObject sywgIndustry =
                QueryServiceHelper.queryOne("iba_sywg_industry", "id", new QFilter[]{qFilter});
        // A matching iba_sywg_industry record must exist, since the queryOne result is read
        // without a null check.
        return sywgIndustry.getString("id");
    }
}
