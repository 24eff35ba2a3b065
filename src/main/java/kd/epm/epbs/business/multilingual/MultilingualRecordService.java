/*
 * Stores multilingual names keyed by number for one source type in `epbs_multilingual_record`.
 * `addRecord` gathers names in memory; `save` updates the records that exist and creates the rest.
 * `genKsql` turns the gathered or given numbers into an explicit `DELETE` followed by the
 * `MetadataKsqlBuilder` script for the same records, and `queryLocale` reads names back into a
 * map.
 */
package kd.epm.epbs.business.multilingual;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class MultilingualRecordService {
    private String sourceType;
    /**
     * A repeated number replaces the earlier name; null names are not stored.
     */
    Map<String, ILocaleString> records = new HashMap<>(10);
    private MetadataKsqlBuilder ksqlBuilder;

    public MultilingualRecordService(String sourceType) {
        this.sourceType = sourceType;
    }

    public MultilingualRecordService addRecord(String number, ILocaleString name) {
        if (name != null)
            records.put(number, name);
        return this;
    }

    private QFilter[] queryQf(String... numbers) {
        return new QFilter("number", "in", numbers)
                .and("sourcetype", "=", sourceType)
                .toArray();
    }

    /**
     * Loaded rows are matched by number; numbers with no row become new records with this source
     * type. New records are saved before updated ones, and the gathered map is not cleared.
     */
    public MultilingualRecordService save() {
        DynamicObject[] dys = BusinessDataServiceHelper.load("epbs_multilingual_record", "id,name,number,sourcetype", queryQf(records.keySet()
                .toArray(new String[0])));
        HashMap<String, ILocaleString> bakMap = new HashMap<>(records);
        for (DynamicObject dy : dys) {
            ILocaleString name = bakMap.remove(dy.getString("number"));
            if (name != null) {
                dy.set("name", name);
            }
        }
        List<DynamicObject> list = new ArrayList<>(16);
        bakMap.forEach((number, localeName) -> {
            DynamicObject newDy = BusinessDataServiceHelper.newDynamicObject("epbs_multilingual_record");
            newDy.set("number", number);
            newDy.set("name", localeName);
            newDy.set("sourcetype", sourceType);
            list.add(newDy);
        });
        SaveServiceHelper.save(list.toArray(new DynamicObject[0]));
        SaveServiceHelper.save(dys);
        return this;

    }

    public String genKsql() {
        String[] array = records.keySet().toArray(new String[0]);
        // Clearing the gathered numbers means a second call returns an empty string.
        records.clear();
        return genKsql(array);
    }

    public String genKsql(String... numbers) {
        if (null == numbers || numbers.length == 0) {
            return "";
        }
        // A single builder is reused: its table tree is resolved on the first call, and only the
        // filter changes afterwards.
        if (ksqlBuilder == null) {
            ksqlBuilder = new MetadataKsqlBuilder("epbs_multilingual_record");
        }
        MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType("epbs_multilingual_record");
        StringBuilder sb = new StringBuilder();
        String tablename = dataEntityType.getAlias();
        // Numbers `A` and `B'C` give `('A','B''C')`.
        StringJoiner sj = new StringJoiner("','", "('", "')");
        for (String number : numbers) {
            sj.add(escapeLiteral(number));
        }
        String where = sj.toString();
        // The builder's own `DELETE` lines become `IF NOT EXISTS` guards because deletes are not
        // enabled on it, so this statement is the one that removes old rows.
        sb.append(String.format("DELETE FROM %s WHERE FNUMBER IN %s AND FSOURCETYPE='%s';", tablename, where, escapeLiteral(sourceType)));
        return sb.append(System.lineSeparator())
                .append(ksqlBuilder.setFilter(queryQf(numbers))
                        .genKsql())
                .toString();
    }

    private static String escapeLiteral(String value) {
        return value == null ? null : value.replace("'", "''");
    }

    /**
     * Duplicate numbers among the loaded rows make `Collectors.toMap` throw
     * `IllegalStateException`.
     */
    public Map<String, ILocaleString> queryLocale(QFilter qf) {
        return Arrays.stream(BusinessDataServiceHelper.load("epbs_multilingual_record", "number,name",
                        qf.toArray()))
                .collect(Collectors.toMap(k -> k.getString("number"), v -> v.getLocaleString("name")));
    }


}
