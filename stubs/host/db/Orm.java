// Part of the platform stand-in: the ORM over the one H2 database. Turns entity property paths,
// select lists, QFilters and order-by lists into SQL over the tables that the entity metadata
// names (joining base-data references, entries and multi-select base data), and loads, saves and
// deletes data objects with their entries and the languages of their multi-language texts.
package host.db;

import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.id.ID;
import kd.bos.orm.query.QFilter;

public final class Orm {
    private static final Set<String> KEYWORDS = new java.util.HashSet<>(Arrays.asList(
            "and", "or", "not", "null", "is", "in", "as", "case", "when", "then", "else", "end", "like",
            "between", "distinct", "asc", "desc", "true", "false", "exists", "select", "from", "where",
            "group", "by", "order", "having", "on", "escape", "nulls", "first", "last", "interval"));

    private Orm() {
    }

    /** A translation in progress: the main entity, its joins and the parameters of each part. */
    static final class Ctx {
        final DynamicObjectType main;
        final Map<String, Join> joins = new LinkedHashMap<>();
        final Map<String, QFilter> joinFilters = new HashMap<>();

        /** The filters' join conditions are collected first, so each join is written with its own. */
        Ctx(DynamicObjectType main, QFilter[] filters) {
            this.main = main;
            for (QFilter f : filters == null ? new QFilter[0] : filters) {
                if (f != null) {
                    collectJoinFilters(this, f);
                }
            }
        }

        String from() {
            StringBuilder sb = new StringBuilder(main.getAlias()).append(" t0");
            for (Join j : joins.values()) {
                sb.append(" LEFT JOIN ").append(j.table).append(' ').append(j.alias).append(" ON ").append(j.on);
            }
            return sb.toString();
        }

        List<Object> joinParams() {
            List<Object> params = new ArrayList<>();
            joins.values().forEach(j -> params.addAll(j.params));
            return params;
        }
    }

    static final class Join {
        String alias;
        String table;
        String on;
        final List<Object> params = new ArrayList<>();
    }

    /** A resolved property path: its SQL column and the property at its end. */
    static final class Resolved {
        final String sql;
        final IDataEntityProperty property;

        Resolved(String sql, IDataEntityProperty property) {
            this.sql = sql;
            this.property = property;
        }
    }

    private static String join(Ctx ctx, String prefix, DynamicObjectType type, String on) {
        Join j = ctx.joins.get(prefix);
        if (j != null) {
            return j.alias;
        }
        j = new Join();
        j.alias = "t" + (ctx.joins.size() + 1);
        j.table = type.getAlias();
        j.on = on.replace("{a}", j.alias);
        ctx.joins.put(prefix, j);
        QFilter extra = ctx.joinFilters.get(prefix);
        if (extra != null) {
            List<Object> params = new ArrayList<>();
            String sql = filterSql(ctx, extra, params);
            j.on = j.on + " AND (" + sql + ")";
            j.params.addAll(params);
        }
        return j.alias;
    }

    static Resolved resolve(Ctx ctx, String path) {
        String[] segs = path.split("\\.");
        DynamicObjectType cur = ctx.main;
        String alias = "t0";
        StringBuilder prefix = new StringBuilder();
        for (int i = 0; i < segs.length; i++) {
            String seg = segs[i];
            boolean last = i == segs.length - 1;
            IDataEntityProperty p = cur.getProperty(seg);
            if (p == null) {
                return null;
            }
            if (prefix.length() > 0) {
                prefix.append('.');
            }
            prefix.append(seg);
            if (p instanceof BasedataProp) {
                BasedataProp ref = (BasedataProp) p;
                String fk = alias + "." + p.getAlias();
                if (last || (i == segs.length - 2 && "id".equalsIgnoreCase(segs[i + 1]))) {
                    return new Resolved(fk, ref.getRefIdProp());
                }
                MainEntityType refType = Metadata.get(ref.getBaseEntityId());
                alias = join(ctx, prefix.toString(), refType, "{a}." + refType.getPrimaryKey().getAlias() + " = " + fk);
                cur = refType;
            } else if (p instanceof DynamicCollectionProperty) {
                DynamicObjectType item = ((DynamicCollectionProperty) p).getDynamicCollectionItemPropertyType();
                alias = join(ctx, prefix.toString(), item, "{a}." + Metadata.PARENT_COLUMN + " = " + alias + "." + cur.getPrimaryKey().getAlias());
                cur = item;
                if (last) {
                    return new Resolved(alias + "." + item.getPrimaryKey().getAlias(), item.getPrimaryKey());
                }
            } else {
                return new Resolved(alias + "." + p.getAlias(), p);
            }
        }
        return null;
    }

