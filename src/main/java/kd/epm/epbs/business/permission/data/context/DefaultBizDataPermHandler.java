/*
 * Turns the authorised members gathered for a business object into a permission result.
 * beforeCollect is called for each authorised item and groups member ids into idsMap by key.
 * afterCustomCollect then reads that map and, depending on the context's permission type and
 * operation type, returns a per-member permission map, a query filter or a filtered id collection.
 * Negative types (NO, READ_NO) treat the collected ids as ones to leave out, while other types
 * treat them as ones to keep. In both cases, ids stored under the EXCEPT key end up excluded. No
 * method here clears idsMap, so one instance keeps gathering across calls.
 */
package kd.epm.epbs.business.permission.data.context;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.business.permission.bean.BizPermResult;
import kd.epm.epbs.business.permission.bean.PermCollectionResult;
import kd.epm.epbs.business.permission.bean.PermQfilterResult;
import kd.epm.epbs.common.cache.permset.bean.DataPermMemItem;
import kd.epm.epbs.common.enums.DataPermTypeEnum;
import kd.epm.epbs.common.enums.DataPermValEnum;
import kd.epm.epbs.common.util.StringUtils;

public class DefaultBizDataPermHandler<T extends IBizPermContext> implements IBizDataPermHandler<T> {
    protected T _ctx;

    /**
     * Keys are permission values in string form, and each set holds the member ids gathered by
     * beforeCollect for that value.
     */
    Map<String, Collection<Long>> idsMap = new HashMap<>(16);
    /**
     * Field compared against ids in every filter this handler builds.
     */
    private String idQfField = "id";
    private String formId;

    public DefaultBizDataPermHandler() {
        super();
    }

    public void setIdQfField(String idQfField) {
        this.idQfField = idQfField;
    }

    public void setFormId(String formId) {
        this.formId = formId;
    }


    protected String getFormId() {
        // Falls back to the context's business number when no form id is set or when it is empty.
        return StringUtils.isNotEmpty(formId) ? formId : _ctx.getBizNum();
    }

    protected String getIdQfField() {
        return idQfField;
    }

    @Override
    public void setContext(T _ctx) {
        this._ctx = _ctx;
    }

    // 保存多种 授权类型
    @Override
    public void beforeCollect(String key, DataPermMemItem item) {
        // Each key gets a HashSet, so the same member id added twice under one key is stored only
        // once.
        idsMap.computeIfAbsent(key, (k) -> new HashSet<>(16)).add(item.getMemId());
    }

    @Override
    public Map<String, Collection<Long>> afterCollect(boolean hasAllPerm) {
        // 数据解析在 afterCustomCollect方法中
        return idsMap;
    }

    protected boolean isNegativeDirectionPerm() {
        return _ctx.getDataPermType() == DataPermTypeEnum.NO || _ctx.getDataPermType() == DataPermTypeEnum.READ_NO;
    }

    /**
     * MANAGE, READ_WRITE, WRITE and GIVE count as first level. With full permission these types
     * receive everything, and every other type receives nothing.
     */
    public boolean isFirstLevel() {
        return _ctx.getDataPermType() == DataPermTypeEnum.MANAGE
                || _ctx.getDataPermType() == DataPermTypeEnum.READ_WRITE
                || _ctx.getDataPermType() == DataPermTypeEnum.WRITE
                || _ctx.getDataPermType() == DataPermTypeEnum.GIVE;
    }

    /**
     * <pre>
     * 1. 未指定授权类型, cols 为成员Id集合(为空时取全部成员), 返回 BizPermResult
     * 2. opType 为 6, 返回 PermQfilterResult
     * 3. 其他情况, cols 为主键Id集合, 返回 PermCollectionResult
     * </pre>
     */
    @Override
    public Object afterCustomCollect(boolean hasAllPerm, Object cols) {
        // A null permission type asks for a per-member answer across every permission value.
        if (_ctx.getDataPermType() == null) {
            if (hasAllPerm) {
                return new BizPermResult(true, null);
            }
            // A null cols list is replaced by every id of the form, queried through
            // getAllMemberIds.
            Collection<Long> list = cols == null ? getAllMemberIds() : (Collection<Long>) cols;

            Map<Long, DataPermValEnum> resMap = new HashMap<>(list.size());
            Collection<Long> writes = idsMap.getOrDefault(DataPermValEnum.WRITE.getVal() + "", Collections.emptyList());
            Collection<Long> reads = idsMap.getOrDefault(DataPermValEnum.READ.getVal() + "", Collections.emptyList());
            Collection<Long> excepts = idsMap.getOrDefault(DataPermValEnum.EXCEPT.getVal() + "", Collections.emptyList());
            // Precedence is EXCEPT, then WRITE, then READ. An id in both the except set and the
            // write set is NOT_PERM, an id in both the write set and the read set is WRITE, and an
            // id in no set is NOT_PERM.
            for (Long id : list) {
                if (excepts.contains(id)) {
                    resMap.put(id, DataPermValEnum.NOT_PERM);
                } else if (writes.contains(id)) {
                    resMap.put(id, DataPermValEnum.WRITE);
                } else if (reads.contains(id)) {
                    resMap.put(id, DataPermValEnum.READ);
                } else {
                    resMap.put(id, DataPermValEnum.NOT_PERM);
                }
            }
            return new BizPermResult(resMap);
        }

        if (_ctx.getOpType() == 6) {
            return formatQfilter(hasAllPerm, cols);
        }

        // Any other type of cols fails the Collection cast with a ClassCastException.
        return formCollection(hasAllPerm, (Collection) cols);
    }

