// Part of the platform stand-in: entity metadata in its plainest form. Each entity is one JSON file
// metadata/<entity>.json on the class path: {"table": "t_x", "type": "basedata", "name": "<display name>", "fields": {...}}.
// A field is "text", "mtext" (multi-language text, each language in <table>_l), "long", "int", "decimal", "bool", "date",
// "createtime", "modifytime",
// "basedata:<entity>", "creator:<entity>" (the record's creator) or "mbasedata:<entity>", optionally followed by "@<column>" ("@<table>" for
// mbasedata); "text=<value>" gives a text field the default a new object takes (otherwise ""); an object is an entry {"table": ..., "fields": {...}}. Defaults: table t_<entity>,
// column f<field>, base-data column f<field>id, key fid; entry key fentryid with fid and fseq;
// multi-select base data in t_<entity>_<field> (fpkid, fid, fbasedataid).
// The reporting application keeps its models' data in emr_<name> entities of the same shape as the
// product's epbs_<name>: an emr_ entity without a file of its own is the epbs_ one, its tables
// t_emr_ in place of t_epbs_.
package host.db;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.net.JarURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.jar.JarEntry;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.CreateDateProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.ModifyDateProp;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.entity.property.TextProp;
import kd.bos.exception.KDException;

public final class Metadata {
    private static final String FOLDER = "metadata";
    private static final Map<String, MainEntityType> TYPES = new ConcurrentHashMap<>();
    /** Column that links an entry or multi-select row to its parent's key. */
    public static final String PARENT_COLUMN = "fid";

    private Metadata() {
    }

    public static boolean exists(String entity) {
        return entity != null && (TYPES.containsKey(entity) || resource(entity) != null);
    }

    private static URL resource(String entity) {
        URL url = Metadata.class.getClassLoader().getResource(FOLDER + "/" + entity + ".json");
        return url == null && entity.startsWith("emr_") ? resource("epbs" + entity.substring(3)) : url;
    }

    public static MainEntityType get(String entity) {
        MainEntityType type = TYPES.get(entity);
        if (type != null) {
            return type;
        }
        URL url = entity == null ? null : resource(entity);
        if (url == null) {
            throw new KDException(String.format("Entity metadata %s does not exist.", entity));
        }
        try (InputStream in = url.openStream()) {
            String text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            JSONObject json = JSON.parseObject(entity.startsWith("emr_") ? text.replace("\"t_epbs_", "\"t_emr_") : text, Feature.OrderedField);
            type = build(entity, json);
        } catch (IOException e) {
            throw new KDException(e);
        }
        TYPES.putIfAbsent(entity, type);
        return TYPES.get(entity);
    }

    private static MainEntityType build(String entity, JSONObject json) {
        MainEntityType type = "basedata".equals(json.getString("type")) ? new BasedataEntityType(entity) : new MainEntityType(entity);
        type.setAlias(json.getString("table") == null ? "t_" + entity : json.getString("table"));
        type.setAppId(json.getString("app"));
        if (json.getString("name") != null) {
            type.setDisplayName(new LocaleString(json.getString("name")));
        }
        type.setPrimaryKey(simple(type, new LongProp("id"), "fid", 0L));
        addFields(type, entity, json.getJSONObject("fields"));
        return type;
    }

    private static DynamicSimpleProperty simple(DynamicObjectType owner, FieldProp p, String column, Object defaultValue) {
        p.setAlias(column);
        p.setDefaultValue(defaultValue);
        return owner.registerProperty(p);
    }

