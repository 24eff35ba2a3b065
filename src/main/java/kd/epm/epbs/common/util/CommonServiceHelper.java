package kd.epm.epbs.common.util;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.servicehelper.MetadataServiceHelper;

public class CommonServiceHelper {

    /**
     * The field of the bill entity that references the catalog entity, or null when it has none.
     */
    public static String getRefField(String catalogFormId, String billFormId) {
        MainEntityType billType = MetadataServiceHelper.getDataEntityType(billFormId);
        for (IDataEntityProperty p : billType.getProperties()) {
            if (p instanceof BasedataProp && catalogFormId.equals(((BasedataProp) p).getBaseEntityId())) {
                return p.getName();
            }
        }
        return null;
    }

    /**
     * The throwable's stack trace as text.
     */
    public static String getStackTraceStr(Throwable e) {
        StringWriter writer = new StringWriter();
        e.printStackTrace(new PrintWriter(writer));
        return writer.toString();
    }

    /**
     * The remaining rows of the data set, each a map of field name to value in the field order.
     */
    public static List<Map<String, Object>> transDataSet(DataSet ds) {
        String[] fields = ds.getRowMeta().getFieldNames();
        List<Map<String, Object>> rows = new ArrayList<>(16);
        for (Row row : ds) {
            Map<String, Object> map = new LinkedHashMap<>(fields.length);
            for (String field : fields) {
                map.put(field, row.get(field));
            }
            rows.add(map);
        }
        return rows;
    }
}
