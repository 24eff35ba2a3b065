/*
 * Turns each dataset row into an OLAP update expression by filling the placeholders of a template,
 * collects all of them in memory, and sends the whole list in one call when the output closes.
 * apiInfo supplies the target service (cloud, appid, service, method) and the params map. The
 * expressions are added to that map as computeExpressions before it is serialized to JSON. A
 * failure is logged and, unless it is marked as not to be thrown, rethrown as a KDBizException.
 */
package kd.epm.epbs.business.dataengine.computing.outputs;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.algo.CustomizedOutput;
import kd.bos.algo.RowMeta;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.epm.epbs.common.error.CommonErrorCode;
import kd.epm.epbs.common.util.JSONUtils;

public class OlapOutput implements CustomizedOutput {

    public static final Log LOG = LogFactory.getLog(OlapOutput.class);

    private final String updateExpress;
    private final Map<String, Object> apiInfo;
    private final RowMeta rowMeta;

    private List<String> batchUpdate;

    public OlapOutput(String updateExpress, Map<String, Object> apiInfo, RowMeta rowMeta) {
        this.updateExpress = updateExpress;
        this.apiInfo = apiInfo;
        this.rowMeta = rowMeta;
    }

    public void open() {
        this.batchUpdate = new ArrayList<>();
    }

    public void write(Object[] objects) {

        // Rows with fewer values than the row meta has fields are dropped.
        if(null == objects || objects.length < rowMeta.getFieldCount()){
            return;
        }
        StringBuilder express = new StringBuilder();
        int from = 0;
        for (Object object : objects) {
            // Each "?" of updateExpress is replaced in turn by the next value, inserted literally.
            // For example, "x=? and y=?" with [1, "a"] gives "x=1 and y=a", and a
            // null value becomes "null".
            int idx = updateExpress.indexOf('?', from);
            if (idx < 0) {
                break;
            }
            express.append(updateExpress, from, idx).append(String.valueOf(object));
            from = idx + 1;
        }
        // Values beyond the last placeholder are ignored, and if there are more placeholders than
        // values, the rest stay as literal question marks.
        express.append(updateExpress.substring(from));
        this.batchUpdate.add(express.toString());
    }

    public void close() {
        try {
            // The params map held inside apiInfo itself receives the expression list.
            Map<String,Object> params = (Map<String,Object>)this.apiInfo.get("params");
            params.put("computeExpressions", (Object)batchUpdate);
            DispatchServiceHelper.invokeBizService((String)this.apiInfo.get("cloud"),
                    (String)this.apiInfo.get("appid"),
                    (String)this.apiInfo.get("service"),
                    (String)this.apiInfo.get("method"),
                    new Object[]{JSONUtils.toString(params)});
        }catch (Exception e){
            LOG.error("执行Olap写入失败",e);
            if(throwEx(e)){
                throw new KDBizException(e.getMessage());
            }
        }
    }

    private boolean throwEx(Exception e) {
        // Only a KDBizException carrying the NO_THROW_ERROR code is swallowed; every other
        // exception is rethrown.
        return !(e instanceof KDBizException) || !CommonErrorCode.NO_THROW_ERROR.getErrorCode().equals(((KDBizException) e).getErrorCode().getCode());
    }

    @Override
    public RowMeta getRowMeta() {
        return rowMeta;
    }

    public boolean isSingleParallel() {
        return false;
    }
}
