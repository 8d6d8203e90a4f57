/*
 * Builds a date range filter on a date dimension from request values;
 * FAFIndexDynamicObject.parseParams calls it for date dimensions.
 */
package kd.macc.iba.faf.fas.index;

import java.util.Date;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.macc.iba.faf.bservice.system.Dimension;
import kd.macc.iba.faf.common.FAFUtils;
import kd.macc.iba.faf.fas.dto.FAFDateRange;

public class FAFParseParamsUtil {

    // 在 2 个 日期入参参数范围间，按需构造参数
    public static QFilter createBetweenAndQFilter(Dimension dimension, Object variable) {
        Date startDate = null;
        Date endDate = null;
        // Element 0 is the start and element 1 the end, each converted by the dimension's data
        // type. A missing or null element leaves that bound open, and later elements are ignored.
        // For example, [d1] filters from d1 with no end.
        if(variable.getClass().isArray()) {
            Object[] objs = (Object[])variable;
            if(objs.length > 0) {
                if(objs[0] != null) {
                    startDate = (Date) dimension.getDataType().convertValue(objs[0]);
                }
            }
            if(objs.length > 1) {
                if(objs[1] != null) {
                    endDate = (Date)dimension.getDataType().convertValue(objs[1]);
                }
            }
            FAFDateRange dateRange = new FAFDateRange(startDate, endDate);
            return FAFUtils.timeSection(dimension.getNumber(), dateRange);
        }else {
            // A non-array value throws, naming the dimension and the value.
            throw new KDBizException(String.format(ResManager.loadKDString("维度“%1$s”参数设置错误：%2$s。",
                    "FAFParseParamsUtil_2", "macc-faf-business", new Object[0]), dimension.getName(), variable));
        }
    }

}
