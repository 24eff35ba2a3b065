/*
 * Output node that parses row metadata from the JSON rowMeta key and wraps it in a DataSetOutput;
 * buildRowMeta must run before buildAlgoOutput.
 */
package kd.epm.epbs.business.dataengine.schedule.dag;

import com.alibaba.fastjson.JSONObject;

import kd.bos.algo.Output;
import kd.bos.algo.RowMeta;
import kd.bos.algo.output.DataSetOutput;
import kd.epm.epbs.business.dataengine.schedule.ScheduleUtils;

public class DataSetOutputNode extends OutputNode {
    @Override
    public RowMeta buildRowMeta(JSONObject jsonObject) {
        rowMeta = ScheduleUtils.jsonObjectToRowMeta(jsonObject,"rowMeta");
        return  rowMeta;
    }

    @Override
    public Output buildAlgoOutput() {
        return   new DataSetOutput(rowMeta);
    }
}
