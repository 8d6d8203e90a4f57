/*
 * Looks up industry benchmark values for the given index numbers. queryAllSupervisedNum picks an
 * industry mapping through queryIndustryMapping and collects the enterprise classes mapped to the
 * given industry id. It then reads scale "A" benchmark rows for the release year and those classes
 * and returns one response per row.
 */
package kd.macc.iba.diagnosis.fecthindex;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.iba.diagnosis.constant.SupervisedNumResponse;

import org.apache.commons.lang3.StringUtils;

/**
 * 监管值查询-获取全部监管值
 */
public class SupervisedNumQueryHelper {

    private static final Log log = LogFactory.getLog(SupervisedNumQueryHelper.class);

    /**
     * 查询所有指标监管值
     *
     * @param year 年度
     * @param indexNumbers  方案中的指标编码
     * @param sywgIndustryId 方案中的会计行业id
     * @return 行业指标监管值响应
     */
    public static List<SupervisedNumResponse> queryAllSupervisedNum(int year,List<String> indexNumbers, Long sywgIndustryId) {
        // Mapping selection and the release year both come from fakeYear, so releaseYear is
        // "2023". The year argument is only copied into each response. An empty index list or an
        // industry id of 0 returns an empty list.
        int fakeYear = 2024;
        String releaseYear = String.valueOf(fakeYear - 1);
        if(StringUtils.isEmpty(fakeYear + "") || CollectionUtils.isEmpty(indexNumbers) || 0 == sywgIndustryId){
            log.info("request is empty:"+indexNumbers+sywgIndustryId);
            return Collections.emptyList();
        }
        // 判断过滤的year的映射行业是同一套
        DynamicObject industryMappingdy = SupervisedNumQueryHelper.queryIndustryMapping(fakeYear);
        if(industryMappingdy == null){
            log.info("industryMapping is empty.");
            return Collections.emptyList();
        }
        // 获取对应的企业行业和行业
        QFilter filter = new QFilter("id","=",industryMappingdy.getLong("id"));
        // The chosen mapping is reloaded with its entries. For each mapping, only the first entry
        // whose sywgclass id equals sywgIndustryId contributes its epeclass id.
        Map<Object, DynamicObject> industryMappingDyns = BusinessDataServiceHelper.loadFromCache("iba_industrymapping", "entryentity.epeclass,entryentity.sywgclass", new QFilter[] { filter });
        HashSet<Long> epeIdSet = new HashSet<>(8);
        for (DynamicObject industryMapping : industryMappingDyns.values()) {
            List<DynamicObject> collect = industryMapping.getDynamicObjectCollection("entryentity").stream().filter(v->sywgIndustryId.equals(v.getDynamicObject("sywgclass").get("id"))).collect(Collectors.toList());
            if(collect.size() > 0){
                epeIdSet.add(collect.get(0).getDynamicObject("epeclass").getLong("id"));
            }
        }
        if(epeIdSet.isEmpty()){
            return Collections.emptyList();
        }
        // Rows must have enterprise scale "A", the computed release year, a group among the
        // collected classes, and an index number in indexNumbers.
        QFilter qFilter = new QFilter("enterprisescale","=","A");
        qFilter.and(new QFilter("releaseyear","=",releaseYear));
        qFilter.and(new QFilter("group","in",epeIdSet));
        qFilter.and(new QFilter("ind_sync_index.number","in",indexNumbers));
        DynamicObjectCollection epeDbs = QueryServiceHelper.query("iba_epe_db",
                "ind_sync_index.id,ind_sync_index.name,ind_sync_index.number,"
                        + "excellentvalue,goodvalue,average,lowervalue,worsevalue",
                new QFilter[] { qFilter });
        if(epeDbs.isEmpty()){
            return Collections.emptyList();
        }
        List<SupervisedNumResponse> list = new ArrayList<>(epeDbs.size());
        // Each row becomes one response with the index number and a worse value read from the
        // worsevalue column. The other selected value columns are not copied.
        for(int i=0;i<epeDbs.size();i++){
            DynamicObject epeDb = epeDbs.get(i);
            SupervisedNumResponse response = new SupervisedNumResponse();
            response.setIndexNumber(epeDb.getString("ind_sync_index.number"));
            response.setWorseValue(epeDb.getBigDecimal("worsevalue"));
            response.setYear(year);
            list.add(response);
        }
        return list;
    }

    /**
     * 获取当年对应的行业映射对象信息
     * 按创建时间倒序，取第一个创建年份不晚于查询年份的映射行业
     */
    public static DynamicObject queryIndustryMapping(Integer queryYear){
        // 获取映射行业表
        DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("iba_industrymapping", "id,sourcedimension,targetdimension,createtime", new QFilter[0],"createtime desc");
        DynamicObject dbIndustry = null;
        for (DynamicObject industryMapping : dynamicObjects) {
            Date createTime = industryMapping.getDate("createtime");
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(createTime);
            int dbYear = calendar.get(Calendar.YEAR);
            if(dbYear <= queryYear){
                dbIndustry = industryMapping;
                break;
            }
        }
        return dbIndustry;
    }

}