    /** The index just after the quoted text (string literal or quoted identifier) that starts at i. */
    static int quotedEnd(String expr, int i) {
        char c = expr.charAt(i);
        int n = expr.length();
        int j = i + 1;
        while (j < n) {
            if (expr.charAt(j) == c) {
                if (j + 1 < n && expr.charAt(j + 1) == c) {
                    j += 2;
                    continue;
                }
                break;
            }
            j++;
        }
        return Math.min(j + 1, n);
    }

    /** Replaces each property path in an expression with its column; leaves the rest to H2. */
    static String expression(Ctx ctx, String expr) {
        StringBuilder out = new StringBuilder();
        int n = expr.length();
        int i = 0;
        String previousWord = "";
        while (i < n) {
            char c = expr.charAt(i);
            if (c == '\'' || c == '"') {
                int j = quotedEnd(expr, i);
                out.append(expr, i, j);
                i = j;
            } else if (Character.isLetter(c) || c == '_') {
                int j = i;
                while (j < n && (Character.isLetterOrDigit(expr.charAt(j)) || expr.charAt(j) == '_' || expr.charAt(j) == '.')) {
                    j++;
                }
                String word = expr.substring(i, j);
                int k = j;
                while (k < n && expr.charAt(k) == ' ') {
                    k++;
                }
                boolean function = k < n && expr.charAt(k) == '(';
                Resolved r = function || KEYWORDS.contains(word.toLowerCase(Locale.ROOT)) || "as".equalsIgnoreCase(previousWord)
                        ? null : resolve(ctx, word);
                out.append(r == null ? word : r.sql);
                previousWord = word;
                i = j;
            } else if (Character.isDigit(c)) {
                int j = i;
                while (j < n && (Character.isLetterOrDigit(expr.charAt(j)) || expr.charAt(j) == '.')) {
                    j++;
                }
                out.append(expr, i, j);
                i = j;
            } else {
                out.append(c);
                if (c != ' ') {
                    previousWord = "";
                }
                i++;
            }
        }
        return out.toString();
    }

    static List<String> splitTopLevel(String list) {
        List<String> parts = new ArrayList<>();
        int depth = 0;
        boolean quoted = false;
        int start = 0;
        for (int i = 0; i < list.length(); i++) {
            char c = list.charAt(i);
            if (c == '\'') {
                quoted = !quoted;
            } else if (!quoted && c == '(') {
                depth++;
            } else if (!quoted && c == ')') {
                depth--;
            } else if (!quoted && depth == 0 && c == ',') {
                parts.add(list.substring(start, i).trim());
                start = i + 1;
            }
        }
        parts.add(list.substring(start).trim());
        parts.removeIf(String::isEmpty);
        return parts;
    }

    private static void collectJoinFilters(Ctx ctx, QFilter f) {
        if (f.getJoinFilter() != null && f.getJoinProperty() != null) {
            String jp = f.getJoinProperty();
            ctx.joinFilters.put(jp.contains(".") ? jp.substring(0, jp.lastIndexOf('.')) : jp, f.getJoinFilter());
        }
        f.getNests(false).forEach(nest -> collectJoinFilters(ctx, nest.getFilter()));
    }

