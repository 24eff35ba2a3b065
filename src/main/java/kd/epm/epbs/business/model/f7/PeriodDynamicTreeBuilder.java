/*
 * Builds the period F7 tree by pairing every year member with every period member, so that each
 * period appears once under each year. queryYearData loads the year rows, and the base class's
 * queryInitData loads the period rows. buildRootTree joins them into composite "yearId@periodId"
 * nodes, links the nodes by composite parent ids, and marks those whose ids match the selected
 * members' period keys. getSelectedNodeIds caches those keys, and getFocusNode uses the first one
 * to choose the node to focus.
 */
package kd.epm.epbs.business.model.f7;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.IPageCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.common.member.f7.AbstractMemberF7Parameter;
import kd.epm.epbs.common.member.f7.F7TreeUtils;
import kd.epm.epbs.common.member.f7.SelectedData;
import kd.epm.epbs.common.model.bean.DimTypeBean;
import kd.epm.epbs.common.model.cache.EpbsModelCache;
import kd.epm.epbs.common.model.cache.EpbsModelCacheHelper;
import kd.epm.epbs.common.util.CommonServiceHelper;

import org.jetbrains.annotations.NotNull;

@SuppressWarnings("squid:S3776")
public class PeriodDynamicTreeBuilder extends DynamicTreeBuilder {

    protected PeriodDynamicTreeBuilder(@NotNull AbstractMemberF7Parameter f7Parameter) {
        super(f7Parameter);
    }

    protected TreeNode buildRootTree(@NotNull IPageCache pageCache) {

        List<Map<String, Object>> yearMaps = queryYearData();
        List<Map<String, Object>> periodMaps = queryInitData();

        // Sized for the full cross product, because each year is paired with each period row.
        List<Map<String, Object>> yearPeriodMaps = new ArrayList<>(periodMaps.size() * yearMaps.size());

        for (Map<String, Object> yearMap : yearMaps) {//年

            for (Map<String, Object> periodMap : periodMaps) {//期间

                // The period row's keys are copied in their own order; only id, parent.id and the
                // display fields are rewritten using the year.
                Map<String, Object> yearPeriodMap = new LinkedHashMap<>(16);

                for (Map.Entry<String, Object> entry : periodMap.entrySet()) {
                    String key = entry.getKey();
                    if ("id".equals(key)) {//id单独处理
                        // For example, year id 10 and period id 5 give the node id "10@5", so the
                        // same period gets a distinct id under each year.
                        yearPeriodMap.put(key, yearMap.get(key) + "@" + entry.getValue());
                    } else if ("parent.id".equals(key)) {//父id要从年取
                        // A period with parent.id 3 under year 10 gets "10@3", which points at the
                        // copy of its parent under the same year.
                        yearPeriodMap.put(key, yearMap.get("id") + "@" + entry.getValue());
                    } else if ("number".equals(key) || "shownumber".equals(key) || "name".equals(key)) {//编码、名称特殊处理
                        // The cast assumes the period row carries level as an Integer; any other
                        // type fails here.
                        int level = (int) periodMap.get("level");
                        if (level == 1 && "name".equals(key)) {//一级期间的名称直接取年份名称
                            yearPeriodMap.put(key, yearMap.get(key));
                        } else {
                            // For example, year number "Y1" and period number "M01" become
                            // "Y1M01"; below level 1, name is prefixed in the same way.
                            yearPeriodMap.put(key, yearMap.get(key) + "" + entry.getValue());
                        }
                    } else {
                        yearPeriodMap.put(key, entry.getValue());
                    }

                }
                yearPeriodMaps.add(yearPeriodMap);
            }
        }

        // Synthetic root; top-level period nodes are attached to it in the second pass.
        TreeNode root = new TreeNode("", "root", "root");
        Map<String, TreeNode> nodeMap = new LinkedHashMap<>(yearPeriodMaps.size());
        for (Map<String, Object> yearPeriodMap : yearPeriodMaps) {
            TreeNode treeNode = new TreeNode((String) yearPeriodMap.get("parent.id"), (String) yearPeriodMap.get("id"), "");
            // The node text is chosen from the row's fields according to the parameter's show
            // type.
            treeNode.setText(F7TreeUtils.nodeShowType(yearPeriodMap, getF7Parameter().getShowType()));
            nodeMap.put(treeNode.getId(), treeNode);
            // Selection is recorded while the nodes are created, before any of them are linked.
            if (checkHasSelect(treeNode.getId())) {
                getSelected().add(treeNode);
            }
        }


        // nodeMap keeps query order (years, then the periods within each year), so children are
        // added to their parents in that order.
        for (Map.Entry<String, TreeNode> entry : nodeMap.entrySet()) {

            TreeNode treeNode = entry.getValue();
            // A node whose composite parent is absent goes under root only when its parent id
            // contains "@0", as with "10@0" for a period whose parent.id is 0; any other orphan is
            // left out of the tree.
            TreeNode parent = nodeMap.get(treeNode.getParentid());
            if (parent != null) {
                parent.addChild(treeNode);
            } else if (treeNode.getParentid().contains("@0")) {
                //一级节点
                treeNode.setParentid("root");
                root.addChild(treeNode);
            }

        }
        // Asks the base builder not to show the synthetic root.
        setShowRoot(false);
        return root;
    }

