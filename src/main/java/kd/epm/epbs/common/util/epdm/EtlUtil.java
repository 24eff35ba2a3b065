package kd.epm.epbs.common.util.epdm;

import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.apache.commons.codec.digest.DigestUtils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

/**
 * Keys of the data engine: hashes, primary-key fields and system primary keys.
 */
public class EtlUtil {

    /**
     * Each text's MD5 digest as 32 hex digits (null counts as empty text).
     */
    public static String[] hash(String[] texts) {
        String[] hashes = new String[texts.length];
        for (int i = 0; i < texts.length; i++) {
            hashes[i] = DigestUtils.md5Hex(texts[i] == null ? "" : texts[i]);
        }
        return hashes;
    }

    /**
     * The lower-case names of the data model's primary fields (field rows with "field" and
     * "isprimary").
     */
    public static Set<String> getPkFields(DynamicObjectCollection fields) {
        Set<String> pks = new TreeSet<>();
        for (DynamicObject field : fields) {
            if (field.getBoolean("isprimary")) {
                pks.add(field.getString("field").toLowerCase(Locale.ROOT));
            }
        }
        return pks;
    }

    /**
     * The system primary key of a row: the hash of its unique fields' values, taken in field-name
     * order.
     */
    public static String getSysPrimaryKey(Set<String> uniqueFields, Map<String, Object> row) {
        StringBuilder key = new StringBuilder();
        for (String field : new TreeSet<>(uniqueFields)) {
            Object value = row.get(field);
            key.append(field).append('=').append(value == null ? "" : value.toString()).append('\u0001');
        }
        return hash(new String[]{key.toString()})[0];
    }
}
