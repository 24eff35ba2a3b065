/*
 * Request that carries a JSON payload and a list of function environments for a business union
 * query. The constructor gives it a fresh pager and the current user's id. session() builds the
 * session key from the JSON and that user id once, then reuses it.
 */
package kd.epm.epbs.business.mservice;

import java.util.List;

import kd.epm.epbs.business.dataengine.computing.FuncEnv;
import kd.epm.epbs.common.util.StringUtils;
import kd.epm.epbs.common.util.UserUtils;
import kd.epm.epbs.common.util.epdm.EtlUtil;

public class BizUnionJsonRequest extends BizDataModelRequest {
    private static final long serialVersionUID = 4085714426344814119L;

    private String json;
    private List<FuncEnv> envs;

    public BizUnionJsonRequest(String json) {
        this.json = json;
        this.pager = new Pager();
        this.userId = UserUtils.getUserId()+"";
    }

    @Override
    public String session() {
        if(StringUtils.isNotEmpty(session)) {
            return session;
        }
        // The JSON and the user id are hashed together, so the same JSON sent by two users gives
        // two different sessions. The result is stored in session, so calling setJson after the
        // first session() call does not change the key.
        String[] arr = EtlUtil.hash(new String[]{this.json, this.userId});
        session = arr[0]+"-"+arr[1];
        return session;
    }

    public String getJson() {
        return json;
    }

    public void setJson(String json) {
        this.json = json;
    }

    public List<FuncEnv> getEnvs() {
        return envs;
    }

    public void setEnvs(List<FuncEnv> envs) {
        this.envs = envs;
    }
}