    static String where(Ctx ctx, QFilter[] filters, List<Object> params) {
        List<String> parts = new ArrayList<>();
        if (filters != null) {
            for (QFilter f : filters) {
                if (f != null) {
                    parts.add("(" + filterSql(ctx, f, params) + ")");
                }
            }
        }
        return parts.isEmpty() ? "" : " WHERE " + String.join(" AND ", parts);
    }

    static String filterSql(Ctx ctx, QFilter f, List<Object> params) {
        String own;
        if (f.isExpression()) {
            own = expression(ctx, f.getProperty());
            params.addAll(Arrays.asList(f.getExpressionParams()));
        } else {
            own = compare(ctx, f, params);
        }
        for (QFilter.QFilterNest nest : f.getNests(false)) {
            own = "(" + own + ") " + nest.getOp() + " (" + filterSql(ctx, nest.getFilter(), params) + ")";
        }
        return own;
    }

    public static List<Object> values(Object v) {
        List<Object> list = new ArrayList<>();
        if (v instanceof Collection) {
            list.addAll((Collection<?>) v);
        } else if (v != null && v.getClass().isArray()) {
            for (int i = 0; i < Array.getLength(v); i++) {
                list.add(Array.get(v, i));
            }
        } else if (v != null) {
            list.add(v);
        }
        return list;
    }

    private static Object matchType(IDataEntityProperty p, Object v) {
        if (p == null || v == null) {
            return v;
        }
        Class<?> t = p.getPropertyType();
        if ((t == String.class || t == ILocaleString.class) && (v instanceof Number || v instanceof Boolean)) {
            return v instanceof Boolean ? ((Boolean) v ? "1" : "0") : v.toString();
        }
        if (t == Boolean.class && !(v instanceof Boolean)) {
            return convert(Boolean.class, v);
        }
        return v;
    }

    private static String compare(Ctx ctx, QFilter f, List<Object> params) {
        String property = f.getProperty().trim();
        Resolved r = resolve(ctx, property);
        String col = r != null ? r.sql : expression(ctx, property);
        IDataEntityProperty p = r == null ? null : r.property;
        String cp = f.getCP() == null ? "=" : f.getCP().trim().toLowerCase(Locale.ROOT).replaceAll("\\s+", " ");
        Object v = f.getValue();
        switch (cp) {
            case "is null":
                return col + " IS NULL";
            case "is not null":
                return col + " IS NOT NULL";
            case "in":
            case "not in": {
                List<Object> list = values(v);
                if (list.isEmpty()) {
                    return "in".equals(cp) ? "1=0" : "1=1";
                }
                StringBuilder sb = new StringBuilder(col).append("in".equals(cp) ? " IN (" : " NOT IN (");
                for (int i = 0; i < list.size(); i++) {
                    sb.append(i == 0 ? "?" : ",?");
                    params.add(matchType(p, list.get(i)));
                }
                return sb.append(')').toString();
            }
            case "like":
            case "not like":
                params.add(matchType(p, v));
                return col + ("like".equals(cp) ? " LIKE ?" : " NOT LIKE ?");
            case "ftlike":
            case "match":
                params.add("%" + v + "%");
                return col + " LIKE ?";
            default:
                params.add(matchType(p, v));
                return col + " " + ("!=".equals(cp) ? "<>" : cp) + " ?";
        }
    }

    static String orderBy(Ctx ctx, String orderBy) {
        if (orderBy == null || orderBy.trim().isEmpty()) {
            return "";
        }
        List<String> items = new ArrayList<>();
        for (String item : splitTopLevel(orderBy)) {
            items.add(expression(ctx, item));
        }
        return " ORDER BY " + String.join(", ", items);
    }

    /** A select list: the SQL of each item and the name its value is read under. */
    static final class Select {
        final List<String> sql = new ArrayList<>();
        final List<String> names = new ArrayList<>();
    }