    private static void addFields(DynamicObjectType owner, String ownerName, JSONObject fields) {
        if (fields == null) {
            return;
        }
        for (Map.Entry<String, Object> e : fields.entrySet()) {
            String key = e.getKey();
            if (e.getValue() instanceof JSONObject) {
                JSONObject spec = (JSONObject) e.getValue();
                EntryType entry = new EntryType(key);
                entry.setParent(owner);
                entry.setAlias(spec.getString("table") == null ? "t_" + ownerName + "_" + key : spec.getString("table"));
                entry.setPrimaryKey(simple(entry, new LongProp("id"), "fentryid", 0L));
                simple(entry, new IntegerProp("seq"), "fseq", 0);
                addFields(entry, ownerName + "_" + key, spec.getJSONObject("fields"));
                owner.registerProperty(new EntryProp(key, entry)).setAlias(entry.getAlias());
                continue;
            }
            String[] spec = e.getValue().toString().split("@", 2);
            String kind = spec[0].startsWith("text=") ? "text" : spec[0];
            String column = spec.length > 1 ? spec[1] : null;
            if (kind.startsWith("basedata:") || kind.startsWith("creator:")) {
                reference(owner, key, kind.substring(kind.indexOf(':') + 1), column == null ? "f" + key + "id" : column, kind.startsWith("creator:"));
            } else if (kind.startsWith("mbasedata:")) {
                String baseEntity = kind.substring(10);
                DynamicObjectType item = new DynamicObjectType(key);
                item.setParent(owner);
                item.setAlias(column == null ? "t_" + ownerName + "_" + key : column);
                item.setPrimaryKey(simple(item, new LongProp("pkid"), "fpkid", 0L));
                reference(item, "fbasedataid", baseEntity, "fbasedataid", false);
                owner.registerProperty(new MulBasedataProp(key, item, baseEntity)).setAlias(item.getAlias());
            } else {
                String col = column == null ? "f" + key : column;
                switch (kind) {
                    case "mtext": simple(owner, new MuliLangTextProp(key), col, new LocaleString()); break;
                    case "long": simple(owner, new LongProp(key), col, 0L); break;
                    case "int": simple(owner, new IntegerProp(key), col, 0); break;
                    case "decimal": simple(owner, new DecimalProp(key), col, BigDecimal.ZERO); break;
                    case "bool": simple(owner, new BooleanProp(key), col, false); break;
                    case "date": simple(owner, new DateTimeProp(key), col, null); break;
                    case "createtime": simple(owner, new CreateDateProp(key), col, null); break;
                    case "modifytime": simple(owner, new ModifyDateProp(key), col, null); break;
                    case "text": simple(owner, new TextProp(key), col, spec[0].length() > 4 ? spec[0].substring(5) : ""); break;
                    default: throw new KDException(String.format("Unknown field type %s of %s.%s.", kind, ownerName, key));
                }
            }
        }
    }

    private static void reference(DynamicObjectType owner, String key, String baseEntity, String column, boolean creator) {
        BasedataProp ref = owner.registerProperty(creator ? new kd.bos.entity.property.CreaterProp(key, baseEntity) : new BasedataProp(key, baseEntity));
        ref.setAlias(column);
        ref.setDbIgnore(true);
        ref.setRefIdProp(simple(owner, new LongProp(key + "_id"), column, 0L));
    }

    /** Columns of a type's own table: its simple properties (a reference by its id). */
    public static Map<String, DynamicProperty> columns(DynamicObjectType type) {
        Map<String, DynamicProperty> columns = new LinkedHashMap<>();
        for (IDataEntityProperty p : type.getProperties()) {
            if (p instanceof DynamicSimpleProperty && p.getAlias() != null) {
                columns.putIfAbsent(p.getAlias().toLowerCase(), (DynamicProperty) p);
            }
        }
        return columns;
    }

    public static List<DynamicCollectionProperty> collections(DynamicObjectType type) {
        List<DynamicCollectionProperty> list = new ArrayList<>();
        for (IDataEntityProperty p : type.getProperties()) {
            if (p instanceof DynamicCollectionProperty) {
                list.add((DynamicCollectionProperty) p);
            }
        }
        return list;
    }

