/*
 * Writes a graph's result into an in-memory dataset cache. buildRowMeta reads the output schema
 * from the JSON "rowMeta" property. buildAlgoOutput creates the cache output with that schema and
 * keeps its id, so getCacheId returns null until the output has been built.
 */
package kd.epm.epbs.business.dataengine.schedule.dag;

import com.alibaba.fastjson.JSONObject;

import kd.bos.algo.Output;
import kd.bos.algo.RowMeta;
import kd.bos.algo.output.DataSetCacheOutput;
import kd.epm.epbs.business.dataengine.schedule.ScheduleUtils;

public class MemOutputNode extends OutputNode {

    /**
     * 内存结果集缓存ID
     */
    private String cacheId;


    @Override
    public RowMeta buildRowMeta(JSONObject jsonObject) {
        rowMeta = ScheduleUtils.jsonObjectToRowMeta(jsonObject, "rowMeta");
        return rowMeta;
    }

    @Override
    public Output buildAlgoOutput() {
        DataSetCacheOutput dataSetCacheOutput = new DataSetCacheOutput(rowMeta);
        // Each call creates a new cache output and overwrites the stored id with the newest one.
        this.cacheId = dataSetCacheOutput.getId();
        return dataSetCacheOutput;
    }

    public String getCacheId() {
        return cacheId;
    }
}
