/*
 * Tests two open-API services on a member fixture. The first is a generic query service: it
 * refuses a user who is not an administrator of the app, and once an admin row exists it returns
 * member rows filtered, ordered, paged and counted by the request parameters. The second is a name
 * and number lookup service that resolves ids to member numbers. The test changes the thread
 * cache, a system property naming the current user and the request context, and resets the last
 * two in a finally block.
 */
package kd.epm.epbs.business.model.openapi;

import static kd.epm.epbs.business.model.MemberFixture.sql;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.openapi.common.result.CustomApiResult;
import kd.epm.epbs.business.model.MemberFixture;
import kd.epm.epbs.common.openapi.bean.OpenApiRequest;

public class CommonDBExecuteWebApiServiceTest {

    /**
     * Builds one entry of the filter parameter from property, cp and value; for example
     * condition("level", ">", 1) asks for members whose level exceeds 1.
     */
    private static Map<String, Object> condition(String property, String cp, Object value) {
        Map<String, Object> condition = new HashMap<>();
        condition.put("property", property);
        condition.put("cp", cp);
        condition.put("value", value);
        return condition;
    }

    @Test
    @SuppressWarnings("unchecked")
    public void membersAreQueriedAndCountedForAnAppAdministratorOnly() {
        ThreadCache.clear();
        // m is the model id and the base of every other id here: member A is m + 11, the admin row
        // m + 98 and the user m + 99.
        long m = 9560010000L;
        MemberFixture f = new MemberFixture(m);
        // Puts member A at level 2 under the fixture root, so the dimension holds two members,
        // D<m> and A, to order by level.
        f.member(m + 11, "A", f.rootId, 2, "D" + m + "!A", true);
        OpenApiRequest request = new OpenApiRequest();
        request.addParam("formId", "epbs_structofcustom");
        request.addParam("appNum", "epbs");
        request.addParam("modelId", m);
        request.addParam("fields", "id,number");
        request.addParam("orderBy", "level");
        request.addParam("filter", Collections.singletonList(condition("dimension", "=", f.dimId)));
        // a user of its own, administrator of the app once the row below is in
        System.setProperty("epbs.user.id", String.valueOf(m + 99));
        RequestContext.set(new RequestContext());
        try {
            // No admin row exists yet for user m + 99, so the call fails with a status of false
            // instead of returning data.
            CustomApiResult<Object> refused = new CommonDBExecuteWebApiService().execute(request);
            assertFalse(refused.isStatus());
            assertEquals("non model function perm.", refused.getMessage());

            // Makes user m + 99 an administrator of the app epbs, so the same request now passes.
            sql("insert into t_perm_adminapp(fid, fuserid, fbizappid) values (?, ?, 'epbs')", m + 98, m + 99);
            List<Map<String, Object>> rows = (List<Map<String, Object>>) new CommonDBExecuteWebApiService().execute(request).getData();
            assertEquals(Arrays.asList("D" + m, "A"), Arrays.asList(rows.get(0).get("number"), rows.get(1).get("number")));
            // With start 1 and limit 1 the first row, D<m>, is skipped and one row is returned,
            // leaving only A.
            request.addParam("start", 1);
            request.addParam("limit", 1);
            rows = (List<Map<String, Object>>) new CommonDBExecuteWebApiService().execute(request).getData();
            assertEquals(Collections.singletonList("A"), Arrays.asList(rows.stream().map(r -> r.get("number")).toArray()));
            // With count set the data is a number instead of rows; the added level > 1 condition
            // leaves only A, so the count is 1.
            request.addParam("count", true);
            request.addParam("filter", Arrays.asList(condition("dimension", "=", f.dimId), condition("level", ">", 1)));
            assertEquals(1, new CommonDBExecuteWebApiService().execute(request).getData());
        } finally {
            // Done in finally so a failed assertion can't leave this user or context in place for
            // later tests.
            System.clearProperty("epbs.user.id");
            RequestContext.set(new RequestContext());
        }

        OpenApiRequest names = new OpenApiRequest();
        // values is a JSON string that maps a form id to the list of ids to resolve.
        names.addParam("values", "{\"epbs_structofcustom\":[" + (m + 11) + "]}");
        JSONObject json = JSONObject.parseObject((String) new QueryNameNumberDBWebApiService().execute(names).getData());
        assertEquals("A", QueryNameNumberDBWebApiService.resovleResult(json, "epbs_structofcustom", m + 11).getString("number"));
        // A request without values is refused with this message instead of data.
        assertEquals("params's values is null", new QueryNameNumberDBWebApiService().execute(new OpenApiRequest()).getMessage());
    }
}
