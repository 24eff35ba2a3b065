// The start: plays the platform's part for one call and prints what comes back as JSON.
//   host.Run <task or web-API class> [json object]   a task gets execute(RequestContext.get(), map)
//                                                     and its fed-back progress and custom data are
//                                                     printed; a web-API service gets its execute
//                                                     (or doCustomService) with the map.
//   host.Run <class>#<method> [json array]           calls a public method (static, or on INSTANCE,
//                                                     getInstance() or a new instance) with the
//                                                     arguments converted to its parameter types.
//   host.Run '<class>(json array)#<method>' [json array]   the same on an instance made with those
//                                                     constructor arguments.
//   An argument of an interface type is given as {"new": "<class>", "args": [constructor arguments]}.
package host;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.DefaultJSONParser;
import com.alibaba.fastjson.parser.Feature;
import com.alibaba.fastjson.parser.ParserConfig;
import com.alibaba.fastjson.parser.deserializer.ObjectDeserializer;
import com.alibaba.fastjson.serializer.ObjectSerializer;
import com.alibaba.fastjson.serializer.SerializeConfig;
import com.alibaba.fastjson.serializer.SerializerFeature;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.schedule.executor.AbstractTask;

public class Run {
    public static void main(String[] args) throws Exception {
        if (args.length == 0) {
            System.err.println("usage: host.Run <class> [json object] | <class>#<method> [json array]");
            System.exit(2);
        }
        try {
            Object result = args[0].contains("#") ? callMethod(args[0], args.length > 1 ? args[1] : "[]")
                    : callClass(args[0], args.length > 1 ? args[1] : "{}");
            System.out.println(toJson(result));
        } catch (InvocationTargetException e) {
            fail(e.getCause());
        } catch (RuntimeException e) {
            fail(e);
        }
        System.exit(0);
    }

    private static void fail(Throwable e) {
        Map<String, Object> error = new LinkedHashMap<>();
        error.put("error", e.getClass().getName());
        error.put("message", e.getMessage());
        System.out.println(toJson(error));
        if (Boolean.getBoolean("epbs.trace")) {
            e.printStackTrace();
        }
        System.exit(1);
    }

    static Object callClass(String className, String json) throws Exception {
        Class<?> clazz = Class.forName(className);
        Object target = clazz.getDeclaredConstructor().newInstance();
        JSONObject map = JSON.parseObject(json, Feature.OrderedField);
        if (target instanceof AbstractTask) {
            AbstractTask task = (AbstractTask) target;
            task.execute(RequestContext.get(), new LinkedHashMap<>(map));
            Map<String, Object> out = new LinkedHashMap<>();
            out.put("progress", task.getProgress());
            out.put("customData", task.getCustomData());
            return out;
        }
        for (String name : new String[]{"execute", "doCustomService"}) {
            for (Method m : clazz.getMethods()) {
                if (m.getName().equals(name) && m.getParameterCount() == 1 && !Modifier.isStatic(m.getModifiers())) {
                    return m.invoke(target, convert(map, m.getGenericParameterTypes()[0]));
                }
            }
        }
        throw new IllegalArgumentException(className + " is neither a task nor a web-API service.");
    }

    static Object callMethod(String spec, String json) throws Exception {
        String className = spec.substring(0, spec.lastIndexOf('#'));
        String methodName = spec.substring(spec.lastIndexOf('#') + 1);
        JSONArray ctorArgs = null;
        if (className.endsWith(")")) {
            ctorArgs = JSON.parseArray(className.substring(className.indexOf('(') + 1, className.length() - 1));
            className = className.substring(0, className.indexOf('('));
        }
        Class<?> clazz = Class.forName(className);
        JSONArray args = JSON.parseArray(json);
        RuntimeException lastError = null;
        for (Method m : clazz.getMethods()) {
            if (!m.getName().equals(methodName) || m.getParameterCount() != args.size()) {
                continue;
            }
            Object[] values;
            try {
                values = new Object[args.size()];
                Type[] types = m.getGenericParameterTypes();
                for (int i = 0; i < values.length; i++) {
                    values[i] = convert(args.get(i), types[i]);
                }
            } catch (RuntimeException e) {
                lastError = e;
                continue;
            }
            Object target = Modifier.isStatic(m.getModifiers()) ? null : ctorArgs != null ? construct(clazz, ctorArgs) : instance(clazz);
            return m.invoke(target, values);
        }
        throw lastError != null ? lastError : new IllegalArgumentException("No public method " + spec + " takes " + args.size() + " arguments.");
    }