    static Select select(Ctx ctx, String selectFields) {
        Select s = new Select();
        for (String item : splitTopLevel(selectFields)) {
            java.util.regex.Matcher m = java.util.regex.Pattern.compile("(?is)^(.*\\S)\\s+as\\s+([\\w.]+)$").matcher(item);
            String expr = m.matches() ? m.group(1) : item;
            String name = m.matches() ? m.group(2) : item;
            s.sql.add(expression(ctx, expr) + " AS \"" + name + "\"");
            s.names.add(name);
        }
        return s;
    }

    /** SQL and parameters of an entity query (QueryServiceHelper's, and the DataSets over it). */
    public static Object[] querySql(String entity, String selectFields, QFilter[] filters, String orderBy, int top) {
        Ctx ctx = new Ctx(Metadata.get(entity), filters);
        Select s = select(ctx, selectFields);
        List<Object> whereParams = new ArrayList<>();
        String where = where(ctx, filters, whereParams);
        String order = orderBy(ctx, orderBy);
        List<Object> params = ctx.joinParams();
        params.addAll(whereParams);
        String sql = "SELECT " + String.join(", ", s.sql) + " FROM " + ctx.from() + where + order + (top > 0 ? " LIMIT " + top : "");
        return new Object[]{sql, params.toArray()};
    }

    public static DynamicObjectCollection query(String entity, String selectFields, QFilter[] filters, String orderBy, int top) {
        Object[] q = querySql(entity, selectFields, filters, orderBy, top);
        Database.Result r = Database.query((String) q[0], (Object[]) q[1]);
        return rows(entity, r);
    }

    /** Rows of a result as data objects of a type whose properties are the result's labels. */
    public static DynamicObjectCollection rows(String name, Database.Result r) {
        DynamicObjectType type = new DynamicObjectType(name);
        for (int i = 0; i < r.labels.size(); i++) {
            Class<?> t = Object.class;
            for (Object[] row : r.rows) {
                if (row[i] != null) {
                    t = row[i].getClass();
                    break;
                }
            }
            type.registerProperty(new DynamicSimpleProperty(r.labels.get(i), t, null));
        }
        DynamicObjectCollection rows = new DynamicObjectCollection(type, null);
        for (Object[] row : r.rows) {
            DynamicObject o = new DynamicObject(type);
            for (int i = 0; i < row.length; i++) {
                o.set(i, row[i]);
            }
            rows.add(o);
        }
        return rows;
    }

    public static List<Object> queryIds(String entity, QFilter[] filters, String orderBy, int top) {
        Ctx ctx = new Ctx(Metadata.get(entity), filters);
        List<Object> whereParams = new ArrayList<>();
        String where = where(ctx, filters, whereParams);
        String order = orderBy(ctx, orderBy);
        List<Object> params = ctx.joinParams();
        params.addAll(whereParams);
        Database.Result r = Database.query("SELECT t0." + ctx.main.getPrimaryKey().getAlias() + " FROM " + ctx.from() + where + order,
                params.toArray());
        Set<Object> ids = new LinkedHashSet<>();
        for (Object[] row : r.rows) {
            ids.add(row[0]);
            if (top > 0 && ids.size() >= top) {
                break;
            }
        }
        return new ArrayList<>(ids);
    }

    public static DynamicObject[] load(String entity, QFilter[] filters, String orderBy, int top) {
        return loadByIds(Metadata.get(entity), queryIds(entity, filters, orderBy, top));
    }

    public static DynamicObject loadReference(String entity, Object id) {
        if (!Metadata.exists(entity)) {
            return null;
        }
        DynamicObject[] found = loadByIds(Metadata.get(entity), java.util.Collections.singletonList(id));
        return found.length == 0 ? null : found[0];
    }

