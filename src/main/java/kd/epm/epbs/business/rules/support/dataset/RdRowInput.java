/*
 * Turns RdRow results into algo input. The constructor copies each row's values into an Object[]
 * list at once, and createRowMeta takes both field names and data types from the column metadata,
 * so each column keeps its declared type. A null rows array yields an empty input, and close
 * discards the list.
 */
package kd.epm.epbs.business.rules.support.dataset;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.algo.CustomizedInput;
import kd.bos.algo.DataType;
import kd.bos.algo.RowMeta;
import kd.bos.algo.RowMetaFactory;
import kd.epm.epbs.business.relation.model.RdColumn;
import kd.epm.epbs.business.relation.model.RdResultSetMetaData;
import kd.epm.epbs.business.relation.model.RdRow;

/**
 * @description: 把 RdRow[] 行序列转为 rdRow 的行转列数据源
 */
@SuppressWarnings("all")
public class RdRowInput implements CustomizedInput {

    private List<Object[]> rows;
    private final RowMeta rowMeta;

    public RdRowInput(RdRow[] rows, RdResultSetMetaData rowMeta) {
        if (rows == null) {
            this.rows = new ArrayList<>();
        } else {
            // Conversion is eager, so later changes to an RdRow's value list do not reach this
            // input. Each array's order must match the column metadata order.
            this.rows = Arrays.stream(rows).map(row -> row.getValues().toArray()).collect(Collectors.toList());
        }
        this.rowMeta = this.createRowMeta(rowMeta);
    }

    @Override
    public Iterator<Object[]> createIterator() {
        return rows.iterator();
    }

    @Override
    public void close() {
        this.rows = null;
    }

    @Override
    public RowMeta getRowMeta() {
        return rowMeta;
    }

    private RowMeta createRowMeta(RdResultSetMetaData metaData){
        List<RdColumn> colMetaDatas = metaData.getColMetaDatas();
        int size = colMetaDatas.size();
        List<String> fields = new ArrayList<>(size);
        List<DataType> types = new ArrayList<>(size);

        for(RdColumn colMetaData : colMetaDatas){
            fields.add(colMetaData.getMdName());
            // The type comes from each column, unlike the OLAP inputs that force String or
            // BigDecimal.
            types.add(colMetaData.rowMetaDataType());
        }
        return RowMetaFactory.createRowMeta(fields.toArray(new String[0]), types.toArray(new DataType[0]));
    }


}
