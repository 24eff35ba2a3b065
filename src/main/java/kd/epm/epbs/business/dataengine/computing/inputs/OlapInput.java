/*
 * Builds data engine rows from a multidimensional cube query made through a dispatched business
 * service. The constructor checks the link configuration and, when a dimension service is
 * configured, fetches each dimension's member list, appends extra members decoded from the "dim"
 * entries, and expands them all into member combinations. createIterator runs the cube query and,
 * when combinations exist, returns one row per combination, taking values from the cube row whose
 * key matches. Both getRow overloads build keys in the same format so that cube rows can find
 * their combination.
 */
package kd.epm.epbs.business.dataengine.computing.inputs;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.algo.CustomizedInput;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.util.Pair;
import kd.epm.epbs.business.dataengine.computing.funcs.FunctionUtils;
import kd.epm.epbs.business.olap.bean.MDResultSet;
import kd.epm.epbs.common.util.GZIPUtils;
import kd.epm.epbs.common.util.JSONUtils;

public class OlapInput implements CustomizedInput {
    private final String params;
    private final RowMeta rowMeta;
    private final Map<String, Object> cfg;
    /**
     * collections is only set after dims, so a non-null collections means dims is non-null;
     * getRow(String[]) relies on this because getDimIndex reads dims without a null check.
     */
    private String[] dims = null;
    private List<Collection<String>> collections = null;

    /**
     * Throws KDBizException when linkCfg is null or empty, or when cloud, appid, service or method
     * is missing; these four keys name the service that createIterator calls.
     */
    public OlapInput(Map<String, Object> linkCfg, Map<String, Object> params, RowMeta rowMeta) {
        if (null == linkCfg || linkCfg.isEmpty()) {
            throw new KDBizException(ResManager.loadKDString("CubeInput输入类型的多维库配置信息不能为空。", "OlapInput_1", "epm-epml-business"));
        }

        if (Objects.isNull(linkCfg.get("cloud"))) {
            throw new KDBizException(String.format(ResManager.loadKDString("CubeInput输入类型的多维库%s配置不能为空。", "OlapInput_2", "epm-epml-business"), "cloud"));
        }
        if (Objects.isNull(linkCfg.get("appid"))) {
            throw new KDBizException(String.format(ResManager.loadKDString("CubeInput输入类型的多维库%s配置不能为空。", "OlapInput_2", "epm-epml-business"), "appid"));
        }
        if (Objects.isNull(linkCfg.get("service"))) {
            throw new KDBizException(String.format(ResManager.loadKDString("CubeInput输入类型的多维库%s配置不能为空。", "OlapInput_2", "epm-epml-business"), "service"));
        }
        if (Objects.isNull(linkCfg.get("method"))) {
            throw new KDBizException(String.format(ResManager.loadKDString("CubeInput输入类型的多维库%s配置不能为空。", "OlapInput_2", "epm-epml-business"), "method"));
        }
        // The configuration is copied into a new map, and params is serialized once here to the
        // JSON string passed on every cube call.
        this.cfg = new HashMap<>(16);
        this.cfg.putAll(linkCfg);
        this.params = JSONUtils.toString(params);
        this.rowMeta = rowMeta;
        Map<String, Object> dimapi = (Map<String, Object>) linkCfg.get("dimapi");
        if (null != dimapi && !dimapi.isEmpty()) {
            Object dimApiParams = dimapi.get("params") == null ? "" : dimapi.get("params");
            // The dimension service gets one argument, its params entry or an empty string, and
            // returns dimension names mapped to member lists; dims takes the keys in the map's
            // iteration order, matching listOfSets by position.
            Map<String, List<String>> structs = (Map<String, List<String>>) DispatchServiceHelper.invokeBizService((String) dimapi.get("cloud"), (String) dimapi.get("appid"), (String) dimapi.get("service"), (String) dimapi.get("method"), new Object[]{dimApiParams});
            if (null != structs && !structs.isEmpty()) {
                List<Collection<String>> listOfSets = new ArrayList<>(structs.size());
                dims = new String[structs.size()];
                int i = 0;
                for (Map.Entry<String, List<String>> entry : structs.entrySet()) {
                    listOfSets.add(entry.getValue());
                    dims[i++] = entry.getKey();
                }
                // Optional extra dimensions come from the dim map, whose values are
                // GZIP-compressed, Base64-encoded JSON string arrays; an entry counts only if it
                // decodes to a non-empty array, and i counts accepted entries, so unused trailing
                // slots of array are left out by the copy below.
                if (linkCfg.containsKey("dim")) {
                    Object obj = linkCfg.get("dim");
                    if (obj instanceof Map) {
                        Map<String, String> dim = (Map<String, String>) obj;
                        if (!dim.isEmpty()) {
                            String[] array = new String[dim.size()];
                            i = 0;
                            for (Map.Entry<String, String> entry : dim.entrySet()) {
                                String json = GZIPUtils.unZipAndBase64(entry.getValue());
                                if (null != json && json.startsWith("[") && json.endsWith("]")) {
                                    List<String> objects = JSONUtils.parseArray(json, String.class);
                                    if (null != objects && !objects.isEmpty()) {
                                        listOfSets.add(objects);
                                        array[i++] = entry.getKey();
                                    }
                                }
                            }
                            if (i > 0) {
                                // Accepted names go after the service's names in the order their
                                // lists were added, so dims and listOfSets keep matching
                                // positions, which getRow(String[]) needs when it reads
                                // collection[idx].
                                String[] newDims = new String[dims.length + i];
                                System.arraycopy(dims, 0, newDims, 0, dims.length);
                                System.arraycopy(array, 0, newDims, dims.length, i);
                                dims = newDims;
                            }
                        }
                    }
                }
                // Example: dims Entity and Account with members [A, B] and [X] give the
                // combinations [A, X] and [B, X].
                collections = FunctionUtils.calculateCartesianCollection(listOfSets);
            }
        }
    }