    public static Object convert(Class<?> t, Object v) {
        if (v == null) {
            return null;
        }
        if (t == Long.class) {
            return DynamicObject.toLong(v);
        } else if (t == Integer.class) {
            return (int) DynamicObject.toLong(v);
        } else if (t == BigDecimal.class) {
            return v instanceof BigDecimal ? v : v.toString().trim().isEmpty() ? BigDecimal.ZERO : new BigDecimal(v.toString().trim());
        } else if (t == Boolean.class) {
            return v instanceof Boolean ? v : v instanceof Number ? ((Number) v).intValue() != 0
                    : "1".equals(v.toString().trim()) || "true".equalsIgnoreCase(v.toString().trim());
        } else if (t == ILocaleString.class) {
            return v instanceof ILocaleString ? v : new LocaleString(v.toString());
        } else if (t == String.class) {
            return v instanceof ILocaleString ? ((ILocaleString) v).getLocaleValue() : v.toString();
        } else if (t == Date.class && v instanceof Date) {
            return v;
        }
        return v;
    }

    private static String placeholders(int n) {
        return String.join(",", java.util.Collections.nCopies(n, "?"));
    }

    private static void fill(DynamicObject o, DynamicObjectType type, Database.Result r, Object[] row) {
        Map<String, DynamicProperty> columns = Metadata.columns(type);
        for (int i = 0; i < r.labels.size(); i++) {
            DynamicProperty p = columns.get(r.labels.get(i).toLowerCase(Locale.ROOT));
            if (p != null) {
                o.set(p, convert(p.getPropertyType(), row[i]));
            }
        }
        o.setFromDatabase(true);
    }

    public static DynamicObject[] loadByIds(DynamicObjectType type, List<?> ids) {
        Map<Object, DynamicObject> byId = new LinkedHashMap<>();
        String pk = type.getPrimaryKey().getAlias();
        for (List<?> chunk : chunks(ids)) {
            Database.Result r = Database.query("SELECT * FROM " + type.getAlias() + " WHERE " + pk + " IN (" + placeholders(chunk.size()) + ")", chunk.toArray());
            int pkIndex = indexOf(r, pk);
            for (Object[] row : r.rows) {
                DynamicObject o = new DynamicObject(type);
                fill(o, type, r, row);
                byId.put(DynamicObject.toLong(row[pkIndex]), o);
            }
        }
        loadLocales(type, byId);
        loadChildren(type, byId);
        List<DynamicObject> result = new ArrayList<>();
        for (Object id : ids) {
            DynamicObject o = byId.get(DynamicObject.toLong(id));
            if (o != null) {
                result.add(o);
            }
        }
        return result.toArray(new DynamicObject[0]);
    }

    private static int indexOf(Database.Result r, String column) {
        for (int i = 0; i < r.labels.size(); i++) {
            if (r.labels.get(i).equalsIgnoreCase(column)) {
                return i;
            }
        }
        return -1;
    }

    private static List<List<?>> chunks(List<?> ids) {
        List<List<?>> chunks = new ArrayList<>();
        for (int i = 0; i < ids.size(); i += 1000) {
            chunks.add(ids.subList(i, Math.min(ids.size(), i + 1000)));
        }
        return chunks;
    }

