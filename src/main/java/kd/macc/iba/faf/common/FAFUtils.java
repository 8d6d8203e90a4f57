/*
 * Static helpers shared across the module: exception wrapping with a readable tip message,
 * null-tolerant reads from dynamic objects, primary key normalising, map conversion for
 * serialization, and a date-range query filter. None of them keep state.
 */
package kd.macc.iba.faf.common;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.macc.iba.faf.fas.dto.FAFDateRange;

/**
 * @desc 通用工具
 */
public class FAFUtils {

    /**
     * Hands the object back as the caller's type, unchecked.
     */
    @SuppressWarnings("unchecked")
    public static <T> T cast(Object object) {
        // The cast is not checked here; a wrong type surfaces as ClassCastException where the
        // result is assigned.
        return (T) object;
    }

    /**
     * 大文本字段的存储字段名
     */
    public static String bigTextField(String field) {
        // E.g. "remark" becomes "remark_tag".
        return field + "_tag";
    }

    /**
     * 业务异常；已是业务异常的原样返回
     */
    public static KDBizException bizExption(Throwable ex) {
        // Returning an existing business exception unchanged avoids wrapping it twice and keeps
        // its own error code.
        if (ex instanceof KDBizException) {
            return (KDBizException) ex;
        }
        return new KDBizException(ex, new ErrorCode("iba.exception", getExceptionTipMessage(ex)));
    }

    /**
     * 带说明的业务异常，说明后接原异常的提示
     */
    public static KDBizException bizExption(String message, Throwable ex) {
        // Message and tip are joined with no separator, so "Load failed: " plus "timeout" gives
        // "Load failed: timeout".
        return new KDBizException(ex, new ErrorCode("iba.exception", message + getExceptionTipMessage(ex)));
    }

    public static void throwEx(String message, Throwable ex) {
        // Always throws, so code after a call to it is never reached.
        throw bizExption(message, ex);
    }

    /**
     * 异常的提示信息：没有信息时取原因的信息，再没有时取类名
     */
    public static String getExceptionTipMessage(Throwable ex) {
        Throwable current = ex;
        // Walks the cause chain from the outside in and takes the first non-null message, e.g. a
        // message-less wrapper around an exception with "disk full" yields "disk full".
        while (current != null) {
            if (current.getMessage() != null) {
                return current.getMessage();
            }
            current = current.getCause();
        }
        // With no message anywhere it falls back to the outermost class name; a null throwable
        // gives an empty string.
        return ex == null ? "" : ex.getClass().getName();
    }

    /**
     * 取属性值，对象为空或取值为空时返回默认值
     */
    public static Object safeGet(DynamicObject dynamicObject, String property, Object defaultValue) {
        if (dynamicObject == null) {
            return defaultValue;
        }
        Object value = dynamicObject.get(property);
        return value == null ? defaultValue : value;
    }

    public static Object safeGet(DynamicObject dynamicObject, String property) {
        return safeGet(dynamicObject, property, null);
    }

    /**
     * 主键值：动态对象取其主键，其他原样返回
     */
    public static Object getPkvalue(Object object) {
        return object instanceof DynamicObject ? ((DynamicObject) object).getPkValue() : object;
    }

    /**
     * 主键值转 Long，空值返回 null
     */
    public static Long toLongPkvalue(Object object) {
        Object pk = getPkvalue(object);
        if (pk == null || "".equals(pk)) {
            return null;
        }
        // Numbers are truncated by longValue; other values are trimmed and parsed, so " 42 " gives
        // 42, while non-numeric text throws NumberFormatException.
        return pk instanceof Number ? ((Number) pk).longValue() : Long.valueOf(pk.toString().trim());
    }

    /**
     * 主键为空：null、0 或空文本
     */
    public static boolean idIsNull(Object id) {
        Object pk = getPkvalue(id);
        // Zero counts as empty, so a numeric 0 id and blank text are treated like null.
        return pk == null || (pk instanceof Number && ((Number) pk).longValue() == 0L) || "".equals(pk.toString().trim());
    }

    /**
     * 期间联动映射转为文本键值，便于序列化返回
     */
    public static Map<String, Map<String, String>> convert(Map<String, Map<Long, Long>> linkMap) {
        Map<String, Map<String, String>> result = new HashMap<>(linkMap.size());
        for (Map.Entry<String, Map<Long, Long>> entry : linkMap.entrySet()) {
            Map<String, String> map = new HashMap<>(entry.getValue().size());
            // String.valueOf turns keys and values into text, so {"p": {1: 2}} becomes {"p": {"1":
            // "2"}}, and a null value becomes "null".
            entry.getValue().forEach((k, v) -> map.put(String.valueOf(k), String.valueOf(v)));
            result.put(entry.getKey(), map);
        }
        return result;
    }

    /**
     * 日期区间过滤：起始日零点起，至截止日次日零点前；缺的一端不限
     */
    public static QFilter timeSection(String field, FAFDateRange dateRange) {
        QFilter filter = null;
        if (dateRange.getStartDate() != null) {
            filter = new QFilter(field, ">=", toDate(dateRange.getStartLocalDate()));
        }
        if (dateRange.getEndDate() != null) {
            // The end bound is exclusive at midnight after the end day, so every time on the end
            // day itself is included.
            QFilter end = new QFilter(field, "<", toDate(dateRange.getEndLocalDate().plusDays(1)));
            filter = filter == null ? end : filter.and(end);
        }
        // With neither bound set the always-true "1=1" filter is returned, so callers never get
        // null.
        return filter == null ? QFilter.of("1=1") : filter;
    }

    private static Date toDate(LocalDate date) {
        // Midnight in the server's default time zone.
        return Date.from(date.atStartOfDay(ZoneId.systemDefault()).toInstant());
    }
}
