/*
 * Node of a job dependency tree that holds child nodes as objects but parents only as job ids.
 * Adding a second child marks the node as diffusing and adding a second parent marks it as a merge
 * point, and neither flag is ever cleared. getChildIds gathers every descendant id, and
 * getNextMerge follows first children down to the nearest merge node.
 */
package kd.epm.epbs.business.dataengine.schedule.bean;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.epm.epbs.common.util.CollectionUtils;

public class JobTreeNode implements Serializable {

    private Long jobId;

    private String jobNumber;

    /**
     * 子节点
     */
    private List<JobTreeNode> childJobs;

    /**
     * 父节点 【父节点不详细保存，保存一个jobId, 通过jobId获取相应的父节点】
     */
    private List<Long> parentJobIds;

    /**
     * Kept exactly as given to the constructor or setter; nothing here derives it from the node's
     * place in the tree.
     */
    private int level;
    /**
     * 子节点是否发散
     */
    private boolean diffuse;
    /**
     * 当前节点是否是汇聚节点
     */
    private boolean merge;


    public JobTreeNode(Long jobId, String jobNumber, int level) {
        this.jobId = jobId;
        this.jobNumber = jobNumber;
        this.level = level;
    }

    public Long getJobId() {
        return jobId;
    }

    public void setJobId(Long jobId) {
        this.jobId = jobId;
    }

    public String getJobNumber() {
        return jobNumber;
    }

    public void setJobNumber(String jobNumber) {
        this.jobNumber = jobNumber;
    }

    public List<JobTreeNode> getChildJobs() {
        return childJobs;
    }

    public List<Long> getParentJobIds() {
        return parentJobIds;
    }

    public void addChild(JobTreeNode node) {
        // Both the child and parent lists are created on first add, so getChildJobs and
        // getParentJobIds return null until then.
        if(null == this.childJobs) {
            this.childJobs = new ArrayList<>(8);
        }
        this.childJobs.add(node);

        if(this.childJobs.size() > 1) {
            this.diffuse = true;
        }
    }

    public void addParent(Long jobId) {
        if(null == this.parentJobIds) {
            this.parentJobIds = new ArrayList<>(8);
        }
        this.parentJobIds.add(jobId);

        if(this.parentJobIds.size() > 1) {
            this.merge = true;
        }
    }

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    /**
     * 获取该节点的所有子节点主键
     * @return
     */
    public Set<Long> getChildIds() {
        // This node's own id is left out, and a job reached along two paths appears once because
        // the ids go into a set.
        Set<Long> ids = new HashSet<>(16);
        getChildIds(ids, this);
        return ids;
    }

    protected void getChildIds(Set<Long> ids, JobTreeNode jobTreeNode) {

        if(CollectionUtils.isEmpty(jobTreeNode.getChildJobs())) {
            return;
        }

        for(JobTreeNode node : jobTreeNode.getChildJobs()) {
            ids.add(node.getJobId());
            getChildIds(ids, node);
        }
    }

    public boolean isMerge() {
        return merge;
    }

    public boolean isDiffuse() {
        return diffuse;
    }

    /**
     * 获取最靠近的汇聚节点
     * @return
     */
    public JobTreeNode getNextMerge() {

        // Only the first child at each level is followed and this node itself is not tested: if
        // A's first child B has a first child C with two parents, A returns C, while a chain
        // ending in a leaf without a merge returns null.
        if(CollectionUtils.isEmpty(childJobs)) {
            return null;
        }

        JobTreeNode child = childJobs.get(0);
        while(!child.isMerge() && CollectionUtils.isNotEmpty(child.getChildJobs())) {
            child = child.getChildJobs().get(0);
        }

        return child.isMerge() ? child : null;
    }
}
