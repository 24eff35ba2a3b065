package kd.epm.epbs.common.member.f7.tree;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.tree.TreeNode;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.common.member.f7.AbstractMemberF7Parameter;
import kd.epm.epbs.common.member.f7.F7TreeUtils;
import kd.epm.epbs.common.model.cache.EpbsModelCache;
import kd.epm.epbs.common.model.cache.EpbsModelCacheHelper;
import kd.epm.epbs.common.util.CommonServiceHelper;
import kd.epm.epbs.common.util.QFBuilder;

/**
 * Builds the custom property tree of the member picker: the dimension's properties
 * (epbs_propertydefined), each with the values members have of it under it.
 */
public abstract class BaseCusPropertyTreeBuilder {

    private final AbstractMemberF7Parameter f7Parameter;

    protected BaseCusPropertyTreeBuilder(AbstractMemberF7Parameter f7Parameter) {
        this.f7Parameter = f7Parameter;
    }

    protected AbstractMemberF7Parameter getF7Parameter() {
        return f7Parameter;
    }

    /**
     * The properties of the picker's dimension in its model.
     */
    protected QFBuilder getQueryCustomPropertyQFBuilder() {
        QFBuilder builder = new QFBuilder();
        builder.add(f7Parameter.getModelFilter());
        builder.add("dimension", "=", f7Parameter.getDimensionId());
        return builder;
    }

    protected String getCustomPropertyOrderBy() {
        return "number";
    }

    protected String getCustomPropertyValueFields() {
        return "id,number,name";
    }

    /**
     * The values of the chosen range only, or null when no range is chosen.
     */
    protected QFilter getSelectRangeQFilter() {
        return f7Parameter.getSelectRangeIds() == null ? null
                : new QFilter("id", "in", f7Parameter.getSelectRangeIds());
    }

    /**
     * The tree: a root, the properties under it, the values of each property under the property.
     */
    public TreeNode buildTree() {
        TreeNode root = new TreeNode("", "root", "root");
        EpbsModelCache modelCache = EpbsModelCacheHelper.get(f7Parameter.getModelId());
        List<Map<String, Object>> props;
        try (DataSet ds = QueryServiceHelper.queryDataSet("queryCustomProperty", modelCache.getMetaDataEntity("epbs_propertydefined"),
                "id,number,name", getQueryCustomPropertyQFBuilder().toArray(), getCustomPropertyOrderBy())) {
            props = CommonServiceHelper.transDataSet(ds);
        }
        for (Map<String, Object> prop : props) {
            prop.put("property", prop.get("id"));
            TreeNode propNode = transNode(prop, true);
            root.addChild(propNode);
            Map<String, TreeNode> valueNodes = new LinkedHashMap<>(16);
            for (Map<String, Object> value : queryCustomPropertyValue(propNode)) {
                value.putIfAbsent("property", prop.get("id"));
                TreeNode valueNode = transNode(value, false);
                valueNodes.put(valueNode.getId(), valueNode);
            }
            for (TreeNode valueNode : valueNodes.values()) {
                TreeNode parent = valueNodes.get(valueNode.getParentid());
                (parent == null ? propNode : parent).addChild(valueNode);
            }
        }
        return root;
    }

    /**
     * The values the members have of the property the node stands for (a text or time property):
     * each distinct text once, its id the text.
     */
    protected List<Map<String, Object>> queryCustomPropertyValue(TreeNode parent) {
        EpbsModelCache modelCache = EpbsModelCacheHelper.get(f7Parameter.getModelId());
        Map<String, Map<String, Object>> values = new LinkedHashMap<>(16);
        for (DynamicObject row : QueryServiceHelper.query(modelCache.getMetaDataEntity("epbs_membpropval"), "propval",
                new QFilter[]{new QFilter("propertydefined", "=", Long.parseLong(parent.getId()))}, "propval")) {
            String text = row.getString("propval");
            if (text != null && !text.isEmpty()) {
                Map<String, Object> value = new LinkedHashMap<>(4);
                value.put("id", text);
                value.put("number", text);
                value.put("name", text);
                values.putIfAbsent(text, value);
            }
        }
        return new ArrayList<>(values.values());
    }

    /**
     * A node of the row: a property hangs under the root and is not chosen itself; a value hangs
     * under its property.
     */
    protected TreeNode transNode(Map<String, Object> nodeData, boolean isProperty) {
        String parentId = isProperty ? "root" : String.valueOf(nodeData.get("property"));
        TreeNode node = new TreeNode(parentId, String.valueOf(nodeData.get("id")),
                F7TreeUtils.nodeShowType(nodeData, f7Parameter.getShowType()));
        node.setDisabled(isProperty);
        node.setLeaf(!isProperty);
        return node;
    }
}