    static Object construct(Class<?> clazz, JSONArray args) throws Exception {
        RuntimeException lastError = null;
        for (Constructor<?> c : clazz.getConstructors()) {
            if (c.getParameterCount() == args.size()) {
                try {
                    Object[] values = new Object[args.size()];
                    for (int i = 0; i < values.length; i++) {
                        values[i] = convert(args.get(i), c.getGenericParameterTypes()[i]);
                    }
                    return c.newInstance(values);
                } catch (RuntimeException e) {
                    lastError = e;
                }
            }
        }
        throw lastError != null ? lastError : new IllegalArgumentException("No public constructor of " + clazz.getName() + " takes " + args.size() + " arguments.");
    }

    static Object instance(Class<?> clazz) throws Exception {
        try {
            Field f = clazz.getField("INSTANCE");
            if (Modifier.isStatic(f.getModifiers())) {
                return f.get(null);
            }
        } catch (NoSuchFieldException ignored) {
            // no singleton field
        }
        try {
            Method m = clazz.getMethod("getInstance");
            if (Modifier.isStatic(m.getModifiers())) {
                return m.invoke(null);
            }
        } catch (NoSuchMethodException ignored) {
            // no singleton getter
        }
        return clazz.getDeclaredConstructor().newInstance();
    }

    static {
        ParserConfig.getGlobalInstance().putDeserializer(ILocaleString.class, new ObjectDeserializer() {
            @Override
            @SuppressWarnings("unchecked")
            public <T> T deserialze(DefaultJSONParser parser, Type type, Object fieldName) {
                Object v = parser.parse();
                return (T) (v instanceof Map ? LocaleString.fromMap((Map<String, String>) v) : v == null ? null : new LocaleString(v.toString()));
            }

            @Override
            public int getFastMatchToken() {
                return 0;
            }
        });
    }

    static Object convert(Object value, Type type) {
        if (value == null) {
            return null;
        }
        if (type instanceof Class && ((Class<?>) type).isInterface() && value instanceof JSONObject) {
            // An object the caller builds: {"new": "<class>", "args": [constructor arguments]}.
            JSONObject object = (JSONObject) value;
            if (object.containsKey("new")) {
                try {
                    return construct(Class.forName(object.getString("new")), object.getJSONArray("args"));
                } catch (RuntimeException e) {
                    throw e;
                } catch (Exception e) {
                    throw new IllegalArgumentException(e);
                }
            }
            return object.toJavaObject(type);
        }
        return JSON.parseObject(JSON.toJSONString(value), type, Feature.OrderedField);
    }

    static String toJson(Object value) {
        SerializeConfig config = new SerializeConfig();
        ObjectSerializer dynamicObject = (serializer, object, fieldName, fieldType, features) ->
                serializer.write(toMap((DynamicObject) object));
        config.put(DynamicObject.class, dynamicObject);
        ObjectSerializer dataSet = (serializer, object, fieldName, fieldType, features) -> {
            List<Map<String, Object>> rows = new ArrayList<>();
            for (Row row : (DataSet) object) {
                Map<String, Object> map = new LinkedHashMap<>();
                for (int i = 0; i < row.size(); i++) {
                    map.put(row.getRowMeta().getFieldName(i), row.get(i));
                }
                rows.add(map);
            }
            serializer.write(rows);
        };
        config.put(host.db.SqlDataSet.class, dataSet);
        return JSON.toJSONString(value, config, SerializerFeature.PrettyFormat, SerializerFeature.WriteMapNullValue,
                SerializerFeature.DisableCircularReferenceDetect, SerializerFeature.WriteNonStringKeyAsString, SerializerFeature.WriteDateUseDateFormat);
    }

    static Map<String, Object> toMap(DynamicObject o) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (IDataEntityProperty p : o.getDynamicObjectType().getProperties()) {
            if (!(p instanceof DynamicComplexProperty)) {
                map.put(p.getName(), o.get(p));
            }
        }
        return map;
    }
}