    /**
     * Filled lazily by getSelectedNodeIds; it stays null while the parameter has no
     * selected-member list.
     */
    private Set<String> selectedNodeIds = null;

    /**
     * Converts each selected member to its period key once and caches the set; when the list is
     * null nothing is cached and null is returned, so the lookup repeats on every call.
     */
    public Set<String> getSelectedNodeIds() {
        if (selectedNodeIds == null) {
            PeriodMemberF7Parameter f7Parameter = getF7Parameter();
            List<SelectedData> selectedMembers = f7Parameter.getSelectedMembers();
            if (selectedMembers != null) {
                selectedNodeIds = selectedMembers.stream().map(SelectedData::toPeriodKey).collect(Collectors.toSet());
            }
        }
        return selectedNodeIds;
    }

    /**
     * Nodes are matched against the selected keys only when the function type is 1; for any other
     * type, or with no selection, every node is reported as unselected.
     */
    protected boolean checkHasSelect(@NotNull String nodeId) {
        PeriodMemberF7Parameter f7Parameter = getF7Parameter();
        if (f7Parameter.getFunctionType() == 1) {
            Set<String> selectedNodeIds = this.getSelectedNodeIds();
            if (selectedNodeIds != null) {
                return selectedNodeIds.contains(nodeId);
            }
        }
        return false;
    }

    @Override
    protected PeriodMemberF7Parameter getF7Parameter() {
        return (PeriodMemberF7Parameter) super.getF7Parameter();
    }

    /**
     * Turns the year filters built by the parameter into the array form that the query takes.
     */
    protected QFilter[] getYearDimInitFilters() {
        return getF7Parameter().getYearDimFilters().getFilters().toArray(new QFilter[0]);
    }

    /**
     * Reads year members from the member tree entity of the year dimension's type, using the base
     * class's fields and order, and returns them as maps; try-with-resources closes the DataSet.
     */
    protected List<Map<String, Object>> queryYearData() {

        PeriodMemberF7Parameter f7Parameter = getF7Parameter();

        EpbsModelCache modelCache = EpbsModelCacheHelper.get(f7Parameter.getModelId());

        long yearDimId = f7Parameter.getYearDimId();

        DimTypeBean dimType = modelCache.getDimTypeByDimensionId(yearDimId);

        try (DataSet ds = QueryServiceHelper.queryDataSet("queryTreeData", dimType.getMemberTreemodel(),
                getInitFields(),
                getYearDimInitFilters(),
                getInitOrder())) {
            return CommonServiceHelper.transDataSet(ds);
        }
    }

    /**
     * Focuses the node whose id equals the first selected member's period key, and falls back to
     * root when nothing is selected or that node is not in the tree.
     */
    protected TreeNode getFocusNode(TreeNode root) {
        PeriodMemberF7Parameter f7Parameter = getF7Parameter();
        TreeNode _node = null;
        List<SelectedData> selectedMembers = f7Parameter.getSelectedMembers();
        if (selectedMembers != null && !selectedMembers.isEmpty()) {
            _node = root.getTreeNode(selectedMembers.get(0).toPeriodKey());
        }
        if (_node == null) {
            _node = root;
        }
        return _node;
    }
}
