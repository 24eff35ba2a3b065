/*
 * Extends the database output node with an ordered list of SQL parameter field names. buildRowMeta
 * first builds the row meta through the parent class, then reads "sqlParams" and checks each name
 * against that row meta. buildAlgoOutput passes those names to a SelfDbOutput, using the update or
 * insert statement chosen by the save type. buildRowMeta must run before buildAlgoOutput for the
 * names to be filled in.
 */
package kd.epm.epbs.business.dataengine.schedule.dag;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.algo.Output;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.util.StringUtils;
import kd.epm.epbs.business.dataengine.computing.outputs.SelfDbOutput;
import kd.epm.epbs.business.dataengine.enums.schedule.DbOutputSaveTypeEnum;

public class SelfDbOutputNode extends DbOutputNode {

    /**
     * Stays null when the JSON has no "sqlParams" array or an empty one, and SelfDbOutput then
     * receives null.
     */
    private String[] sqlParams = null;

    @Override
    public RowMeta buildRowMeta(JSONObject jsonObject) {
        // The super call fills the inherited rowMeta field that the lookups below use, so its
        // return value is not needed.
        super.buildRowMeta(jsonObject);
        JSONArray jArray = jsonObject.getJSONArray("sqlParams");
        if (null != jArray && !jArray.isEmpty()) {
            int size = jArray.size();
            sqlParams = new String[size];
            for (int i = 0; i < size; i++) {
                // An empty entry fails the whole configuration; non-empty entries are trimmed, so
                // " amount " is looked up and stored as "amount".
                if (StringUtils.isEmpty(jArray.getString(i))) {
                    throw new KDBizException(ResManager.loadKDString("SELFDB输出类型paramFields配置存在空项。",
                            "SelfDbOutputNode_1", "epm-epml-business", new Object[0]));
                }
                sqlParams[i] = jArray.getString(i).trim();
                int idx = rowMeta.getFieldIndex(sqlParams[i], false);
                // A negative index means the name is not a column of the row meta, and the error
                // message names the offending field.
                if (idx < 0) {
                    throw new KDBizException(String.format(ResManager.loadKDString("SELFDB输出类型paramFields配置项%s，在RowMeta未定义。",
                            "SelfDbOutputNode_2", "epm-epml-business", new Object[0]), sqlParams[i]));
                }
            }
        }
        return rowMeta;
    }

    @Override
    public Output buildAlgoOutput() {
        // Any save type other than UPDATE, null included, uses the insert statement.
        if (type == DbOutputSaveTypeEnum.UPDATE) {
            return new SelfDbOutput(routeKey, update, rowMeta, sqlParams);
        }
        return new SelfDbOutput(routeKey, insert, rowMeta, sqlParams);
    }
}