    protected PermQfilterResult formatQfilter(boolean hasAllPerm, Object srcCols) {
        if (hasAllPerm) {
            // 拥有全部权限时, 按授权类型返回全部或排除全部
            if (srcCols == null) {
                // "1 = 1" matches every row and "1 != 1" matches none.
                QFilter qFilter = new QFilter("1", isFirstLevel() ? "=" : "!=", 1);
                return new PermQfilterResult(hasAllPerm, qFilter);
            } else {
                // With ids given, first-level types keep exactly those ids and other types exclude
                // them.
                QFilter qFilter = new QFilter(getIdQfField(), isFirstLevel() ? "in" : "not in", srcCols);
                return new PermQfilterResult(hasAllPerm, qFilter);
            }
        }
        QFilter qFilter = null;
        Collection<Long> ids = (Collection<Long>) srcCols;
        // 逆向方向的权限处理 查询缺省排除所有的。
        if (isNegativeDirectionPerm()) {
            // rwIds holds every id collected for the current type, minus the except ids.
            Collection<Long> rwIds = resovleCollection(null);
            if (srcCols == null) {
                qFilter = new QFilter(getIdQfField(), "not in", rwIds);
            } else {
                // For example, ids [1, 2, 3] with rwIds {2} produce the filter id in [1, 3].
                qFilter = new QFilter(getIdQfField(), "in",
                        ids.stream().filter(e -> !rwIds.contains(e)).collect(Collectors.toList()));
            }
        } else {
            // 普通权限模式，只保留有权限的Id
            qFilter = new QFilter(getIdQfField(), "in", resovleCollection(ids));
        }
        return new PermQfilterResult(hasAllPerm, qFilter);

    }

    protected PermCollectionResult formCollection(boolean hasAllPerm, Collection<Long> srcCols) {
        if (hasAllPerm) {
            if (srcCols == null) {
                // With no ids given, first-level types get null in place of an id list, and other
                // types get an empty list.
                return new PermCollectionResult(hasAllPerm, !isFirstLevel() ? Collections.emptyList() : null);
            } else {
                return new PermCollectionResult(hasAllPerm, isFirstLevel() ? srcCols : Collections.emptyList());
            }
        }
        if (isNegativeDirectionPerm()) {
            Collection<Long> rwIds = resovleCollection(null);
            if (srcCols == null) {
                // A negative type has no list of all ids to subtract from, so the caller must
                // supply the candidate ids.
                throw new KDBizException("no support for no perm. you must input cols");
            } else {
                // Keeps the given ids that were not collected: srcCols [1, 2, 3] with rwIds {2}
                // gives [1, 3].
                return new PermCollectionResult(hasAllPerm, srcCols.stream().filter(e -> !rwIds.contains(e)).collect(Collectors.toList()));
            }
        }
        return new PermCollectionResult(hasAllPerm, resovleCollection(srcCols));
    }

    private Collection<Long> resovleCollection(Collection<Long> srcCols) {
        // Reached only when the permission type is set, because getVal is called on it here.
        // beforeCollect keys must use this same string form for the lookup to match.
        Collection<Long> perms = idsMap.getOrDefault(_ctx.getDataPermType().getVal() + "", Collections.emptyList());
        Collection<Long> excepts = idsMap.getOrDefault(DataPermValEnum.EXCEPT.getVal() + "", Collections.emptyList());
        // 取授权成员, 再排除例外成员
        Collection<Long> res = perms;
        if (srcCols != null) {
            // Intersects with the given ids. For example, srcCols [1, 2, 4] and perms {1, 2, 3}
            // give {1, 2}, and except ids {2} then reduce that to {1}. When srcCols is null and
            // there are no except ids, the set from idsMap itself is returned.
            res = srcCols.stream().filter(e -> perms.contains(e)).collect(Collectors.toSet());
        }
        if (!excepts.isEmpty()) {
            res = res.stream().filter(e -> !excepts.contains(e)).collect(Collectors.toSet());
        }
        return res;
    }

    @Override
    public Collection<Long> getAllMemberIds() {
        List<Long> list = new ArrayList<>(10);
        // Loads the id of every row of the form, without any filter.
        try (DataSet dataSet = QueryServiceHelper.queryDataSet(getFormId(), getFormId(), "id", null, null, -1)) {
            dataSet.forEachRemaining((row) -> {
                list.add(row.getLong("id"));
            });
        }
        return list;
    }
}
