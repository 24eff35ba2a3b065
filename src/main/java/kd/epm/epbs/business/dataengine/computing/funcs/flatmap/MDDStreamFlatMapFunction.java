/*
 * Flat-map step that expands a serialized MDDStreamData payload, read from the row's first field,
 * into one output row per contained row map. Each output value is taken by field name in output
 * metadata order: absent keys give null, ordinary fields go through DataSetRowUtil.convertValue,
 * and the measure field gets its own conversion by declared type. An empty payload produces no
 * rows, dropping the input row.
 */
package kd.epm.epbs.business.dataengine.computing.funcs.flatmap;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.algox.RowX;
import kd.bos.util.StringUtils;
import kd.epm.epbs.business.dataengine.computing.FuncExpress;
import kd.epm.epbs.business.dataengine.computing.KryoUtil;
import kd.epm.epbs.business.mservice.MDDStreamData;
import kd.epm.epbs.common.constant.DimConstant;
import kd.epm.epbs.common.util.D;
import kd.epm.epbs.common.util.epdm.DataSetRowUtil;

public class MDDStreamFlatMapFunction extends AbsFlatMapFunction {

    private final String MEASURE_KEY = DimConstant.MEASURE_KEY;

    public MDDStreamFlatMapFunction(RowMeta inRowMeta,
                                    FuncExpress express,
                                    RowMeta outRowMeta,
                                    String jobName) {
        super(inRowMeta, express, outRowMeta, jobName);
    }

    @Override
    public List<RowX> process(RowX rowX) {
        List<RowX> rows = new ArrayList<>(16);

        // Unlike the DB stream step, the first field is read without checking the input meta's
        // field name or field count.
        String obj = rowX.getString(0);

        int size = this.outRowMeta.getFieldCount();

        if (!StringUtils.isEmpty(obj)) {

            MDDStreamData mddStreamData = KryoUtil.deserialize(obj, MDDStreamData.class);

            List<Map<String, Object>> mddRows = mddStreamData.getRows();

            if (null != mddRows && !mddRows.isEmpty()) {

                for (Map<String, Object> r : mddRows) {

                    Object[] values = new Object[size];

                    for (int i = 0; i < size; i++) {
                        Field field = this.outRowMeta.getField(i);
                        String fName = field.getName();
                        //MEASURE 强转
                        if (!r.containsKey(fName)) {
                            values[i] = null;
                        } else if (null == r.get(fName) || !MEASURE_KEY.equals(fName)) {
                            // Reached for ordinary fields and for a measure whose value is null;
                            // only a non-null measure takes the branch below.
                            values[i] = DataSetRowUtil.convertValue(field.getDataType(),
                                    r.get(fName));
                        } else {
                            // The field looked up here is the current one, since fName equals
                            // MEASURE_KEY. BigDecimal targets are built from the result of D.s,
                            // string targets take that result directly, and any other type keeps
                            // the raw value.
                            DataType type = this.outRowMeta.getField(MEASURE_KEY).getDataType();
                            if (type.equals(DataType.BigDecimalType)) {
                                values[i] = new BigDecimal(D.s(r.get(fName)));
                            } else if (type.equals(DataType.StringType)) {
                                values[i] = D.s(r.get(fName));
                            } else {
                                values[i] = r.get(fName);
                            }
                        }
                    }
                    rows.add(new RowX(values));
                }
            }
        }
        return rows;
    }

}