    private static void loadChildren(DynamicObjectType type, Map<Object, DynamicObject> parents) {
        if (parents.isEmpty()) {
            return;
        }
        for (DynamicCollectionProperty cp : Metadata.collections(type)) {
            DynamicObjectType item = cp.getDynamicCollectionItemPropertyType();
            String pk = item.getPrimaryKey().getAlias();
            String order = item.getProperty("seq") != null ? item.getProperty("seq").getAlias() + ", " + pk : pk;
            Map<Object, DynamicObject> children = new LinkedHashMap<>();
            for (List<?> chunk : chunks(new ArrayList<>(parents.keySet()))) {
                Database.Result r = Database.query("SELECT * FROM " + item.getAlias() + " WHERE " + Metadata.PARENT_COLUMN + " IN ("
                        + placeholders(chunk.size()) + ") ORDER BY " + order, chunk.toArray());
                int parentIndex = indexOf(r, Metadata.PARENT_COLUMN);
                int pkIndex = indexOf(r, pk);
                for (Object[] row : r.rows) {
                    DynamicObject parent = parents.get(DynamicObject.toLong(row[parentIndex]));
                    DynamicObject child = new DynamicObject(item);
                    fill(child, item, r, row);
                    ((DynamicObjectCollection) parent.get(cp)).add(child);
                    children.put(DynamicObject.toLong(row[pkIndex]), child);
                }
            }
            loadLocales(item, children);
            loadChildren(item, children);
        }
    }

    /** Multi-language texts in every language their <table>_l holds (the table's own column where it holds none). */
    private static void loadLocales(DynamicObjectType type, Map<Object, DynamicObject> rows) {
        List<String> texts = Metadata.texts(type);
        if (texts.isEmpty() || rows.isEmpty()) {
            return;
        }
        Map<String, DynamicProperty> columns = Metadata.columns(type);
        for (List<?> chunk : chunks(new ArrayList<>(rows.keySet()))) {
            Database.Result r = Database.query("SELECT fid, flocaleid, " + String.join(", ", texts) + " FROM " + type.getAlias()
                    + "_l WHERE fid IN (" + placeholders(chunk.size()) + ") ORDER BY fid", chunk.toArray());
            Object last = null;
            for (Object[] row : r.rows) {
                DynamicObject o = rows.get(DynamicObject.toLong(row[0]));
                for (int i = 0; i < texts.size(); i++) {
                    DynamicProperty p = columns.get(texts.get(i));
                    if (!row[0].equals(last)) {
                        o.set(p, new LocaleString());
                    }
                    ((LocaleString) o.get(p)).put((String) row[1], (String) row[i + 2]);
                }
                last = row[0];
            }
        }
    }

    public static DynamicObject[] save(DynamicObject[] objects) {
        Database.Frame frame = Database.begin(false);
        try {
            for (DynamicObject o : objects) {
                saveRow(o, o.getDynamicObjectType(), null);
            }
            return objects;
        } catch (RuntimeException e) {
            Database.markRollback(frame);
            throw e;
        } finally {
            Database.end(frame);
        }
    }

    private static void saveRow(DynamicObject o, DynamicObjectType type, Object parentKey) {
        IDataEntityProperty pkProp = type.getPrimaryKey();
        long id = DynamicObject.toLong(o.get(pkProp));
        if (id == 0L) {
            id = ID.genLongId();
            o.set(pkProp, id);
        }
        String pk = pkProp.getAlias();
        List<String> cols = new ArrayList<>();
        List<Object> vals = new ArrayList<>();
        boolean exists = !Database.query("SELECT 1 FROM " + type.getAlias() + " WHERE " + pk + " = ?", id).rows.isEmpty();
        java.util.Set<String> loaded = parentKey == null && exists ? o.getLoadedProperties() : null;
        for (Map.Entry<String, DynamicProperty> c : Metadata.columns(type).entrySet()) {
            if (!c.getKey().equalsIgnoreCase(pk) && (loaded == null || loaded.contains(c.getValue().getName())
                    || loaded.contains(c.getValue().getName().replaceFirst("_id$", "")))) {
                cols.add(c.getKey());
                vals.add(convert(c.getValue().getPropertyType(), o.get(c.getValue())));
            }
        }
        if (parentKey != null) {
            cols.add(Metadata.PARENT_COLUMN);
            vals.add(parentKey);
        }
        if (exists) {
            if (!cols.isEmpty()) {
                vals.add(id);
                Database.execute("UPDATE " + type.getAlias() + " SET " + String.join(" = ?, ", cols) + " = ? WHERE " + pk + " = ?", vals.toArray());
            }
        } else {
            cols.add(0, pk);
            vals.add(0, id);
            Database.execute("INSERT INTO " + type.getAlias() + " (" + String.join(", ", cols) + ") VALUES (" + placeholders(cols.size()) + ")", vals.toArray());
        }
        saveLocales(type, id, o, cols);
        o.setFromDatabase(true);
        for (DynamicCollectionProperty cp : Metadata.collections(type)) {
            if (loaded != null && !loaded.contains(cp.getName())) {
                continue;
            }
            DynamicObjectType item = cp.getDynamicCollectionItemPropertyType();
            deleteChildren(type, cp, java.util.Collections.singletonList(id));
            DynamicObjectCollection rows = (DynamicObjectCollection) o.get(cp);
            IDataEntityProperty seq = item.getProperty("seq");
            for (int i = 0; i < rows.size(); i++) {
                DynamicObject row = rows.get(i);
                if (seq != null && DynamicObject.toLong(row.get(seq)) == 0L) {
                    row.set(seq, i + 1);
                }
                saveRow(row, item, id);
            }
        }
    }

