/*
 * Builds a transfer tree with a single root from a JSON description. buildTransfer reads the
 * "transfers" array and picks the one entry whose parent is null or empty as the root. It then
 * converts all entries into TransferNode objects through the inherited toTransferMap, and for each
 * entry links it to its parent and extends its row meta from inMeta. Finally it registers the root
 * node with setTransfer. A missing or empty array, no root, or more than one root each raises
 * KDBizException.
 */
package kd.epm.epbs.business.dataengine.schedule.dag;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Map;

import kd.bos.algo.RowMeta;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.id.ID;

public class SampleDAGTree extends DAGTree {


    /**
     * The tree number is a freshly generated id prefixed with "Sample_".
     */
    public SampleDAGTree() {
        super("Sample_" + ID.genStringId());
    }

    public SampleDAGTree(String number) {
        super(number);
    }

    @Override
    public Map<String, TransferNode> buildTransfer(JSONObject jsonObject, RowMeta inMeta) {
        JSONArray transArray = jsonObject.getJSONArray("transfers");
        if (null == transArray || transArray.isEmpty()) {
            throw new KDBizException(ResManager.loadKDString("创建转换流程失败：转换算子列表为空。", "SampleDAGTree_1", "epm-epml-business", new Object[0]));
        }
        int size = transArray.size();
        // The root is found before any entry is converted, so an array with zero or several roots
        // fails before toTransferMap runs.
        JSONObject root = findRoot(transArray, size);
        Map<String, TransferNode> transferMap = toTransferMap(transArray);
        // Every entry goes through both calls, the root included; for the root the parent passed
        // on is null or empty.
        for (int i = 0; i < size; i++) {
            JSONObject obj = transArray.getJSONObject(i);
            String number = obj.getString("number");
            String parent = obj.getString("parent");
            setRelationship(number, transferMap, parent);
            // extends row meta
            extendsRowMeta(number, transferMap, parent, inMeta);
        }
        String number = root.getString("number");
        setTransfer(transferMap.get(number));
        return transferMap;
    }

    /**
     * Scans every non-null entry, counts those whose parent is null or empty, and keeps the last
     * one found. For example, entries A (parent ""), B (parent "A") and C (no parent) give a count
     * of 2 and throw. A and B alone return A. Null slots in the array are skipped rather than
     * treated as roots.
     */
    private JSONObject findRoot(JSONArray transArray, int size) {
        JSONObject obj = null;
        int count = 0;
        for (int i = 0; i < size; i++) {
            if (null != transArray.getJSONObject(i)) {
                String parent = transArray.getJSONObject(i).getString("parent");
                if (null == parent || parent.isEmpty()) {
                    obj = transArray.getJSONObject(i);
                    count++;
                }
            }
        }
        if (null == obj) {
            throw new KDBizException(ResManager.loadKDString("创建转换流程失败：未找到根算子节点。", "SampleDAGTree_2", "epm-epml-business", new Object[0]));
        }
        if (count > 1) {
            throw new KDBizException(String.format(ResManager.loadKDString("创建转换流程失败：存在%s个根算子节点。", "SampleDAGTree_3", "epm-epml-business", new Object[0]), count));
        }
        return obj;
    }
}
