/*
 * Builds the left navigation tree of the base data management page from catalog records and,
 * optionally, base data objects. It draws the tree in a TreeView control and keeps copies in the
 * plugin's page cache. The control-name and cache-key setters must be called before initTree,
 * which uses them as lookup keys and also stores the plugin that setTreeCache writes through.
 * Records are flattened into maps, grouped by parent id and rebuilt recursively into TreeNode
 * objects. The static helpers read the tree back from the fixed "treelist" cache entry, expand
 * nodes, create the root catalog and collect child catalog ids.
 */
package kd.epm.epbs.business.bd.manage;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.TreeView;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.epbs.common.util.ObjectSerialUtil;
import kd.epm.epbs.common.util.QFBuilder;

/**
 * @desc 管理树获取工具
 */
public class ManageTreeHelper {
    /**
     * Key of the TreeView control that initTree clears and refills.
     */
    private String treeViewctrlName;
    private AbstractFormPlugin plugIn;
    private String cache_headnodeid;//目录根节点id
    private String cache_focusnodeid;//选中节点id
    /**
     * Page cache key for the serialized flat node list; when null, that list is not cached. The
     * root JSON is stored under this key plus "1".
     */
    private String cache_treeList;


    public void setCache_focusnodeid(String focusnodeid) {
        this.cache_focusnodeid = focusnodeid;
    }

    public void setCache_headnodeid(String headnodeid) {
        this.cache_headnodeid = headnodeid;
    }

    public void setCache_treeList(String cache_treeList) {
        this.cache_treeList = cache_treeList;
    }

    public void setTreeViewctrlName(String treeViewctrlName) {
        this.treeViewctrlName = treeViewctrlName;
    }

    /**
     * newId picks the node to focus after rebuilding. containObject decides whether base data
     * objects are added under their catalogs or only catalogs are shown.
     */
    public void initTree(String newId, AbstractFormPlugin plugIn, boolean containObject ) {
        String rootId = null;
        TreeNode root = new TreeNode();
        QFBuilder qb = new QFBuilder();
        this.plugIn=plugIn;
        QFBuilder strategyFilter = ManageHelper.getStrategyFilter();
        // 获取树节点
        DynamicObjectCollection catalogs = QueryServiceHelper.query("epbs_basedatacatalog",
                                                                    "id,number,name,parent,createtime", qb.toArrays(),
                                                                    "number");
        // Objects are limited by the strategy filter, and their modify time is read as createtime
        // so both kinds of row fill the same map keys.
        DynamicObjectCollection dataset = QueryServiceHelper.query("epbs_basedataobject",
                                                                   "id,number,name,catalog,type,modifytime as createtime",
                                                                   strategyFilter.toArrays(), "number");
        List<Map<String, String>> treeList = Lists.newArrayListWithExpectedSize(16);
        // With no catalogs the method returns before touching the cache or the control, so a later
        // getCacheLefTreeRoot finds no "treelist" entry unless an earlier call stored one.
        if (catalogs.isEmpty()) {
            return;
        }
        Iterator iterator = catalogs.iterator();
        while (iterator.hasNext()) {
            DynamicObject data = (DynamicObject) iterator.next();
            Map memberMap = createMemberMap(data, "catalog");
            treeList.add(memberMap);
            // The root is the catalog whose parent is "0", as created by addCatalogRoot; if
            // several match, the last one read wins.
            if (data != null && "0".equals(data.getString("parent"))) {
                rootId = data.getString("id");
            }
        }
        if (!dataset.isEmpty() && containObject) {
            iterator = dataset.iterator();
            while (iterator.hasNext()) {
                DynamicObject data = (DynamicObject) iterator.next();
                Map memberMap = createMemberMap(data, "dataset");
                treeList.add(memberMap);
            }
        }

        // Sorting by name before grouping sets the order of siblings in the finished tree, because
        // each parent's child group keeps list order.
        treeList.sort(Comparator.comparing((Map<String, String> t) -> t.get("name")));
        //缓存全部树数据
        if (cache_treeList!=null) {
            plugIn.getPageCache().put(cache_treeList, ObjectSerialUtil.toByteSerialized(treeList));
        }
        // 组装树结构
        root.setId(rootId);
        root.setParentid("");
        root.setText(ResManager.loadKDString("基础资料", "ManageTreeHelper_1", "epm-epbs-business", new Object[0]));
        Map<String, String> dataMap = Maps.newHashMapWithExpectedSize(16);
        dataMap.put("type", "root");
        dataMap.put("dataset_number", "root");
        root.setData(dataMap);
        // Nodes whose parent ids never lead back to rootId are grouped but never attached, so they
        // do not appear in the tree.
        setEntryNode(root, treeList, rootId);

        spreadAllNode(root);// 展开所有节点
        // The tree is serialized after expanding, so the cached copy comes back with every node
        // opened.
        setTreeCache(root);

        plugIn.getPageCache().put(cache_headnodeid, rootId);

        TreeView tree = plugIn.getControl(treeViewctrlName);
        tree.deleteAllNodes();
        tree.addNode(root);
        // 重新定位选中节点
        if (newId != null) {
            // When newId is found in the built tree, it is focused, a node click is raised for it
            // and its id is cached. When it is not found, nothing is focused and the focus cache
            // keeps its earlier value.
            TreeNode newNode = root.getTreeNode(newId, 20);
            if (newNode != null) {
                tree.focusNode(newNode);
                tree.treeNodeClick(newNode.getParentid(), newNode.getId());
                plugIn.getPageCache().put(cache_focusnodeid, newNode.getId());
            }
        } else {
            tree.focusNode(root);
            plugIn.getPageCache().put(cache_focusnodeid, root.getId());
        }
        // 缓存根节点的JSON
        plugIn.getPageCache().put(cache_treeList + "1", SerializationUtils.toJsonString(root));
    }

