/*
 * Edits one role's data-permission trees and their assignment rows in memory, then writes all
 * changes in one new transaction. getTreeIds loads the role's trees into PermTreeBean objects and
 * links them to parent placeholders. It then loads each tree's assignment rows grouped by
 * groupset. getOrGenTreeId adds trees that are not yet stored, and addRow, deleteRecord and
 * getRecordPermRows work on the beans in permTreeMap. Those three look beans up by tree ID, so
 * getTreeIds or getOrGenTreeId must run first. save collects deletions, inserts and updates, runs
 * them, and then clears the tree cache and the role's data-permission cache.
 */
package kd.epm.epbs.business.permission.service.sdk;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.epbs.business.permission.bean.PermTreeBean;
import kd.epm.epbs.business.permission.data.helper.DataPermCacheHelper;
import kd.epm.epbs.common.bean.IAuthType;
import kd.epm.epbs.common.util.CollectionUtils;
import kd.epm.epbs.common.util.EpbsDBUtils;
import kd.epm.epbs.common.util.TXUtils;

public class DataPermSaveService {

    /**
     * The role whose trees are loaded and saved; it is also written into new tree records and used
     * for cache invalidation.
     */
    private Long roleId;

    /**
     * Tree ID to bean, holding both loaded and newly generated trees, and shared by every instance
     * method.
     */
    Map<Long,PermTreeBean<DynamicObject>> permTreeMap = new HashMap<>(16);

    // key: 体系ID&实体编码，value: 权限树ID
    Map<String, Long> treeIdMap=null;

    public DataPermSaveService(Long roleId){
        this.roleId=roleId;
    }

    public Map<String, Long> getTreeIds(){
        if(treeIdMap==null){
            treeIdMap = new HashMap<>(16);
            // Parent beans are built from the parent ID alone, so siblings share one placeholder
            // that is separate from any bean for that ID in permTreeMap.
            Map<Long, PermTreeBean> parentTreeMap = new HashMap<>(16);
            Map<Object, DynamicObject>  treeMap = BusinessDataServiceHelper.loadFromCache("epbs_dataperm_tree",
                    new QFilter("role_id", "=", roleId).toArray());
            for (DynamicObject dy : treeMap.values()) {
                long treeId = dy.getLong("id");
                // The key is model ID, "&", then entity number; for example model 100 with entity
                // "abc" gives "100&abc".
                treeIdMap.put(dy.getLong("model") + "&"+ dy.getString("entitynumber"),dy.getLong("id"));
                // computeIfAbsent keeps a bean already in the map instead of replacing it.
                PermTreeBean permTreeBean = permTreeMap.computeIfAbsent(treeId, k -> new PermTreeBean(dy));
                permTreeBean.setEntityNumber(dy.getString("entitynumber"));
                permTreeBean.setModelId(dy.getLong("model"));
                permTreeBean.setType(dy.getString("type"));
                PermTreeBean parent=parentTreeMap.computeIfAbsent(dy.getLong("parent"),k->new PermTreeBean(k));
                permTreeBean.setParent(parent);
                parent.addChild(permTreeBean);
            }
            // Must run after treeIdMap is filled, because it queries rows by those tree IDs.
            initHistoryRecordRowMap();
        }

        return treeIdMap;
    }

    /**
     * Returns the stored ID when the model/entity key exists. Otherwise it creates a bean with a
     * new global ID, marks it new, and attaches the permTreeMap bean for parentId, which is null
     * if that ID is absent. It also registers the bean in both maps.
     */
    public Long getOrGenTreeId(Long parentId,Long modelId,String entityNumber){
        return getTreeIds().computeIfAbsent(modelId+"&"+entityNumber,k->{
            PermTreeBean<DynamicObject> permTreeBean = new PermTreeBean<>(DB.genGlobalLongId());
            permTreeBean.setModelId(modelId);
            permTreeBean.setEntityNumber(entityNumber);
            permTreeBean.setNew();
            PermTreeBean permTreeBean1=permTreeMap.get(parentId);
            permTreeBean.setParent(permTreeBean1);
            permTreeMap.put((Long) permTreeBean.getId(),permTreeBean);
            return (Long) permTreeBean.getId();
        });
    }

    public void initHistoryRecordRowMap(){
        QFilter[] permtrees = new QFilter("permtree", "in",treeIdMap.values()).toArray();
        Map<Object, DynamicObject> map = BusinessDataServiceHelper.loadFromCache("epbs_dataperm_assign", permtrees);
        for (DynamicObject dynamicObject:map.values()) {
            // Each row is filed under its tree bean by groupset ID; the query filter limits rows
            // to trees already in permTreeMap.
            permTreeMap.get(dynamicObject.getLong("permtree_id"))
                    .insertPermRecord(dynamicObject.getLong("groupset"),dynamicObject);
        }

    }

    public List<DynamicObject> getRecordPermRows(Long treeId, Long groupsetId,IAuthType authType){
        return permTreeMap.get(treeId).getPermRecord(groupsetId,authType);
    }

