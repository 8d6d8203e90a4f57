/*
 * Periods of a period entity that lie within a date range: analysis periods (iba_analysisperiod, by
 * startdate and enddate) of the given adjust flag and level, or accounting periods (bd_period, by
 * begindate and enddate; adjust flag "1" for adjustment periods, the level not applying), in date
 * order.
 */
package kd.macc.iba.diagnosis.helper;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class PeriodTransformNewUtil {

    private PeriodTransformNewUtil() {
    }

    public static DynamicObjectCollection queryAllPeriodByStartEndTime(Date[] dates, String periodSource, String isAdjust, String level) {
        if ("bd_period".equals(periodSource)) {
            QFilter filter = new QFilter("begindate", ">=", dates[0]).and("enddate", "<=", dates[1])
                .and("isadjustperiod", "=", "1".equals(isAdjust));
            return QueryServiceHelper.query("bd_period", "id,number,name,begindate,enddate", filter.toArray(), "begindate");
        }
        QFilter filter = new QFilter("startdate", ">=", dates[0]).and("enddate", "<=", dates[1])
            .and("isadjust", "=", isAdjust).and("level", "=", Integer.parseInt(level));
        return QueryServiceHelper.query("iba_analysisperiod", "id,number,name,startdate,enddate", filter.toArray(), "startdate");
    }
}
