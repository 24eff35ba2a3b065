// Stand-in for the platform's data object: values by property of its dynamic type. A base-data
// reference keeps its id under <name>_id and loads the referenced object from the database when read.
package kd.bos.dataentity.entity;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Date;

import host.db.Orm;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.exception.KDException;

public class DynamicObject implements Serializable {
    private static final long serialVersionUID = 1L;
    private final DynamicObjectType type;
    private Object[] values;
    private Object parent;
    private boolean fromDatabase;
    private transient java.util.Set<String> loadedProperties;

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
        this.values = new Object[type.getProperties().size()];
        for (IDataEntityProperty p : type.getProperties()) {
            if (p instanceof DynamicProperty) {
                values[p.getOrdinal()] = copyDefault(((DynamicProperty) p).getDefaultValue());
            }
        }
    }

    public DynamicObject(DynamicObjectType type, Object pk) {
        this(type);
        if (type.getPrimaryKey() != null) {
            set(type.getPrimaryKey(), pk);
        }
    }

    private static Object copyDefault(Object value) {
        return value instanceof LocaleString ? new LocaleString() : value;
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    public Object getParent() {
        return parent;
    }

    public void setParent(Object parent) {
        this.parent = parent;
    }

    public boolean isFromDatabase() {
        return fromDatabase;
    }

    public void setFromDatabase(boolean fromDatabase) {
        this.fromDatabase = fromDatabase;
    }

    /** The properties a partial load read (null: all); saving the object writes only these. */
    public java.util.Set<String> getLoadedProperties() {
        return loadedProperties;
    }

    public void setLoadedProperties(java.util.Set<String> loadedProperties) {
        this.loadedProperties = loadedProperties;
    }

    public boolean containsProperty(String name) {
        return type.getProperties().containsKey(name);
    }

    public Object getPkValue() {
        IDataEntityProperty pk = type.getPrimaryKey();
        return pk == null ? null : get(pk);
    }

    private IDataEntityProperty property(String name) {
        IDataEntityProperty p = type.getProperty(name);
        if (p == null) {
            throw new KDException(String.format("Property %s does not exist in entity %s.", name, type.getName()));
        }
        return p;
    }

    private Object raw(IDataEntityProperty p) {
        int i = p.getOrdinal();
        return i < values.length ? values[i] : null;
    }

    private void store(IDataEntityProperty p, Object value) {
        int i = p.getOrdinal();
        if (i >= values.length) {
            values = Arrays.copyOf(values, type.getProperties().size());
        }
        values[i] = value;
    }

    public Object get(String name) {
        IDataEntityProperty p = type.getProperty(name);
        if (p == null && name != null && name.contains(".")) {
            int dot = name.indexOf('.');
            Object head = get(name.substring(0, dot));
            return head instanceof DynamicObject ? ((DynamicObject) head).get(name.substring(dot + 1)) : null;
        }
        return get(p == null ? property(name) : p);
    }

    public Object get(int ordinal) {
        return get(type.getProperties().get(ordinal));
    }

    public Object get(IDataEntityProperty p) {
        Object value = raw(p);
        if (p instanceof DynamicCollectionProperty && value == null) {
            value = new DynamicObjectCollection(((DynamicCollectionProperty) p).getDynamicCollectionItemPropertyType(), this);
            store(p, value);
        } else if (p instanceof BasedataProp && value == null) {
            BasedataProp ref = (BasedataProp) p;
            Object id = ref.getRefIdProp() == null ? null : raw(ref.getRefIdProp());
            if (id != null && !(id instanceof Number && ((Number) id).longValue() == 0L) && !"".equals(id)) {
                value = Orm.loadReference(ref.getBaseEntityId(), id);
                store(p, value);
            }
        }
        return value;
    }

    public void set(String name, Object value) {
        if (type.getProperty(name) == null && name != null && name.contains(".")) {
            // a property of the referenced object, as get reads it ("member.isinnerorg")
            int dot = name.indexOf('.');
            Object head = get(name.substring(0, dot));
            if (head instanceof DynamicObject) {
                ((DynamicObject) head).set(name.substring(dot + 1), value);
                return;
            }
        }
        set(property(name), value);
    }

    public void set(int ordinal, Object value) {
        set(type.getProperties().get(ordinal), value);
    }

    public void set(IDataEntityProperty p, Object value) {
        if (p instanceof BasedataProp) {
            BasedataProp ref = (BasedataProp) p;
            if (value instanceof DynamicObject || value == null) {
                store(p, value);
                if (ref.getRefIdProp() != null) {
                    store(ref.getRefIdProp(), value == null ? 0L : ((DynamicObject) value).getPkValue());
                }
            } else {
                store(p, null);
                if (ref.getRefIdProp() != null) {
                    store(ref.getRefIdProp(), value);
                }
            }
            return;
        }
        if (p instanceof DynamicCollectionProperty && value instanceof DynamicObjectCollection) {
            DynamicObjectCollection rows = (DynamicObjectCollection) get(p);
            if (rows != value) {
                rows.clear();
                rows.addAll((DynamicObjectCollection) value);
            }
            return;
        }
        if (p instanceof DynamicComplexProperty || p instanceof DynamicCollectionProperty) {
            store(p, value);
            return;
        }
        Class<?> t = p.getPropertyType();
        if (t == ILocaleString.class && value != null && !(value instanceof ILocaleString)) {
            value = new LocaleString(value.toString());
        }
        store(p, value);
        for (IDataEntityProperty other : type.getProperties()) {
            if (other instanceof BasedataProp && ((BasedataProp) other).getRefIdProp() == p) {
                Object loaded = raw(other);
                if (loaded instanceof DynamicObject && !String.valueOf(((DynamicObject) loaded).getPkValue()).equals(String.valueOf(value))) {
                    store(other, null);
                }
            }
        }
    }

    public String getString(String name) {
        Object v = get(name);
        if (v == null) {
            return null;
        }
        return v instanceof ILocaleString ? ((ILocaleString) v).getLocaleValue() : v.toString();
    }

    public ILocaleString getLocaleString(String name) {
        Object v = get(name);
        if (v == null || v instanceof ILocaleString) {
            return (ILocaleString) v;
        }
        return new LocaleString(v.toString());
    }

    public long getLong(String name) {
        return toLong(get(name));
    }

    public int getInt(String name) {
        return (int) toLong(get(name));
    }

    public boolean getBoolean(String name) {
        Object v = get(name);
        if (v instanceof Boolean) {
            return (Boolean) v;
        }
        if (v instanceof Number) {
            return ((Number) v).intValue() != 0;
        }
        return v != null && ("1".equals(v.toString().trim()) || "true".equalsIgnoreCase(v.toString().trim()));
    }

    public BigDecimal getBigDecimal(String name) {
        Object v = get(name);
        if (v == null || v instanceof BigDecimal) {
            return (BigDecimal) v;
        }
        if (v instanceof Number) {
            return new BigDecimal(v.toString());
        }
        String s = v.toString().trim();
        return s.isEmpty() ? null : new BigDecimal(s);
    }

    public Date getDate(String name) {
        return (Date) get(name);
    }

    public DynamicObject getDynamicObject(String name) {
        return (DynamicObject) get(name);
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        return (DynamicObjectCollection) get(name);
    }

    public static long toLong(Object v) {
        if (v == null) {
            return 0L;
        }
        if (v instanceof Number) {
            return ((Number) v).longValue();
        }
        if (v instanceof Boolean) {
            return (Boolean) v ? 1L : 0L;
        }
        if (v instanceof DynamicObject) {
            return toLong(((DynamicObject) v).getPkValue());
        }
        String s = v.toString().trim();
        if (s.isEmpty()) {
            return 0L;
        }
        try {
            return Long.parseLong(s);
        } catch (NumberFormatException e) {
            return new BigDecimal(s).longValue();
        }
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(String.valueOf(type.getName())).append('{');
        for (IDataEntityProperty p : type.getProperties()) {
            Object v = raw(p);
            if (v != null && !(p instanceof DynamicComplexProperty)) {
                sb.append(p.getName()).append('=').append(v).append(", ");
            }
        }
        return sb.append('}').toString();
    }
}