    private void setTreeCache(TreeNode root) {
        plugIn.getPageCache().put("treelist", SerializationUtils.serializeToBase64(root));
    }

    /*
     * 构造树节点
     *
     * @param dynamicObject
     * @param type
     */
    private Map<String, String> createMemberMap(DynamicObject dynamicObject, String type) {
        // A null record yields an empty map.
        Map<String, String> memberMap = Maps.newHashMapWithExpectedSize(16);
        if (dynamicObject != null) {
            memberMap.put("id", dynamicObject.getString("id"));
            memberMap.put("number", dynamicObject.getString("number"));
            memberMap.put("name", dynamicObject.getString("name"));
            // Only object rows select a type column, so only objects get basicdatatype, which
            // createNode uses to pick their icon.
            if (dynamicObject.containsProperty("type")) {
                memberMap.put("basicdatatype", dynamicObject.getString("type"));
            }
            String createtime = dynamicObject.getString("createtime");
            // A missing time is replaced by the current server time as text.
            if (createtime == null) {
                createtime = TimeServiceHelper.now().toString();
            }
            memberMap.put("createtime", createtime);
            // Catalogs hang under their parent catalog and objects under their owning catalog, so
            // both kinds share the parentid key used for grouping.
            if ("catalog".equals(type)) {
                memberMap.put("parentid", dynamicObject.getString("parent"));
                memberMap.put("type", "catalog");
            } else {
                memberMap.put("parentid", dynamicObject.getString("catalog"));
                memberMap.put("type", "dataset");
            }
        }
        return memberMap;
    }

    /*
     * 设置树分录信息
     *
     * @param root
     * @param rootNodeList
     * @param headId
     */
    private TreeNode setEntryNode(TreeNode root, List<Map<String, String>> rootNodeList, String headId) {
        // Groups the flat list by parentid, keeping each group in list order, then builds the tree
        // depth-first from headId.
        Map<String, List<Map<String, String>>> nodeMap = Maps.newHashMapWithExpectedSize(16);
        for (Map<String, String> node : rootNodeList) {
            String parentId = node.get("parentid");
            List<Map<String, String>> nodeList = nodeMap.get(parentId);
            if (nodeList == null) {
                nodeList = Lists.newArrayListWithExpectedSize(16);
                nodeMap.put(parentId, nodeList);
            }
            nodeList.add(node);
        }
        return createNode(root, nodeMap, headId);
    }

    /*
     * 递归创建树节点
     *
     * @param root       为创建节点
     * @param nodeMap
     * @param headId     父节点id
     * @return
     */
    private TreeNode createNode(TreeNode root, Map<String, List<Map<String, String>>> nodeMap, String headId) {
        // Any node that has children gets the folder icon, which is how the root gets one; catalog
        // entries also get it below even when they are empty.
        List<Map<String, String>> list = nodeMap.get(headId);
        if (list != null) {
            root.setIcon("kdfont kdfont-wenjianjia2 ");
            List<TreeNode> children = root.getChildren();
            if (children == null) {
                children = Lists.newArrayListWithExpectedSize(16);
                root.setChildren(children);
            }
            for (Map<String, String> map : list) {
                Map<String, String> dataMap = Maps.newHashMapWithExpectedSize(16);
                TreeNode entry = new TreeNode();
                entry.setParentid(headId);
                entry.setId(map.get("id"));
                if ("catalog".equals(map.get("type"))) {
                    entry.setIcon("kdfont kdfont-wenjianjia2 ");
                }else if (map.containsKey("basicdatatype")) {
                    // 获取节点基础资料类型
                    String baseDataType = map.get("basicdatatype");
                    // Object icons map type "1" and type "4" to their own icons and any other type
                    // to the layered icon; for example type "2" gets kdfont-cengji. Objects
                    // without a type keep no icon.
                    Map<String, String> dic = new HashMap<>();
                    dic.put("1", "kdfont kdfont-bianji8");
                    dic.put("4", "kdfont kdfont-zidingyi");
                    String others="kdfont kdfont-cengji";
                    entry.setIcon(dic.getOrDefault(baseDataType,others));
                }
                entry.setText(map.get("name"));
                entry.setLongText(map.get("name"));
                dataMap.put("type", map.get("type"));
                dataMap.put("dataset_number", map.get("number"));
                dataMap.put("parentid", map.get("parentid"));
                dataMap.put("id", map.get("id"));
                dataMap.put("name", map.get("name"));
                entry.setData(dataMap);
                String entryHeadId = map.get("id");
                // The child's whole subtree is built before the child is appended, so siblings
                // keep their group order.
                createNode(entry, nodeMap, entryHeadId);
                children.add(entry);
            }
        }
        return root;
    }