    /** Each language of the multi-language texts written goes to the row (fid, flocaleid) of <table>_l. */
    private static void saveLocales(DynamicObjectType type, long id, DynamicObject o, List<String> cols) {
        Map<String, DynamicProperty> columns = Metadata.columns(type);
        for (String text : Metadata.texts(type)) {
            Object value = o.get(columns.get(text));
            if (cols.contains(text) && value instanceof Map) {
                for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
                    if (Database.execute("UPDATE " + type.getAlias() + "_l SET " + text + " = ? WHERE fid = ? AND flocaleid = ?", e.getValue(), id, e.getKey()) == 0) {
                        Database.execute("INSERT INTO " + type.getAlias() + "_l (fpkid, fid, flocaleid, " + text + ") VALUES (?, ?, ?, ?)",
                                ID.genLongId(), id, e.getKey(), e.getValue());
                    }
                }
            }
        }
    }

    private static void deleteChildren(DynamicObjectType type, DynamicCollectionProperty cp, List<?> parentIds) {
        DynamicObjectType item = cp.getDynamicCollectionItemPropertyType();
        String in = " WHERE " + Metadata.PARENT_COLUMN + " IN (" + placeholders(parentIds.size()) + ")";
        if (!Metadata.collections(item).isEmpty()) {
            List<Object> childIds = new ArrayList<>();
            Database.query("SELECT " + item.getPrimaryKey().getAlias() + " FROM " + item.getAlias() + in, parentIds.toArray()).rows.forEach(r -> childIds.add(r[0]));
            if (!childIds.isEmpty()) {
                Metadata.collections(item).forEach(c -> deleteChildren(item, c, childIds));
            }
        }
        Database.execute("DELETE FROM " + item.getAlias() + in, parentIds.toArray());
    }

    public static int delete(DynamicObjectType type, List<?> ids) {
        if (ids.isEmpty()) {
            return 0;
        }
        Database.Frame frame = Database.begin(false);
        try {
            int count = 0;
            for (List<?> chunk : chunks(ids)) {
                for (DynamicCollectionProperty cp : Metadata.collections(type)) {
                    deleteChildren(type, cp, chunk);
                }
                count += Database.execute("DELETE FROM " + type.getAlias() + " WHERE " + type.getPrimaryKey().getAlias() + " IN ("
                        + placeholders(chunk.size()) + ")", chunk.toArray());
                if (!Metadata.texts(type).isEmpty()) {
                    Database.execute("DELETE FROM " + type.getAlias() + "_l WHERE fid IN (" + placeholders(chunk.size()) + ")", chunk.toArray());
                }
            }
            return count;
        } catch (RuntimeException e) {
            Database.markRollback(frame);
            throw e;
        } finally {
            Database.end(frame);
        }
    }
}
