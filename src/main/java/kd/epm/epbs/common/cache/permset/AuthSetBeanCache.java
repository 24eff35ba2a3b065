package kd.epm.epbs.common.cache.permset;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.epm.epbs.common.cache.permset.bean.MatchPermSetItem;
import kd.epm.epbs.common.cache.permset.bean.PermDimItem;
import kd.epm.epbs.common.cache.permset.bean.SinglePermDimItem;
import kd.epm.epbs.common.enums.AuthTypeEnum;
import kd.epm.epbs.common.enums.AuthTypeTabEnum;

/**
 * The auth sets of a model (epbs_auth_set): which permission groups control which dimensions,
 * business objects and referenced models. Only groups marked as having permission control take
 * part.
 */
public class AuthSetBeanCache implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Use-right groups on one dimension alone, by dimension number.
     */
    public final Map<String, SinglePermDimItem> singleDimMap = new HashMap<>(16);

    /**
     * Use-right groups on dimension combinations and on business objects.
     */
    private final List<PermDimItem> dimItems = new ArrayList<>(16);

    /**
     * Business-data groups: their first detail is the business object.
     */
    private final List<PermDimItem> bizItems = new ArrayList<>(16);

    private final Map<String, PermDimItem> adminDimItems = new HashMap<>(16);

    private final Map<String, PermDimItem> adminBizItems = new HashMap<>(16);

    private final Set<Long> refModelIds = new HashSet<>(16);

    /**
     * @param sets epbs_auth_set rows with authtype, authbiz and their entries (group, seq,
     *             hasperm, dimnumber), entries in seq order
     */
    public AuthSetBeanCache(Collection<DynamicObject> sets) {
        for (DynamicObject set : sets) {
            AuthTypeEnum authType = AuthTypeEnum.indexof((byte) set.getInt("authtype"));
            long authbiz = set.getLong("authbiz_id");
            Map<Long, List<String>> groups = new LinkedHashMap<>(8);
            for (DynamicObject entry : set.getDynamicObjectCollection("entryentity")) {
                if (entry.getBoolean("hasperm")) {
                    groups.computeIfAbsent(entry.getLong("group"), k -> new ArrayList<>(2)).add(entry.getString("dimnumber"));
                }
            }
            groups.forEach((group, dims) -> add(authType, authbiz, group, dims.toArray(new String[0])));
        }
    }

    private void add(AuthTypeEnum authType, long authbiz, long group, String[] dims) {
        if (authType == AuthTypeEnum.REF_MODEL) {
            refModelIds.add(group);
        } else if (authType == AuthTypeEnum.ADMIN) {
            PermDimItem item = new PermDimItem(group, dims);
            if (authbiz == AuthTypeTabEnum.ADMIN_DIM.getBizId()) {
                adminDimItems.putIfAbsent(dims[0], item);
            } else {
                adminBizItems.putIfAbsent(dims[0], item);
            }
        } else if (authType == AuthTypeEnum.DIM) {
            if (dims.length == 1) {
                singleDimMap.putIfAbsent(dims[0], new SinglePermDimItem(group, dims[0]));
            } else {
                dimItems.add(new PermDimItem(group, dims));
            }
        } else if (authType == AuthTypeEnum.BIZ) {
            bizItems.add(new PermDimItem(group, dims));
        }
    }

    /**
     * The use-right group on the dimension alone, as a one-element list; empty when the dimension
     * is not controlled alone.
     */
    public List<MatchPermSetItem> hitDim(String dimNum) {
        SinglePermDimItem item = singleDimMap.get(dimNum);
        List<MatchPermSetItem> list = new ArrayList<>(1);
        if (item != null) {
            list.add(new MatchPermSetItem(0, item, false));
        }
        return list;
    }

    public SinglePermDimItem hitSingleDim(String dimNum) {
        return singleDimMap.get(dimNum);
    }

    /**
     * The business-data groups of the business object, matched at its position (the first).
     */
    public Collection<MatchPermSetItem> hitBiz(String bizNum) {
        List<MatchPermSetItem> list = new ArrayList<>(4);
        for (PermDimItem item : bizItems) {
            if (item.getDimNums()[0].equals(bizNum)) {
                list.add(new MatchPermSetItem(0, item, true));
            }
        }
        return list;
    }

    /**
     * The manage-right group of a dimension (isDim) or of a business object; null when it has
     * none.
     */
    public MatchPermSetItem hitAdmin(String bizNum, boolean isDim) {
        PermDimItem item = isDim ? adminDimItems.get(bizNum) : adminBizItems.get(bizNum);
        return item == null ? null : new MatchPermSetItem(0, item, !isDim);
    }

    /**
     * The groups made only of the business object (when given) and of the dimensions, with the
     * business object's groups among them only when it is given: one match per position of each
     * group.
     */
    public List<MatchPermSetItem> hit(String bizNum, Collection<String> dimNums) {
        Set<String> wanted = new HashSet<>(dimNums);
        if (bizNum != null) {
            wanted.add(bizNum);
        }
        List<MatchPermSetItem> list = new ArrayList<>(8);
        List<PermDimItem> candidates = new ArrayList<>(singleDimMap.values());
        candidates.addAll(dimItems);
        if (bizNum != null) {
            candidates.addAll(bizItems);
        }
        for (PermDimItem item : candidates) {
            String[] dims = item.getDimNums();
            if (!wanted.containsAll(Arrays.asList(dims))) {
                continue;
            }
            for (int i = 0; i < dims.length; i++) {
                list.add(new MatchPermSetItem(i, item, dims[i].equals(bizNum)));
            }
        }
        return list;
    }

    /**
     * The dimensions that use-right groups control.
     */
    public Collection<String> getUsefulPermDim() {
        Set<String> dims = new LinkedHashSet<>(singleDimMap.keySet());
        dimItems.forEach(item -> dims.addAll(Arrays.asList(item.getDimNums())));
        return dims;
    }

    /**
     * Whether grants on the referenced model are controlled.
     */
    public boolean checkRefModel(Long refModelId) {
        return refModelIds.contains(refModelId);
    }
}
