/*
 * Wraps the stored epbs_dataperm_tree object of a permission tree node in a TreeBean keyed by Long
 * id, buffering permission records per groupset id together with the ids of deleted records. The
 * flag tracks state as bits: 1 means new and 2 means updated. getPermRecord adds an entry row to
 * the stored object the first time it sees a groupset. getPermRecordMap prunes empty lists and
 * sets the type field. genTreeDy stamps creator, time and role, then returns the object.
 */
package kd.epm.epbs.business.permission.bean;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.epbs.common.bean.IAuthType;
import kd.epm.epbs.common.bean.TreeBean;
import kd.epm.epbs.common.util.CollectionUtils;
import kd.epm.epbs.common.util.MapUtils;

public class PermTreeBean<T> extends TreeBean<Long, PermTreeBean> {


    private DynamicObject permTreeDy;
    private int flag; // 0:参照  1:新增 2:修改  3：新增和修改。

    /**
     * 权限记录数据集合
     */
    private Map<Long, List<T>> permRecordMap = new HashMap<>(16);
    /**
     * 删除的权限记录ID
     */
    private Collection<Long> delIds = new HashSet<>();


    public PermTreeBean(Long id) {
        super(id);
        // A fresh node builds a new object and stores only its id on it; entity number, model and
        // type come from the setters.
        this.permTreeDy = BusinessDataServiceHelper.newDynamicObject("epbs_dataperm_tree");
        this.permTreeDy.set("id", id);
    }

    /**
     * @param tree 从数据库加载的对象
     */
    public PermTreeBean(DynamicObject tree) {
        super(tree.getLong("id"));
        this.permTreeDy = tree;
    }

    public String getEntityNumber() {
        return permTreeDy.getString("entitynumber");
    }

    public void setEntityNumber(String entityNumber) {
        this.permTreeDy.set("entitynumber", entityNumber);
    }


    public Long getModelId() {
        return permTreeDy.getLong("model");
    }

    public void setModelId(Long modelId) {
        this.permTreeDy.set("model", modelId);
    }

    public String getType() {
        return permTreeDy.getString("type");
    }

    public void setType(String type) {
        this.permTreeDy.set("type", type);
    }


    public void insertPermRecord(Long groupset, T record) {
        // Unlike getPermRecord, this adds no entry row to the stored object for a groupset seen
        // for the first time; it also marks the node updated.
        List<T> tblList = permRecordMap.computeIfAbsent(groupset, (k) -> new ArrayList<>());
        tblList.add(record);
        setUpdate();
    }

    public List<T> getPermRecord(Long groupset, IAuthType authType) {
        // The entry row with groupset and auth type is added only when the groupset has no list
        // yet, so repeated calls reuse the list without adding rows; a groupset first filled by
        // insertPermRecord never gets a row here.
        return this.permRecordMap.computeIfAbsent(groupset, (k) -> {
            DynamicObjectCollection entryentity = this.permTreeDy.getDynamicObjectCollection("entryentity");
            DynamicObject dy = entryentity.addNew();
            dy.set("groupset", groupset);
            dy.set("authtype", authType.getType());
            return new ArrayList<>();
        });
    }


    public boolean isNew() {
        // Bit test on flag: values 1 and 3 count as new.
        return (flag & 1) == 1;
    }

    public void setNew() {
        if (!isNew()) {
            // Raises flag from 0 to 1, or from 2 to 3, setting the new bit without touching the
            // update bit.
            flag++;
        }
    }

    protected void setUpdate() {
        // Only a flag of 0 becomes 2, so order matters: setNew then setUpdate leaves flag 1 with
        // isUPdate false, while setUpdate then setNew gives flag 3.
        if (this.flag == 0) {
            this.flag += 2;
        }
    }

    public boolean isUPdate() {
        return (flag & 2) == 2;
    }

    /**
     * 删除组权限下的记录
     *
     * @param groupsetId 组权限ID
     * @param authType   权限类型
     * @param fun        取记录的删除键
     */
    public void deleteRecord(Long groupsetId, IAuthType authType, Function<T, Long> fun) {
        List<T> recordPermRows = getPermRecord(groupsetId, authType);
        // Each record whose key function yields a non-null id is removed and its id queued in
        // delIds; records with a null id stay in the list. If the groupset is unseen,
        // getPermRecord first adds an entry row.
        recordPermRows.removeIf(e -> {
            Long rowid = fun.apply(e);
            if (rowid != null) {
                delIds.add(rowid);
                setUpdate();
                return true;
            }
            return false;
        });

    }


    public Map<Long, List<T>> getPermRecordMap() {
        // Empty groupset lists are pruned through MapUtils before the type is chosen, so the type
        // is "1" only while some record remains, otherwise "2"; the live map is returned, not a
        // copy.
        MapUtils.removeWithValue(this.permRecordMap, (k, v) -> CollectionUtils.isEmpty(v));
        this.setType(permRecordMap.isEmpty() ? "2" : "1");

        return permRecordMap;
    }

    public void checkSelf() {
        // Only recurses into the children; nothing is checked at this level.
        if (this.getChilds() != null) {
            for (PermTreeBean child : this.getChilds()) {
                child.checkSelf();
            }
        }
    }

    public Collection<Long> getDelIds() {
        return delIds;
    }

    public Long getParentId() {
        // A root node reports parent id 0.
        if (this.getParent() == null) {
            return 0L;
        }
        return (Long) ((PermTreeBean<?>) this.getParent()).getId();
    }

    public DynamicObject genTreeDy(Long roleId) {
        // Overwrites creator and creation time on every call, using the current request user.
        this.permTreeDy.set("creator_id", RequestContext.get().getCurrUserId());
        this.permTreeDy.set("createtime", new Date());
        this.permTreeDy.set("role", roleId);
        return permTreeDy;
    }


    /**
     * 当前节点权限动作：如果，当前节点存在回显知道，或其子子节点存在需要回显的节点，则返回true，表示需要回显
     */
    public boolean isRetainSelf() {
        // 当前节点存在回显值
        if (!getPermRecordMap().isEmpty()) {
            return true;
        }
        // 当前节点的子节点存在需要回显的。
        if (this.getChilds() == null) {
            return false;
        }
        // Stops at the first child subtree that has records; because getPermRecordMap prunes and
        // sets type as a side effect, children after that one are not visited and keep their type.
        for (PermTreeBean child : this.getChilds()) {
            if (child.isRetainSelf()) {
                return true;
            }
        }
        return false;
    }
}
