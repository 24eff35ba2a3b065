/*
 * Saves dataset rows as business objects of the given entity. It builds one DynamicObject per row
 * and saves them through SaveServiceHelper in batches of batchSize, which is 1000 unless a size is
 * given. close saves the remaining partial batch.
 */
package kd.epm.epbs.business.dataengine.computing.outputs;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.CustomizedOutput;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class OrmOutput implements CustomizedOutput {

    private List<DynamicObject> batchData = null;
    private final int batchSize;
    private final RowMeta rowMeta;
    private final String entityName;
    private int count = 0;

    public OrmOutput(RowMeta rowMeta, String entityName, int batchSize) {
        this.batchSize = batchSize;
        this.rowMeta = rowMeta;
        this.entityName = entityName;
    }

    public OrmOutput(RowMeta rowMeta, String entityName) {
        this.batchSize = 1000;
        this.rowMeta = rowMeta;
        this.entityName = entityName;
    }

    public void open() {
        batchData = new ArrayList<>(16);
    }

    public void write(Object[] objects) {

        // Rows shorter than the row meta are skipped.
        if (null == objects || objects.length < rowMeta.getFieldCount()) {
            return;
        }
        count++;
        DynamicObject dy = BusinessDataServiceHelper.newDynamicObject(entityName);
        for (int i = 0; i < objects.length; i++) {
            String field = rowMeta.getFieldName(i);
            // Fields the entity does not have are ignored, so the row meta may carry extra
            // columns.
            if (dy.containsProperty(field)) {
                dy.set(field, objects[i]);
            }
        }
        batchData.add(dy);
        if (count >= batchSize) {
            // count always equals the buffer size here, because both grow together and reset
            // together, so the array is sized exactly.
            SaveServiceHelper.save(batchData.toArray(new DynamicObject[count]));
            count = 0;
            batchData.clear();
        }
    }

    public void close() {
        if ( count > 0) {
            SaveServiceHelper.save(batchData.toArray(new DynamicObject[count]));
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
