/*
 * Holds an ordered list of DAG trees, created on the first addTree. getTop returns the first tree
 * added, or null while the list is null or empty.
 */
package kd.epm.epbs.business.dataengine.schedule.dag;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class DAGForest implements Serializable {

    private List<DAGTree> trees;

    public DAGTree getTop(){
        if(null != trees && !trees.isEmpty()){
            return trees.get(0);
        }
        return null;
    }

    public List<DAGTree> getTrees() {
        return trees;
    }

    public void setTrees(List<DAGTree> trees) {
        this.trees = trees;
    }

    public void addTree(DAGTree tree){
        if(null == trees){
            trees = new ArrayList<>(8);
        }
        trees.add(tree);
    }
}
