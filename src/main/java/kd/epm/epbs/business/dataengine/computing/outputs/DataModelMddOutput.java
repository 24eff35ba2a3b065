/*
 * Collects dataset rows as value arrays in this output's field order and saves them through the
 * remote BizModelSaveService save operation of the epm epbs app. Each call sends up to 5000 rows
 * along with the model id, business model id and row meta. write looks up each output field in the
 * source row by alias and fills in missing values, and close sends the final partial batch. A
 * response that reports failure raises a DataEngineException carrying the service message, which
 * stops the output.
 */
package kd.epm.epbs.business.dataengine.computing.outputs;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.CustomizedOutput;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.epm.epbs.business.dataengine.DataEngineException;
import kd.epm.epbs.business.mservice.BizDataModelCUDResponse;

public class DataModelMddOutput implements CustomizedOutput {

    private final RowMeta rowMeta;
    private final long modelId;
    private final long bizModelId;
    private List<Object[]> batchRows;
    private int count = 0;
    private final RowMeta srcRowMeta;

    public DataModelMddOutput(RowMeta rowMeta,long modelId, long bizModelId,RowMeta srcRowMeta)  {
        this.rowMeta = rowMeta;
        this.modelId = modelId;
        this.bizModelId = bizModelId;
        this.srcRowMeta = srcRowMeta;
    }

    public void open() {
        batchRows = new ArrayList<>(32);
    }

    public void write(Object[] objects) {

        if (null == objects || objects.length<=0) {
            return;
        }
        Object[] values = new Object[rowMeta.getFieldCount()];
        for (int i=0; i<rowMeta.getFieldCount(); i++ ) {
            Field field = rowMeta.getField(i);
            // The alias lookup is repeated for every row; a negative index, or one past the end of
            // the row, leaves the value null.
            int idx = srcRowMeta.getFieldIndex(field.getAlias(), false);
            Object val = null;
            if (idx >= 0 && idx < objects.length) {
                val = objects[idx];
            }
            if (null == val) {
                // Null values for type ordinals 1 and 6 become the string NULL; values of other
                // types stay null.
                switch (field.getDataType().ordinal) {
                    case 1:
                    case 6:
                        val = "NULL";
                        break;
                    default:
                        break;
                }
            }
            values[i] = val;
        }
        batchRows.add(values);
        count ++;
        if(count >= 5000){
            BizDataModelCUDResponse response = (BizDataModelCUDResponse)
                    DispatchServiceHelper.invokeBizService( "epm", "epbs", "BizModelSaveService",
                            "save", new Object[]{modelId,bizModelId,this.rowMeta, batchRows});
            // The batch is cleared before the response is checked, and count is reset only after a
            // successful save.
            batchRows.clear();
            if(!response.isSuccess()){
                throw new DataEngineException(response.getMessage());
            }
            count = 0;
        }
    }

    public void close() {
        // Only a non-empty remainder is sent; on success the buffer and the counter are reset.
        if(!batchRows.isEmpty()){
            BizDataModelCUDResponse response = (BizDataModelCUDResponse)
                    DispatchServiceHelper.invokeBizService( "epm", "epbs", "BizModelSaveService",
                            "save", new Object[]{modelId,bizModelId,this.rowMeta, batchRows});
            if(!response.isSuccess()){
                throw new DataEngineException(response.getMessage());
            }
            batchRows.clear();
            count = 0;
        }
    }

    @Override
    public RowMeta getRowMeta() {
        return rowMeta;
    }

    public boolean isSingleParallel() {
        return false;
    }
}
