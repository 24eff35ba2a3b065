/*
 * Builds the transfer graph of a query flow from JSON. Each entry of "transfers" becomes a
 * TransferNode, is linked to each of its parents, and has its row metadata extended from that
 * parent or, for a root, from the incoming metadata. After linking, the nodes that still have no
 * parent node are collected as entrances, which getEntrances returns once buildTransfer has run.
 */
package kd.epm.epbs.business.dataengine.schedule.dag;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.RowMeta;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.id.ID;

/**
 * 查询流程
 */
public class QueryDAGTree extends DAGTree {

    /**
     * Null until buildTransfer runs.
     */
    private List<TransferNode> entrances;

    public QueryDAGTree() {
        // Without a given name, the tree is named "Query_" followed by a generated id.
        super("Query_" + ID.genStringId());
    }

    public QueryDAGTree(String name) {
        super(name);
    }

    @Override
    public Map<String, TransferNode> buildTransfer(JSONObject jsonObject, RowMeta inMeta) {
        JSONArray transArray = jsonObject.getJSONArray("transfers");
        if (null == transArray || transArray.isEmpty()) {
            throw new KDBizException(ResManager.loadKDString(
                    "创建转换流程失败：转换算子列表为空。", "QueryDAGTree_1", "epm-epml-business"));
        }
        Map<String, TransferNode> transferMap = toTransferMap(transArray);
        int size = transArray.size();
        for (int i = 0; i < size; i++) {
            JSONObject obj = transArray.getJSONObject(i);
            String number = obj.getString("number");
            Set<String> parentSet = getParentSet(obj);
            // A transfer with no parent is extended from inMeta. With several parents, linking and
            // extension run once per parent, in the set's iteration order rather than the JSON
            // order.
            if (parentSet.isEmpty()) {
                extendsRowMeta(number, transferMap, null, inMeta);
            } else {
                for (String parent : parentSet) {
                    setRelationship(number, transferMap, parent);
                    extendsRowMeta(number, transferMap, parent, inMeta);
                }
            }

        }
        this.entrances = new ArrayList<>(size);
        // Entrances are the nodes whose parent node is still unset after all links have been made.
        transferMap.forEach((k, v) -> {
            if (null == v.getParentNode()) {
                this.entrances.add(v);
            }
        });
        return transferMap;
    }

    public List<TransferNode> getEntrances() {
        return entrances;
    }

    /**
     * Accepts "parent" either as an array or as a single value: when it cannot be read as an
     * array, the catch takes it as one string. Duplicates collapse, so ["a","a","b"] gives {a, b},
     * and a missing key gives an empty set.
     */
    private Set<String> getParentSet(JSONObject obj) {
        Set<String> rs = new HashSet<>(4);
        try {
            JSONArray array = obj.getJSONArray("parent");
            if (null != array && !array.isEmpty()) {
                for (Object o : array) {
                    rs.add((String) o);
                }
            }
        } catch (Exception e) {
            rs.add(obj.getString("parent"));
        }
        return rs;
    }
}