    @Override
    public Iterator<Object[]> createIterator() {
        // A null or empty cube result gives an empty iterator even when combinations exist, so no
        // pre-filled rows appear then.
        MDResultSet resultSet = (MDResultSet) DispatchServiceHelper.invokeBizService((String) cfg.get("cloud"), (String) cfg.get("appid"), (String) cfg.get("service"), (String) cfg.get("method"), new Object[]{params});
        if (null != resultSet && !resultSet.isEmpty()) {
            List<Object[]> rows = new ArrayList<>(16);
            if (null != collections && !collections.isEmpty()) {
                // pre-fill every dimension combination, then overwrite with the rows returned by the cube
                Map<String, Object[]> maps = new HashMap<>(16);
                for (Collection<String> keys : collections) {
                    Pair<String, Object[]> row = getRow(keys.toArray(new String[0]));
                    maps.put(row.getKey(), row.getValue());
                }
                // Only cube rows whose key matches a combination replace it; others are dropped,
                // and a later duplicate replaces an earlier one. Example: fields Entity, Account
                // and Amount give pre-filled keys A_X_NULL_0 and B_X_NULL_0; a cube row A, X, 5
                // has key A_X_NULL_0 because Amount is not a dimension, so the output holds A, X,
                // 5 and B, X, null.
                while (resultSet.next()) {
                    Pair<String, Object[]> row = getRow(resultSet);
                    if (maps.containsKey(row.getKey())) {
                        maps.put(row.getKey(), row.getValue());
                    }
                }
                // Rows come out in HashMap order, not in combination or cube order.
                maps.forEach((k, v) -> rows.add(v));
            } else {
                while (resultSet.next()) {
                    rows.add(getRow(resultSet).getValue());
                }
            }
            return rows.listIterator();
        }
        return new ArrayList<Object[]>().listIterator();
    }

    @Override
    public void close() {
    }

    @Override
    public RowMeta getRowMeta() {
        return this.rowMeta;
    }

    /**
     * Key is each dimension field's value followed by "_", then "0". A field that is not a
     * dimension, or is absent from the result, adds "NULL", and a null value adds "null". For
     * example, dimension values East, 2024 and an absent field give "East_2024_NULL_0".
     */
    private Pair<String, Object[]> getRow(MDResultSet rs) {
        int count = rowMeta.getFieldCount();
        Object[] rows = new Object[count];
        StringBuilder key = new StringBuilder();
        for (int i = 0; i < count; i++) {
            Object value = null;
            Field field = rowMeta.getField(i);
            // Only dimension values enter the key, so measure values never stop a cube row from
            // matching its combination; the name column is read before the alias column.
            boolean isDim = null != dims && (getDimIndex(field.getName()) >= 0 || getDimIndex(field.getAlias()) >= 0);
            if (rs.getMetaData().getColIndex(field.getName()) >= 0) {
                value = rs.getOriginalValue(field.getName());
                rows[i] = value;
                key.append(isDim ? value : "NULL").append("_");
            } else if (rs.getMetaData().getColIndex(field.getAlias()) >= 0) {
                value = rs.getOriginalValue(field.getAlias());
                rows[i] = value;
                key.append(isDim ? value : "NULL").append("_");
            } else {
                key.append("NULL").append("_");
            }
        }
        key.append("0");
        return new Pair<>(key.toString(), rows);
    }

    /**
     * Builds the pre-filled row for one combination: a field whose name, or failing that its
     * alias, matches a dimension gets that dimension's member, and every other field stays null.
     */
    private Pair<String, Object[]> getRow(String[] collection) {
        int count = rowMeta.getFieldCount();
        Object[] rows = new Object[count];
        StringBuilder key = new StringBuilder();
        for (int i = 0; i < count; i++) {
            Field field = rowMeta.getField(i);
            int idx = getDimIndex(field.getName());
            if (idx >= 0) {
                rows[i] = collection[idx];
                key.append(collection[idx]).append("_");
            } else {
                idx = getDimIndex(field.getAlias());
                if (idx >= 0) {
                    rows[i] = collection[idx];
                    key.append(collection[idx]).append("_");
                } else {
                    key.append("NULL").append("_");
                }
            }
        }
        key.append("0");
        return new Pair<>(key.toString(), rows);
    }

    /**
     * Returns the first position whose name equals the argument ignoring case, or -1; a null name
     * gives -1 because equalsIgnoreCase(null) is false.
     */
    private int getDimIndex(String name) {
        for (int i = 0; i < dims.length; i++) {
            if (dims[i].equalsIgnoreCase(name)) {
                return i;
            }
        }
        return -1;
    }
}
