/*
 * Stand-in for the platform's JSON serialization helpers
 * (kd.bos.dataentity.serialization.SerializationUtils), on fastjson; the base64 form is Java
 * serialization (see RecordStreams).
 */
package kd.bos.dataentity.serialization;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;

import java.util.List;

public class SerializationUtils {

    /** The value, records (DynamicObject) included, as Java serialization in base64. */
    public static String serializeToBase64(Object value) {
        try {
            return java.util.Base64.getEncoder().encodeToString(RecordStreams.write(value));
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public static Object deSerializeFromBase64(String text) {
        try {
            return RecordStreams.read(java.util.Base64.getDecoder().decode(text.trim()));
        } catch (java.io.IOException | ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    public static String toJsonString(Object value) {
        return JSON.toJSONString(value, SerializerFeature.DisableCircularReferenceDetect);
    }

    public static <T> T fromJsonString(String json, Class<T> clazz) {
        return JSON.parseObject(json, clazz);
    }

    public static <T> List<T> fromJsonStringToList(String json, Class<T> clazz) {
        return JSON.parseArray(json, clazz);
    }
}
