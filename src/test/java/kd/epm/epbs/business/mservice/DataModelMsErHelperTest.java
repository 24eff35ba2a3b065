/*
 * Tests DataModelMsErHelper against the basedata database route. create makes a table with the
 * given fields, and addField and delField change its columns. modifyInfo updates the data model
 * record, and syncDimStruct writes members with their parent numbers into the table
 * <table>_dimstruct.
 */
package kd.epm.epbs.business.mservice;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * The data model's table follows create, addField and delField; syncDimStruct and modifyInfo
 * are answered and kept.
 */
public class DataModelMsErHelperTest {

    /**
     * Pairs alternate arguments as key and value; map("model", 1L, "name", "F5") gives {model=1,
     * name=F5}. An odd count throws at the last key, and a key that isn't a String fails its cast.
     */
    private static Map<String, Object> map(Object... keyValues) {
        Map<String, Object> map = new HashMap<>();
        for (int i = 0; i < keyValues.length; i += 2) {
            map.put((String) keyValues[i], keyValues[i + 1]);
        }
        return map;
    }

    @Test
    public void dataModelTableFollowsTheCalls() {
        DataModelMsErHelper helper = new DataModelMsErHelper();
        Long id = (Long) helper.create(map("number", "t_f5_dm", "name", "F5", "table", "t_f5_dm", "catalog", "7",
                "details", Arrays.asList(map("field", "fentity", "datatype", "string"), map("field", "fmoney", "datatype", "decimal")))).getData().get("id");
        // faccount is added with a length of 80, while fmoney is dropped in the next call.
        helper.addField(map("model", id, "details", Arrays.asList(map("field", "faccount", "datatype", "string", "datalen", 80))));
        helper.delField(map("model", id, "details", Arrays.asList(map("field", "fmoney"))));
        // After both calls only fentity and faccount remain, in that order; names are lowercased
        // so the comparison holds however the database reports them.
        assertEquals(Arrays.asList("fentity", "faccount"), lower(DB.getColumnNames(DBRoute.basedata, "t_f5_dm")));

        helper.modifyInfo(map("model", id, "name", "F5 renamed", "catalog", 8L));
        assertEquals(8L, QueryServiceHelper.queryOne("epdm_datamodel", "catalog", new kd.bos.orm.query.QFilter("id", "=", id).toArray()).getLong("catalog"));

        List<Map<String, Object>> members = Arrays.asList(map("number", "E0"), map("number", "E1", "parent", "E0"));
        // Two members are sent, E0 and E1 under E0, and the reported count is 2.
        assertEquals(2, helper.syncDimStruct(map("model", id, "dimension", "Entity", "members", members)).getData().get("count"));
        assertEquals("E0", DB.query(DBRoute.basedata, "SELECT fparent FROM t_f5_dm_dimstruct WHERE fnumber = 'E1'", rs -> rs.next() ? rs.getString(1) : null));
    }

    /**
     * Lowercases in place and returns the same list, so it needs a mutable list.
     */
    private static List<String> lower(List<String> names) {
        names.replaceAll(String::toLowerCase);
        return names;
    }
}
