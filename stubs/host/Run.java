// The start: plays the platform's part for one call and prints what comes back as JSON.
//   host.Run <task or web-API class> [json object]   a task gets execute(RequestContext.get(), map)
//                                                     and its fed-back progress and custom data are
//                                                     printed; a web-API service gets its execute
//                                                     (or doCustomService) with the map.
//   host.Run <class>#<method> [json array]           calls a public method (static, or on INSTANCE,
//                                                     getInstance() or a new instance) with the
//                                                     arguments converted to its parameter types
//                                                     (a void method on an instance: the instance;
//                                                     a void static method: its arguments).
//   host.Run '<class>(json array)#<method>' [json array]   the same on an instance made with those
//                                                     constructor arguments.
//   An argument of an interface type (or of any class) is given as {"new": "<class>", "args": [constructor arguments]};
//   any argument (or list element) as {"call": "<class>#<method>", "args": [...]} is what that call returns;
//   a "then": [["<method>", arguments...], ...] in it calls each method in turn on what came back before
//   (a void method: the same object); a step [[step], [step], ...] runs its steps from the object and
//   keeps the object.
//   {"new": ..., "args": [...]} may also name properties set after construction, e.g. "rows": [...];
//   a row (kd.bos.algo.Row) is given as a JSON object of field name to value.
//   A data object (DynamicObject) is given as {"entity": "<entity>", "<field>": value, ...}; in an array
//   (DynamicObject[]) too, and there an entry takes a JSON array of such field maps (without "entity").
package host;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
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
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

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
            if (m.isBridge() || !m.getName().equals(methodName) || m.getParameterCount() != args.size()) {
                continue;
            }
            Object[] values;
            try {
                values = new Object[args.size()];
                Type[] types = m.getGenericParameterTypes();
                for (int i = 0; i < values.length; i++) {
                    values[i] = convert(args.get(i), types[i]);
                    // a value that converted to another type than the parameter's: another overload
                    Class<?> p = m.getParameterTypes()[i];
                    if (values[i] != null && !p.isPrimitive() && !p.isInstance(values[i])) {
                        throw new IllegalArgumentException(values[i].getClass().getName() + " is no " + p.getName());
                    }
                }
            } catch (RuntimeException e) {
                lastError = e;
                continue;
            }
            Object target = Modifier.isStatic(m.getModifiers()) ? null : ctorArgs != null ? construct(clazz, ctorArgs) : instance(clazz);
            Object result = m.invoke(target, values);
            // a method that returns nothing on an instance (a builder): the instance it built;
            // a static one (a helper filling what it is given, e.g. a view): its arguments
            if (m.getReturnType() == void.class) {
                return target != null ? target : java.util.Arrays.asList(values);
            }
            return result;
        }
        throw lastError != null ? lastError : new IllegalArgumentException("No public method " + spec + " takes " + args.size() + " arguments.");
    }

    static Object callOn(Object target, JSONArray step) throws Exception {
        if (step.get(0) instanceof JSONArray) {
            // a step of steps: run them in turn from the object, which then goes on unchanged
            Object o = target;
            for (int i = 0; i < step.size(); i++) {
                o = callOn(o, step.getJSONArray(i));
            }
            return target;
        }
        String name = step.getString(0);
        RuntimeException lastError = null;
        for (Method m : target.getClass().getMethods()) {
            if (!m.isBridge() && m.getName().equals(name) && m.getParameterCount() == step.size() - 1) {
                Object[] values = new Object[step.size() - 1];
                try {
                    for (int i = 0; i < values.length; i++) {
                        values[i] = convert(step.get(i + 1), m.getGenericParameterTypes()[i]);
                    }
                } catch (RuntimeException e) {
                    lastError = e;
                    continue;
                }
                m.setAccessible(true);
                Object result = m.invoke(target, values);
                return m.getReturnType() == void.class ? target : result;
            }
        }
        throw lastError != null ? lastError : new IllegalArgumentException("No public method " + name + " of " + target.getClass().getName() + " takes " + (step.size() - 1) + " arguments.");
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

    static {
        // A row the caller builds (kd.bos.algo.Row): a JSON object of field name to value, in order.
        ParserConfig.getGlobalInstance().putDeserializer(Row.class, new ObjectDeserializer() {
            @Override
            @SuppressWarnings("unchecked")
            public <T> T deserialze(DefaultJSONParser parser, Type type, Object fieldName) {
                JSONObject v = (JSONObject) parser.parse();
                if (v == null) {
                    return null;
                }
                kd.bos.algo.Field[] fields = new kd.bos.algo.Field[v.size()];
                Object[] values = new Object[v.size()];
                int i = 0;
                for (Map.Entry<String, Object> e : v.entrySet()) {
                    Object value = e.getValue() instanceof Integer ? Long.valueOf((Integer) e.getValue()) : e.getValue();
                    fields[i] = new kd.bos.algo.Field(e.getKey(), value instanceof Long ? kd.bos.algo.DataType.LongType
                            : value instanceof java.math.BigDecimal ? kd.bos.algo.DataType.BigDecimalType : kd.bos.algo.DataType.StringType);
                    values[i++] = value;
                }
                return (T) new kd.bos.algo.dataset.PersistedArrayRow(new kd.bos.algo.RowMeta(fields), values);
            }

            @Override
            public int getFastMatchToken() {
                return 0;
            }
        });
    }

    static {
        ParserConfig.getGlobalInstance().putDeserializer(DynamicObject.class, new ObjectDeserializer() {
            @Override
            @SuppressWarnings("unchecked")
            public <T> T deserialze(DefaultJSONParser parser, Type type, Object fieldName) {
                JSONObject v = (JSONObject) parser.parse();
                return v == null ? null : (T) dataObject(kd.bos.servicehelper.BusinessDataServiceHelper.newDynamicObject(v.getString("entity")), v);
            }

            @Override
            public int getFastMatchToken() {
                return 0;
            }
        });
    }

    static DynamicObject dataObject(DynamicObject o, JSONObject fields) {
        for (Map.Entry<String, Object> e : fields.entrySet()) {
            if (e.getKey().equals("entity")) {
                continue;
            }
            if (e.getValue() instanceof JSONObject) {
                o.set(e.getKey(), LocaleString.fromMap(((JSONObject) e.getValue()).toJavaObject(Map.class)));
            } else if (e.getValue() instanceof JSONArray) {
                kd.bos.dataentity.entity.DynamicObjectCollection rows = o.getDynamicObjectCollection(e.getKey());
                for (Object row : (JSONArray) e.getValue()) {
                    dataObject(rows.addNew(), (JSONObject) row);
                }
            } else {
                o.set(e.getKey(), e.getValue() instanceof Integer ? Long.valueOf((Integer) e.getValue()) : e.getValue());
            }
        }
        return o;
    }

    static Object convert(Object value, Type type) {
        if (value == null) {
            return null;
        }
        if (value instanceof JSONObject && ((JSONObject) value).containsKey("call")) {
            // An object the caller gets from a factory: {"call": "<class>#<method>", "args": [arguments]}.
            JSONObject object = (JSONObject) value;
            try {
                Object built = callMethod(object.getString("call"), object.getJSONArray("args").toJSONString());
                // "then": [["<method>", arguments...], ...] calls each in turn on what came back before.
                JSONArray then = object.getJSONArray("then");
                for (int i = 0; then != null && i < then.size(); i++) {
                    built = callOn(built, then.getJSONArray(i));
                }
                Type raw = type instanceof ParameterizedType ? ((ParameterizedType) type).getRawType() : type;
                if (built != null && raw instanceof Class && !((Class<?>) raw).isPrimitive() && !((Class<?>) raw).isInstance(built)) {
                    throw new IllegalArgumentException(built.getClass().getName() + " is no " + raw.getTypeName());
                }
                return built;
            } catch (RuntimeException e) {
                throw e;
            } catch (InvocationTargetException e) {
                // what the called code threw, with its own message
                throw e.getCause() instanceof RuntimeException ? (RuntimeException) e.getCause() : new IllegalArgumentException(e.getCause());
            } catch (Exception e) {
                throw new IllegalArgumentException(e);
            }
        }
        if (value instanceof JSONObject && !((JSONObject) value).containsKey("new") && ((JSONObject) value).values().stream().anyMatch(Run::hasCall)) {
            // A map holding built values: each value converted on its own (only a map takes them).
            if (!(type instanceof ParameterizedType) || ((ParameterizedType) type).getRawType() != Map.class) {
                throw new IllegalArgumentException("A built value goes into a map only.");
            }
            Map<String, Object> map = new LinkedHashMap<>();
            ((JSONObject) value).forEach((k, v) -> map.put(k, convert(v, ((ParameterizedType) type).getActualTypeArguments()[1])));
            return map;
        }
        if (value instanceof JSONArray && type instanceof ParameterizedType
                && ((ParameterizedType) type).getRawType() == List.class) {
            // A list: each element converted on its own, so elements may be built as above.
            List<Object> list = new ArrayList<>();
            for (Object element : (JSONArray) value) {
                list.add(convert(element, ((ParameterizedType) type).getActualTypeArguments()[0]));
            }
            return list;
        }
        if (value instanceof JSONObject && ((JSONObject) value).containsKey("new") && ((JSONObject) value).size() > 2) {
            // An object the caller builds and then fills: {"new": "<class>", "args": [...], "<property>": value, ...};
            // each property goes through its setter, converted as an argument.
            JSONObject object = (JSONObject) value;
            try {
                Object built = construct(Class.forName(object.getString("new")), object.getJSONArray("args"));
                for (Map.Entry<String, Object> e : object.entrySet()) {
                    if ("new".equals(e.getKey()) || "args".equals(e.getKey())) {
                        continue;
                    }
                    String setter = "set" + Character.toUpperCase(e.getKey().charAt(0)) + e.getKey().substring(1);
                    Method m = null;
                    for (Method candidate : built.getClass().getMethods()) {
                        if (candidate.getName().equals(setter) && candidate.getParameterCount() == 1) {
                            m = candidate;
                        }
                    }
                    if (m == null) {
                        throw new IllegalArgumentException("No setter " + setter + " on " + built.getClass().getName());
                    }
                    m.invoke(built, convert(e.getValue(), m.getGenericParameterTypes()[0]));
                }
                return built;
            } catch (RuntimeException e) {
                throw e;
            } catch (Exception e) {
                throw new IllegalArgumentException(e);
            }
        }
        if (type instanceof Class && value instanceof JSONObject
                && (((Class<?>) type).isInterface() || ((JSONObject) value).containsKey("new"))) {
            // An object the caller builds: {"new": "<class>", "args": [constructor arguments]}
            // (also for a class that has no no-argument constructor).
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
        if ((type == DynamicObject.class || type == Object.class) && value instanceof JSONObject && ((JSONObject) value).containsKey("entity")) {
            // A data object the caller builds: {"entity": "<entity>", "<field>": value, ...}; a
            // base-data field takes the referenced id, a multi-language field a text or a map.
            JSONObject object = (JSONObject) value;
            DynamicObject data = kd.bos.servicehelper.BusinessDataServiceHelper.newDynamicObject(object.getString("entity"));
            for (Map.Entry<String, Object> e : object.entrySet()) {
                if (!"entity".equals(e.getKey())) {
                    data.set(e.getKey(), e.getValue() instanceof JSONObject
                            ? LocaleString.fromMap(((JSONObject) e.getValue()).toJavaObject(Map.class)) : e.getValue());
                }
            }
            return data;
        }
        if (jacksonBound(type)) {
            // A model bound by Jackson (@JsonProperty on its fields, e.g. a designer's JSON) is read by Jackson.
            try {
                ObjectMapper mapper = new ObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
                return mapper.readValue(JSON.toJSONString(value), mapper.getTypeFactory().constructType(type));
            } catch (IOException e) {
                throw new IllegalArgumentException(e);
            }
        }
        return JSON.parseObject(JSON.toJSONString(value), type, Feature.OrderedField);
    }

    static boolean hasCall(Object value) {
        if (value instanceof JSONObject) {
            return ((JSONObject) value).containsKey("call") || ((JSONObject) value).values().stream().anyMatch(Run::hasCall);
        }
        return value instanceof JSONArray && ((JSONArray) value).stream().anyMatch(Run::hasCall);
    }

    static boolean jacksonBound(Type type) {
        Type t = type instanceof ParameterizedType && ((ParameterizedType) type).getActualTypeArguments().length == 1
                ? ((ParameterizedType) type).getActualTypeArguments()[0] : type;
        if (!(t instanceof Class)) {
            return false;
        }
        for (Class<?> c = (Class<?>) t; c != null && c != Object.class; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                if (f.isAnnotationPresent(JsonProperty.class)) {
                    return true;
                }
            }
        }
        return false;
    }

    static String toJson(Object value) {
        SerializeConfig config = new SerializeConfig();
        ObjectSerializer dynamicObject = (serializer, object, fieldName, fieldType, features) ->
                serializer.write(toMap((DynamicObject) object));
        config.put(DynamicObject.class, dynamicObject);
        // A view prints what it keeps of what the code did to it (its controls and views point back to it).
        config.put(kd.bos.form.FormView.class, (ObjectSerializer) (serializer, object, fieldName, fieldType, features) -> {
            kd.bos.form.FormView view = (kd.bos.form.FormView) object;
            Map<String, Object> map = new LinkedHashMap<>();
            map.put("pageId", view.getPageId());
            map.put("formShowParameter", view.getFormShowParameter());
            map.put("shownForms", view.getShownForms());
            map.put("messages", view.getMessages());
            map.put("tipNotifications", view.getTipNotifications());
            map.put("successNotifications", view.getSuccessNotifications());
            map.put("sentFormActionPageIds", view.getSentFormActionPageIds());
            map.put("returnedData", view.getReturnedData());
            serializer.write(map);
        });
        ObjectSerializer dataSet = (serializer, object, fieldName, fieldType, features) -> serializer.write(rows((DataSet) object));
        config.put(host.db.SqlDataSet.class, dataSet);
        config.put(kd.bos.algo.dataset.streamsource.CollectionDataSet.class, dataSet);
        // Any other data set, as a value or a property value, prints as its rows too.
        com.alibaba.fastjson.serializer.ValueFilter anyDataSet = (object, name, v) -> v instanceof DataSet ? rows((DataSet) v) : v;
        // A member prints without the links of its tree (its parentId names the parent).
        com.alibaba.fastjson.serializer.PropertyFilter memberTree = (object, name, v) -> !(object instanceof kd.epm.epbs.common.model.bean.MemberBean)
                || !(v instanceof kd.epm.epbs.common.model.bean.MemberBean || v instanceof java.util.Collection);
        Object printed = value instanceof DataSet ? rows((DataSet) value) : value;
        com.alibaba.fastjson.serializer.SerializeFilter[] filters = {anyDataSet, memberTree};
        try {
            return JSON.toJSONString(printed, config, filters, SerializerFeature.PrettyFormat, SerializerFeature.WriteMapNullValue,
                    SerializerFeature.DisableCircularReferenceDetect, SerializerFeature.WriteNonStringKeyAsString, SerializerFeature.WriteDateUseDateFormat,
                    SerializerFeature.IgnoreErrorGetter);
        } catch (StackOverflowError cyclic) {
            // Objects that point back to themselves (caches, trees) print with references instead.
            return JSON.toJSONString(printed, config, filters, SerializerFeature.PrettyFormat, SerializerFeature.WriteMapNullValue,
                    SerializerFeature.WriteNonStringKeyAsString, SerializerFeature.WriteDateUseDateFormat, SerializerFeature.IgnoreErrorGetter);
        }
    }

    static List<Map<String, Object>> rows(DataSet dataSet) {
        List<Map<String, Object>> rows = new ArrayList<>();
        for (Row row : dataSet) {
            Map<String, Object> map = new LinkedHashMap<>();
            for (int i = 0; i < row.getRowMeta().getFieldCount(); i++) {
                map.put(row.getRowMeta().getFieldName(i), row.get(i));
            }
            rows.add(map);
        }
        return rows;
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
