/*
 * Wraps a platform RowMeta with a lowercase map from field names and aliases to field indexes, so
 * getFieldIndex finds a field by either, ignoring case and surrounding spaces. The map is built
 * once, in the private constructor that form calls, and is only read after that. A static helper
 * also turns a type name into one of a fixed list of DataType values.
 */
package kd.epm.epbs.common.database;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import kd.bos.algo.DataType;
import kd.bos.algo.RowMeta;

/**
 * A row meta with field lookup by name or alias, ignoring case.
 */
public class RowMetaPlus implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * getDataTypeByName searches this list in order, and the first type whose name matches wins.
     */
    private static final DataType[] TYPES = {DataType.StringType, DataType.LongType, DataType.IntegerType,
            DataType.BigDecimalType, DataType.DoubleType, DataType.BooleanType, DataType.DateType,
            DataType.TimestampType, DataType.AnyType, DataType.NullType, DataType.UnknownType};

    private final RowMeta rowMeta;

    private final Map<String, Integer> indexes = new HashMap<>(16);

    private RowMetaPlus(RowMeta rowMeta) {
        this.rowMeta = rowMeta;
        // Aliases go in first and names second, so where an alias equals another field's name, the
        // name's index wins. Each loop runs from the last field down, so among duplicates the
        // lowest index is written last and kept; e.g. fields named "amt" at 2 and 5 give "amt" ->
        // 2.
        for (int i = rowMeta.getFieldCount() - 1; i >= 0; i--) {
            if (rowMeta.getFieldAlias(i) != null) {
                indexes.put(rowMeta.getFieldAlias(i).toLowerCase(Locale.ROOT), i);
            }
        }
        for (int i = rowMeta.getFieldCount() - 1; i >= 0; i--) {
            indexes.put(rowMeta.getFieldName(i).toLowerCase(Locale.ROOT), i);
        }
    }

    public static RowMetaPlus form(RowMeta rowMeta) {
        return new RowMetaPlus(rowMeta);
    }

    public RowMeta getRowMeta() {
        return rowMeta;
    }

    /**
     * The field's index, by name or alias ignoring case; -1 when there is none.
     */
    public int getFieldIndex(String nameOrAlias) {
        // Null gives -1 without a lookup; the key is trimmed and lowercased with the root locale
        // like the stored keys, so " Amount " finds "amount".
        Integer index = nameOrAlias == null ? null : indexes.get(nameOrAlias.trim().toLowerCase(Locale.ROOT));
        return index == null ? -1 : index;
    }

    public DataType getDataType(int index) {
        return rowMeta.getDataType(index);
    }

    /**
     * The data type of a name such as "String", "StringType" or "BIGDECIMALTYPE"; unknown names
     * give UnknownType.
     */
    public static DataType getDataTypeByName(String name) {
        if (name == null) {
            return DataType.UnknownType;
        }
        String n = name.trim();
        for (DataType type : TYPES) {
            // A name matches when it equals the type's name or the type's name plus "Type", case
            // ignored, after trimming.
            if (type.getName().equalsIgnoreCase(n) || (type.getName() + "Type").equalsIgnoreCase(n)) {
                return type;
            }
        }
        return DataType.UnknownType;
    }
}
