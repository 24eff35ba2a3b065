/*
 * Configures a batched ORM output: buildRowMeta reads entityName, batchSize and the row metadata
 * from the JSON definition, and buildAlgoOutput hands all three to OrmOutput.
 */
package kd.epm.epbs.business.dataengine.schedule.dag;

import com.alibaba.fastjson.JSONObject;

import kd.bos.algo.Output;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.util.StringUtils;
import kd.epm.epbs.business.dataengine.computing.outputs.OrmOutput;
import kd.epm.epbs.business.dataengine.schedule.ScheduleUtils;

/**
 * 数据导入
 */
public class OrmOutputNode extends OutputNode {
    // 导入时的批量大小
    private int batchSize;
    private String entityName;

    @Override
    public RowMeta buildRowMeta(JSONObject jsonObject) {
        // entityName is required; an empty or missing value throws before anything else is read.
        this.entityName = jsonObject.getString("entityName");
        if (StringUtils.isEmpty(this.entityName)) {
            throw new KDBizException(ResManager.loadKDString(
                    "请配置Output的元数据标识。", "OrmOutputNode_1", "epm-epml-business"));
        }
        // getIntValue yields 0 for a missing key, so an absent value, 0, or a negative value such
        // as -5 all fall back to 1000 rows per batch.
        this.batchSize = jsonObject.getIntValue("batchSize");
        if (this.batchSize < 1) {
            this.batchSize = 1000;
        }
        this.rowMeta = ScheduleUtils.jsonObjectToRowMeta(jsonObject, "rowMeta");
        return this.rowMeta;
    }

    @Override
    public Output buildAlgoOutput() {
        return new OrmOutput(this.rowMeta, this.entityName, this.batchSize);
    }
}