    /** Columns of a type's multi-language texts. */
    static List<String> texts(DynamicObjectType type) {
        List<String> texts = new ArrayList<>();
        columns(type).forEach((column, p) -> {
            if (p instanceof MuliLangTextProp) {
                texts.add(column);
            }
        });
        return texts;
    }

    static String sqlType(Class<?> t) {
        if (t == Long.class) {
            return "BIGINT DEFAULT 0";
        } else if (t == Integer.class) {
            return "INT DEFAULT 0";
        } else if (t == BigDecimal.class) {
            return "DECIMAL(38,10) DEFAULT 0";
        } else if (t == Boolean.class) {
            return "BOOLEAN DEFAULT FALSE";
        } else if (t == java.util.Date.class) {
            return "TIMESTAMP";
        }
        return "VARCHAR";
    }

    private static void createTable(Statement st, DynamicObjectType type, boolean child) throws SQLException {
        String pk = type.getPrimaryKey().getAlias();
        st.execute("CREATE TABLE IF NOT EXISTS " + type.getAlias() + " (" + pk + " BIGINT NOT NULL PRIMARY KEY"
                + (child ? ", " + PARENT_COLUMN + " BIGINT DEFAULT 0" : "") + ")");
        for (Map.Entry<String, DynamicProperty> c : columns(type).entrySet()) {
            if (!c.getKey().equalsIgnoreCase(pk)) {
                st.execute("ALTER TABLE " + type.getAlias() + " ADD COLUMN IF NOT EXISTS " + c.getKey() + " " + sqlType(c.getValue().getPropertyType()));
            }
        }
        // The platform keeps multi-language text in <table>_l: one row (fpkid, fid, flocaleid, texts)
        // per language of a row, fid being the row's key; host.db.Orm writes and reads them.
        List<String> texts = texts(type);
        if (!texts.isEmpty()) {
            st.execute("CREATE TABLE IF NOT EXISTS " + type.getAlias() + "_l (fpkid BIGINT NOT NULL PRIMARY KEY, fid BIGINT, flocaleid VARCHAR)");
            for (String text : texts) {
                st.execute("ALTER TABLE " + type.getAlias() + "_l ADD COLUMN IF NOT EXISTS " + text + " VARCHAR");
            }
        }
        for (DynamicCollectionProperty p : collections(type)) {
            createTable(st, p.getDynamicCollectionItemPropertyType(), true);
        }
    }

    /** Creates the tables of every entity found under metadata/ on the class path. */
    static void createTables(Connection c) throws SQLException {
        try (Statement st = c.createStatement()) {
            for (String entity : allEntities()) {
                createTable(st, get(entity), false);
            }
        }
    }

    static List<String> allEntities() {
        TreeSet<String> names = new TreeSet<>();
        try {
            Enumeration<URL> urls = Metadata.class.getClassLoader().getResources(FOLDER);
            for (URL url : Collections.list(urls)) {
                if ("file".equals(url.getProtocol())) {
                    File[] files = new File(url.toURI()).listFiles((d, n) -> n.endsWith(".json"));
                    for (File f : files == null ? new File[0] : files) {
                        names.add(f.getName().substring(0, f.getName().length() - 5));
                    }
                } else if ("jar".equals(url.getProtocol())) {
                    for (JarEntry je : Collections.list(((JarURLConnection) url.openConnection()).getJarFile().entries())) {
                        String n = je.getName();
                        if (n.startsWith(FOLDER + "/") && n.endsWith(".json") && n.indexOf('/', FOLDER.length() + 1) < 0) {
                            names.add(n.substring(FOLDER.length() + 1, n.length() - 5));
                        }
                    }
                }
            }
        } catch (IOException | URISyntaxException e) {
            throw new KDException(e);
        }
        for (String name : new ArrayList<>(names)) {
            if (name.startsWith("epbs_")) {
                names.add("emr" + name.substring(4));
            }
        }
        return new ArrayList<>(names);
    }
}
