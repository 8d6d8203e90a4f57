/*
 * Analysis periods (iba_analysisperiod) of a hierarchy that have ended: the latest ones first, at
 * most the number asked for; only enabled periods that are no adjustment periods.
 */
package kd.macc.iba.helper;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.macc.iba.enums.AnalysisPeriodHierarchyEnum;

public class PAAnalysisPeriodHelper {

    private PAAnalysisPeriodHelper() {
    }

    public static DynamicObject[] getLessThanNow(AnalysisPeriodHierarchyEnum hierarchy, int count) {
        QFilter filter = new QFilter("hierarchical", "=", hierarchy.getCode()).and("enddate", "<", new Date())
            .and("enable", "=", "1").and("isadjust", "=", "0");
        return BusinessDataServiceHelper.load("iba_analysisperiod", "id,number,name,year,yquarter,ymonth,startdate,enddate",
            filter.toArray(), "enddate desc", count);
    }
}