    public void deleteRecord(Long treeId, Long groupsetId,IAuthType authType,Function<DynamicObject,Long> fun){
        permTreeMap.get(treeId).deleteRecord(groupsetId,authType,fun);
    }

    public DynamicObject addRow( Long treeId, Long groupsetId,int permval){
        // The row starts with dseq 0, and save renumbers dseq by list position anyway.
        DynamicObject row = genRecordPermRowDy(treeId,groupsetId,0,permval);
        permTreeMap.get(treeId).insertPermRecord(groupsetId,row);
        return row;
    }

    public void save(){
        List<Long> deleteTreeIds=new ArrayList<>(10);
        List<DynamicObject> addTreeList=new ArrayList<>(2);
        Collection<Long> delRecordIds = new HashSet<>(16);
        List<DynamicObject> addList =new ArrayList<>(16);
        List<DynamicObject> updateList=new ArrayList<>(16);
        Map<String,Collection<Long>> updateTreeIdMap =new HashMap<>(16);
        permTreeMap.forEach((treeId, permTreeBean) -> {
            // Deleted row IDs are taken from every bean, whether or not it is new or updated.
            delRecordIds.addAll(permTreeBean.getDelIds());
            Map<Long, List<DynamicObject>> permRecordMap = permTreeBean.getPermRecordMap();
            // Only new or updated trees contribute rows and tree-level changes.
            if(permTreeBean.isNew() ||  permTreeBean.isUPdate()){
                permRecordMap.forEach((groupsetId,rows)->{
                   for (int i=0;i<rows.size();i++) {
                       // dseq is rewritten to the list index, so rows at 0, 1, 2 with the middle
                       // one removed become 0 and 1.
                       rows.get(i).set("dseq",i);
                       // An ID of 0 marks a row never saved, which is inserted; any other ID is
                       // updated.
                       if(rows.get(i).getLong("id")==0) {
                           addList.add(rows.get(i));
                       }else{
                           updateList.add(rows.get(i));
                       }
                   }
                });
                // Retained trees are inserted if new or queued for a type update grouped by type,
                // and the others are deleted by ID.
                if(permTreeBean.isRetainSelf()){
                    if(permTreeBean.isNew()){
                        addTreeList.add(permTreeBean.genTreeDy(roleId));
                    }else{
                        updateTreeIdMap.computeIfAbsent(permTreeBean.getType(),k->new ArrayList<>(10))
                                .add(permTreeBean.getId());
                    }
                }else{
                    deleteTreeIds.add(permTreeBean.getId());
                }
            }
        });
        // Dropped so that a 0 ID from a never-saved row is not sent to the delete query.
        delRecordIds.remove(0L);
        // In the new transaction, record deletes run before inserts and updates, and then tree
        // deletes, tree inserts and type updates follow.
        TXUtils.requiresNew(tx->{
            if(CollectionUtils.isNotEmpty(delRecordIds)) {
                DeleteServiceHelper.delete("epbs_dataperm_assign", new QFilter("id", "in", delRecordIds).toArray());
            }
            SaveServiceHelper.save(addList.toArray(new DynamicObject[0]));
            SaveServiceHelper.save(updateList.toArray(new DynamicObject[0]));
            DeleteServiceHelper.delete("epbs_dataperm_tree", new QFilter("id", "in", deleteTreeIds).toArray());
            SaveServiceHelper.save(addTreeList.toArray(new DynamicObject[0]));

            updateTreeIdMap.forEach((type,treeIds)->{
                // Builds one UPDATE per type with a placeholder per ID; for example, three IDs
                // give "fid in (?,?,?)" with the IDs bound in order.
                EpbsDBUtils.update(Collections.singletonMap("type",type), "epbs_dataperm_tree",(sb,list)->{
                    sb.append("fid").append(" in (");
                    sb.append(treeIds.stream().map(e -> "?").collect(Collectors.joining(",")));
                    sb.append(")");
                    list.addAll(treeIds);
                });
            });

        });
        // Runs after the transaction so that later loadFromCache calls see the saved trees.
        SaveServiceHelper.clearDataEntityCache("epbs_dataperm_tree");

        DataPermCacheHelper.invalidateDataPermCache(roleId);
    }

    public static DynamicObject genRecordPermRowDy( Long treeId,Long groupsetId,int dseq,int permval) {

        DynamicObject rowDetail = BusinessDataServiceHelper.newDynamicObject("epbs_dataperm_assign");
        rowDetail.set("groupset",groupsetId);
        rowDetail.set("permtree",treeId);
        rowDetail.set("dseq", dseq);
        rowDetail.set("permval", permval);
        return rowDetail;
    }

    public static void genRecordEntryEntity(DynamicObject row, Long memId, String number, String entityNumber, int scope) {
        // Adds one entry to the row's entryentity collection, so repeated calls append more
        // members.
        DynamicObject entry = row.getDynamicObjectCollection("entryentity").addNew();
        entry.set("memberid", memId);
        entry.set("scope", scope);
        entry.set("dimnumber", number);
        entry.set("entitynumber", entityNumber);
    }
}
