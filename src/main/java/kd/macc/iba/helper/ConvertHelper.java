/*
 * Lenient conversions of the risk features: a null or blank value gives null (0 for an int), a
 * number or numeric text its value; objects go to JSON through their fields.
 */
package kd.macc.iba.helper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.utils.StringUtils;

public class ConvertHelper {

    private ConvertHelper() {
    }

    public static String ObjectToStringConvert(Object value) {
        return value == null ? null : value.toString();
    }

    public static Long ObjectToLongConvert(Object value) {
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        return value == null ? null : StringToLongConvert(value.toString());
    }

    public static int ObjectToIntConvert(Object value) {
        if (value instanceof Number) {
            return ((Number) value).intValue();
        }
        return value == null ? 0 : StringToIntConvert(value.toString());
    }

    public static Long StringToLongConvert(String value) {
        return StringUtils.isBlank(value) ? null : Long.valueOf(value.trim());
    }

    public static int StringToIntConvert(String value) {
        return StringUtils.isBlank(value) ? 0 : Integer.parseInt(value.trim());
    }

    public static JSONObject ObjectToJSONConvert(Object value) {
        if (value == null) {
            return new JSONObject();
        }
        return value instanceof JSONObject ? (JSONObject) value : (JSONObject) JSON.toJSON(value);
    }

    public static JSONObject MapToJsonConvert(Map<String, Object> map) {
        return map == null ? new JSONObject() : new JSONObject(map);
    }

    /** Each entry's value as text (JSON for an object, null stays null). */
    public static Map<String, String> ObjectToMapConvert(Object value) {
        Map<String, String> result = new LinkedHashMap<>();
        for (Map.Entry<String, Object> entry : ObjectToJSONConvert(value).entrySet()) {
            Object v = entry.getValue();
            result.put(entry.getKey(), v == null ? null : v instanceof String ? (String) v : JSON.toJSONString(v));
        }
        return result;
    }
}
