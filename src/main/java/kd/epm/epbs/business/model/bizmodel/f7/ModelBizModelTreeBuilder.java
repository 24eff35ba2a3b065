/*
 * Builds the three-level selection tree for the business-model F7: models under the root, business
 * domains under EMR models, and business models under those domains. queryTreeNode loads models
 * with the context's model filter and groups their ids by source app. For the EMR group it calls
 * putDomainTreeNode, which fills a shared set of domain ids that putBizModelTreeNode then reads,
 * so the domain step must run first. All nodes go into one map keyed by parent id, typed "1", "2"
 * or "3" by level, and TreeBuilderUtils.recursionTree processes that map.
 */
package kd.epm.epbs.business.model.bizmodel.f7;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.tree.TreeNode;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.common.enums.AppModelEnum;
import kd.epm.epbs.common.tree.DynamicTreeContext;
import kd.epm.epbs.common.tree.SimpleDynamicTreeBuilder;
import kd.epm.epbs.common.tree.TreeBuilderUtils;

public class ModelBizModelTreeBuilder extends SimpleDynamicTreeBuilder<ModelBizModelTreeContext> {

    /**
     * After the super constructor has stored the context, sets the root caption on that same
     * context to a localized text loaded through ResManager.
     */
    public ModelBizModelTreeBuilder(ModelBizModelTreeContext treeContext) {
        super(treeContext);
        treeContext
                .setRootName(
                        ResManager.loadKDString("体系", "ModelBizModelTreeBuilder_1", "epm-epbs-business",
                                new Object[0]));
    }

    @Override
    protected Map<String, List<TreeNode>> queryTreeNode() {
        // LinkedHashMap keeps parent keys in insertion order: the root's models come first, then
        // domain groups, then business-model groups, and children keep their query order.
        Map<String, List<TreeNode>> map = new LinkedHashMap<>(16);
        Map<String, Set<Long>> modelMap = new HashMap<>(16);

        String modelEntity = "epbs_model";
        // getModelQFilter is used without a null check, so the context needs a model filter before
        // building; the domain and business-model filters are optional.
        try (DataSet ds = QueryServiceHelper.queryDataSet("queryTreeData", modelEntity,
                "id,number,name,srcappnum",
                ((ModelBizModelTreeContext) this._cxt).getModelQFilter().toArray(), "createtime desc")) {
            ds.iterator().forEachRemaining(row -> {
                // Grouping model ids by srcappnum lets only the EMR group be expanded below;
                // models of other apps get no child nodes from this builder.
                modelMap.computeIfAbsent(row.getString("srcappnum"), key -> new HashSet<>(16))
                        .add(row.getLong("id"));
                // Parent id "#" places each model directly under the root.
                TreeNode treeNode = new TreeNode("#", row.getString("id"),
                        TreeBuilderUtils.getShowText(((DynamicTreeContext) this._cxt).getShowTypeEnum(), row));
                treeNode.setLongText(row.getString("number") + " " + row.getString("name"));
                treeNode.setType("1");
                map.computeIfAbsent(treeNode.getParentid(), key -> new ArrayList<>()).add(treeNode);
            });
        }
        for (Map.Entry<String, Set<Long>> entry : modelMap.entrySet()) {
            // 只有EMR应用的体系下挂业务域和业务模型节点
            if (AppModelEnum.EMR.getAppType().getAppNum().equals(entry.getKey())) {
                Set<Long> domainIds = new HashSet<>(16);
                // domainIds starts empty and putDomainTreeNode fills it; passing it on afterwards
                // limits business models to the domains that passed the domain query.
                putDomainTreeNode(map, entry.getValue(), domainIds);
                putBizModelTreeNode(map, domainIds);
            }
        }

        // Runs after every level has been added, so it sees the complete parent map.
        TreeBuilderUtils.recursionTree(map, this);
        return map;
    }

    private void putDomainTreeNode(Map<String, List<TreeNode>> map, Set<Long> modelIds,
                                   Set<Long> domainIds) {
        // Replaces the leading "epbs" with the EMR app number to address that app's
        // business-domain entity.
        String entityName = "epbs_businessdomain".replaceFirst("epbs", AppModelEnum.EMR.getAppType().getAppNum());
        // Limits domains to the EMR model ids grouped by the caller; the context's optional domain
        // filter is passed to and when it is set.
        QFilter qFilter = new QFilter("model", "in", modelIds);
        QFilter domainQFilter = ((ModelBizModelTreeContext) this._cxt).getDomainQFilter();
        if (domainQFilter != null) {
            qFilter.and(domainQFilter);
        }
        try (DataSet ds = QueryServiceHelper.queryDataSet("queryTreeData", entityName,
                "id,number,name,model",
                qFilter.toArray(), "createtime")) {
            ds.iterator().forEachRemaining(row -> {
                domainIds.add(row.getLong("id"));
                // Parent id is the row's model id as a string, the same form used for the model
                // node ids, so each domain nests under its model.
                TreeNode treeNode = new TreeNode(row.getString("model"), row.getString("id"),
                        TreeBuilderUtils.getShowText(((DynamicTreeContext) this._cxt).getShowTypeEnum(), row));
                treeNode.setLongText(row.getString("number") + " " + row.getString("name"));
                treeNode.setType("2");
                map.computeIfAbsent(treeNode.getParentid(), key -> new ArrayList<>()).add(treeNode);
            });
        }
    }

    private void putBizModelTreeNode(Map<String, List<TreeNode>> map, Set<Long> domainIds) {
        String entityName = "epbs_bizmodel".replaceFirst("epbs", AppModelEnum.EMR.getAppType().getAppNum());
        QFilter qFilter = new QFilter("businessdomainid", "in", domainIds);
        QFilter bizModelQFilter = ((ModelBizModelTreeContext) this._cxt).getBizModelQFilter();
        if (bizModelQFilter != null) {
            qFilter.and(bizModelQFilter);
        }
        // Business models are sorted newest first by createtime, as models are, while domains are
        // sorted oldest first.
        try (DataSet ds = QueryServiceHelper.queryDataSet("queryTreeData", entityName,
                "id,number,name,businessdomainid",
                qFilter.toArray(), "createtime desc")) {
            ds.iterator().forEachRemaining(row -> {
                // Each business model is parented by its businessdomainid, so it lands under the
                // domain node with that id.
                TreeNode treeNode = new TreeNode(row.getString("businessdomainid"), row.getString("id"),
                        TreeBuilderUtils.getShowText(((DynamicTreeContext) this._cxt).getShowTypeEnum(), row));
                treeNode.setLongText(row.getString("number") + " " + row.getString("name"));
                treeNode.setType("3");
                map.computeIfAbsent(treeNode.getParentid(), key -> new ArrayList<>()).add(treeNode);
            });
        }
    }
}
