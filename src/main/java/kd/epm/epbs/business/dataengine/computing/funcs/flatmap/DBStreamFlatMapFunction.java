/*
 * Flat-map step that expands a row carrying serialized database rows into real rows. When the
 * input has exactly one field named DB_ROW, its string is deserialized with KryoUtil into a list
 * of maps. Each map becomes one output row whose values follow the output metadata's field order
 * and types. Any other input shape passes the row on as is, and each expansion is logged with its
 * row count and elapsed milliseconds.
 */
package kd.epm.epbs.business.dataengine.computing.funcs.flatmap;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.algox.RowX;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.StringUtils;
import kd.epm.epbs.business.dataengine.computing.FuncExpress;
import kd.epm.epbs.business.dataengine.computing.KryoUtil;
import kd.epm.epbs.common.util.epdm.DataSetRowUtil;

public class DBStreamFlatMapFunction extends AbsFlatMapFunction {

    private static final Log log = LogFactory.getLog(DBStreamFlatMapFunction.class);

    public DBStreamFlatMapFunction(RowMeta inRowMeta,
                                   FuncExpress express,
                                   RowMeta outRowMeta,
                                   String jobName) {
        super(inRowMeta, express, outRowMeta, jobName);
    }

    @Override
    public List<RowX> process(RowX rowX) {
        List<RowX> rows = new ArrayList<>(2);

        // a single DB_ROW field carries serialized rows; anything else passes through
        if (this.inRowMeta.getFieldCount() == 1
                && "DB_ROW".equals(this.inRowMeta.getFieldName(0))) {

            String obj = rowX.getString(0);

            int size = this.outRowMeta.getFieldCount();

            // An empty payload leaves the list empty, which drops the input row.
            if (!StringUtils.isEmpty(obj)) {
                long t = System.currentTimeMillis();

                List dbRows = KryoUtil.deserialize(obj, List.class);

                if (null != dbRows && !dbRows.isEmpty()) {

                    for (Object tr : dbRows) {
                        Map<String, Object> r = (Map) tr;
                        Object[] values = new Object[size];

                        // Values are looked up by output field name. A key missing from the map
                        // passes null to convertValue, and map entries not named in the output
                        // meta are ignored.
                        for (int i = 0; i < size; i++) {

                            Field field = this.outRowMeta.getField(i);
                            values[i] = DataSetRowUtil.convertValue(field.getDataType(),
                                    r.get(field.getName()));
                        }

                        rows.add(new RowX(values));
                    }

                    log.info("\r\n==================AlgoX DBStreamFlatMapFunction" +
                            "[" + dbRows.size() + "] use time [" +
                            (System.currentTimeMillis() - t) +
                            "]====================");
                }
            }
        } else {
            rows.add(rowX);
        }
        return rows;
    }

}
