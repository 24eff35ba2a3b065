/*
 * Configures a database output that needs a link identifier and an optional list of parameter
 * field names, on top of the base route, table and statement setup. It passes all of these, with
 * the chosen statement, to BalanceDbOutput. buildRowMeta fills every value buildAlgoOutput reads,
 * so it must run first.
 */
package kd.epm.epbs.business.dataengine.schedule.dag;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.algo.Output;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.util.StringUtils;
import kd.epm.epbs.business.dataengine.computing.outputs.BalanceDbOutput;
import kd.epm.epbs.business.dataengine.enums.schedule.DbOutputSaveTypeEnum;

public class BalanceDbOutputNode extends DbOutputNode{

    private String link;
    private String[] sqlParams = null;


    @Override
    public RowMeta buildRowMeta(JSONObject jsonObject) {
        // Runs the base parsing first so that routeKey, update, type, table, insert and rowMeta
        // are set. The parameter check below looks names up in that rowMeta.
        super.buildRowMeta(jsonObject);
        link = jsonObject.getString("link");
        if(StringUtils.isEmpty(link)){
            throw new KDBizException( ResManager.loadKDString("请配置Output的数据连接标识。","BalanceDbOutputNode_3",
                    "epm-epml-business", new Object[0]));
        }
        JSONArray jArray = jsonObject.getJSONArray("sqlParams");
        // A missing or empty sqlParams array leaves sqlParams null. Each entry must be non-empty
        // and, after trimming, name a field of rowMeta, or the parse fails; for example [" fid "]
        // is stored as "fid".
        if(null != jArray && !jArray.isEmpty()){
            int size = jArray.size();
            sqlParams =new String[size];
            int idx;
            for(int i=0;i<size;i++){
                if(StringUtils.isEmpty(jArray.getString(i))){
                    throw new KDBizException( ResManager.loadKDString(
                            "BalanceDb输出类型paramFields配置存在空项。","BalanceDbOutputNode_1",
                            "epm-epml-business", new Object[0]));
                }
                sqlParams[i] = jArray.getString(i).trim();
                idx = rowMeta.getFieldIndex(sqlParams[i],false);
                if(idx < 0){
                    throw  new KDBizException(String.format(ResManager.loadKDString(
                            "BalanceDb输出类型paramFields配置项%s，在RowMeta未定义。","BalanceDbOutputNode_2",
                    "epm-epml-business", new Object[0]), sqlParams[i]));
                }
            }
        }
        return rowMeta;
    }

    @Override
    public Output buildAlgoOutput() {
        // The UPDATE type passes the configured update text and the other type passes the
        // generated INSERT. Both paths hand over the full rowMeta rather than insertMeta.
        if(type == DbOutputSaveTypeEnum.UPDATE){
            return  new BalanceDbOutput(link,routeKey,update,table,rowMeta,sqlParams);
        }else {
            return  new BalanceDbOutput(link,routeKey,insert,table,rowMeta, sqlParams);
        }
    }
}
