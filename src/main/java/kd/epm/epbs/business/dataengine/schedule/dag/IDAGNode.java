/*
 * Serializable contract for DAG nodes: parse row metadata from JSON, then expose it with parent
 * and number.
 */
package kd.epm.epbs.business.dataengine.schedule.dag;

import com.alibaba.fastjson.JSONObject;

import java.io.Serializable;

import kd.bos.algo.RowMeta;

/**
 * DAG结构中的节点，可序列化
 */
public interface IDAGNode extends Serializable {

    RowMeta buildRowMeta(JSONObject jsonObject);

    IDAGNode getParentNode();

    RowMeta getRowMeta();

    String getNumber();
}
