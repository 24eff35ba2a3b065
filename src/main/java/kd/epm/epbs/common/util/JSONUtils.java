package kd.epm.epbs.common.util;

import java.text.DateFormat;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * JSON through one shared Jackson mapper that ignores unknown properties.
 */
public class JSONUtils {

    private static final Log log = LogFactory.getLog(JSONUtils.class);

    private static final ObjectMapper MAPPER = new ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    /**
     * The object the JSON text describes, or null when the text is empty or does not parse.
     */
    public static <T> T parse(String json, Class<T> clazz) {
        if (json == null || json.trim().isEmpty()) {
            return null;
        }
        try {
            return MAPPER.readValue(json, clazz);
        } catch (JsonProcessingException e) {
            log.error("parse json error: " + clazz.getName(), e);
            return null;
        }
    }

    /**
     * The object of the given type the JSON text describes, or null when the text is empty or does
     * not parse.
     */
    public static <T> T parse(String json, JavaType javaType) {
        if (json == null || json.trim().isEmpty()) {
            return null;
        }
        try {
            return MAPPER.readValue(json, javaType);
        } catch (JsonProcessingException e) {
            log.error("parse json error: " + javaType, e);
            return null;
        }
    }

    public static <T> T parse(String json, TypeReference<T> typeReference) {
        return parse(json, MAPPER.getTypeFactory().constructType(typeReference));
    }

    public static ObjectMapper getMapper() {
        return MAPPER;
    }

    public static String toJson(Object obj) {
        try {
            return MAPPER.writeValueAsString(obj);
        } catch (JsonProcessingException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * The JSON text of the object, dates written in the format.
     */
    public static String toJson(Object obj, DateFormat dateFormat) {
        try {
            return MAPPER.copy().setDateFormat(dateFormat).writeValueAsString(obj);
        } catch (JsonProcessingException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * The JSON text of the object, or null when it cannot be written.
     */
    public static String toString(Object obj) {
        try {
            return MAPPER.writeValueAsString(obj);
        } catch (JsonProcessingException e) {
            log.error("write json error", e);
            return null;
        }
    }

    /**
     * The list the JSON array text describes, or null when the text is empty or does not parse.
     */
    public static <T> java.util.List<T> parseArray(String json, Class<T> clazz) {
        if (json == null || json.trim().isEmpty()) {
            return null;
        }
        try {
            return MAPPER.readValue(json, MAPPER.getTypeFactory().constructCollectionType(java.util.List.class, clazz));
        } catch (JsonProcessingException e) {
            log.error("parse json array error: " + clazz.getName(), e);
            return null;
        }
    }
}