    /**
     * <p> 功能描述：管理页面左侧控件树节点展开</p>
     *
     * @param treenode
     */
    public static void spreadAllNode(TreeNode treenode) {
        if (treenode == null) {
            return;
        }
        // Marks the node opened and recurses into every child; a null node or a node without
        // children ends that branch.
        treenode.setIsOpened(true);
        if (null != treenode.getChildren()) {
            Iterator iterator = treenode.getChildren().iterator();
            while (iterator.hasNext()) {
                TreeNode treenode2 = (TreeNode) iterator.next();
                spreadAllNode(treenode2);
            }
        }
    }

    /**
     * 管理树根节点的添加，将基础资料根目录添加到目录表
     * @return
     */
	public static DynamicObject addCatalogRoot() {
		// Looks up the catalog numbered "root" and creates it only when missing, with parent 0 so
		// that initTree takes it as the tree root.
		QFilter nqFilter = new QFilter("number", "=", "root");
        DynamicObject dynamicObject = QueryServiceHelper.queryOne("epbs_basedatacatalog",
                                                                  "id,number,longname,name", new QFilter[] { nqFilter });

        if (dynamicObject == null) {
            DynamicObject catalog = BusinessDataServiceHelper.newDynamicObject("epbs_basedatacatalog");
            catalog.set("number", "root");
            catalog.set("longname", "root");
			catalog.set("name", ResManager.loadKDString("基础资料", "ManageTreeHelper_1",
					"epm-epbs-business", new Object[0]));
            catalog.set("parent", 0);
            SaveServiceHelper.save(catalog.getDynamicObjectType(), new Object[] { catalog });
            return catalog;
        }else {
			// An existing root is returned as the query row, which holds only id, number, longname
			// and name, while a new root is the full saved object.
			return dynamicObject;
        }
	}

    /**
     * 获取指定节点全部子节点id
     */
	public static List<Long> getNodeAllChildId(String nodeId) {
		List<Long> ids = Lists.newArrayListWithExpectedSize(16);
		// The given id is parsed first, so a non-numeric nodeId throws before any query, and that
		// id heads the returned list.
		ids.add(Long.parseLong(nodeId));
		// Descendants are found by text. For nodeId "15" the list is 15 followed by the id of each
		// catalog whose longname contains "15" anywhere.
		QFBuilder qb = new QFBuilder("longname", "like", "%" + nodeId + "%");
        DataSet dataSet = QueryServiceHelper.queryDataSet(ManageTreeHelper.class.getName(), "epbs_basedatacatalog",
                                                          "id", qb.toArrays(), null);
		while (dataSet.hasNext()) {
			Row row = dataSet.next();
			ids.add(row.getLong("id"));
		}
        // The data set is closed once all rows are read.
        dataSet.close();
		return ids;
	}

    /**
     * 获取缓存左树
     * @param plugIn
     * @return
     */
    public static TreeNode getCacheLefTreeRoot(AbstractFormPlugin plugIn) {
        // Reads the base64 tree that setTreeCache stored under the fixed "treelist" key; if none
        // is stored on this page, a business exception is thrown.
        String rootStr = plugIn.getPageCache().get("treelist");
        if(rootStr==null){
            throw new KDBizException(ResManager.loadKDString("获取缓存的左树失败。", "ManageTreeHelper_2",
                    "epm-epbs-business", new Object[0]));
        }
        TreeNode root = (TreeNode) SerializationUtils.deSerializeFromBase64(rootStr);
        return root;
    }

    /**
     * 获取选中节点
     *
     * @param nodeId
     * @param plugIn
     */
    public static TreeNode getSelectedNode(String nodeId,AbstractFormPlugin plugIn) {
        // A null id returns null without reading the cache; otherwise a missing cached tree throws
        // from getCacheLefTreeRoot.
        if (nodeId == null) {
            return null;
        }
        TreeNode root = getCacheLefTreeRoot(plugIn);
        return root.getTreeNode(nodeId);
    }
}
