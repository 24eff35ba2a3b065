/*
 * Feeds the computing job with rows from the MDD query service. The constructor reads a serialized
 * MDDRequest string from params under key_mddRequest, fails when that string is empty, and
 * deserializes it. createIterator hands the request to EPDMMDDQueryService and iterates over the
 * returned list.
 */
package kd.epm.epbs.business.dataengine.computing.inputs;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.algo.CustomizedInput;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.epm.epbs.business.dataengine.EPDMMDDQueryService;
import kd.epm.epbs.business.dataengine.MDDRequest;
import kd.epm.epbs.common.util.D;
import kd.epm.epbs.common.util.ObjectSerialUtil;
import kd.epm.epbs.common.util.StringUtils;

public class MDDInput implements CustomizedInput {
    public static final String key_mddRequest = "mddRequest";
    private final RowMeta rowMeta;
    private MDDRequest mddRequest;

    public MDDInput(Map<String, Object> linkCfg, Map<String, Object> params, RowMeta rowMeta) {
        // params itself must be non-null, because the request string is read from it directly.
        String json = D.s(params.get(key_mddRequest));
        if (StringUtils.isEmpty(json)) {
            throw new KDBizException(ResManager.loadKDString("MDDInput输入类型的查询条件信息不能为空。", "MDDInput_1", "epm-epml-business", new Object[0]));
        }
        this.rowMeta = rowMeta;
        mddRequest = (MDDRequest) ObjectSerialUtil.deSerializedBytes(json);

    }

    @Override
    public Iterator<Object[]> createIterator() {
        // The query runs again on every createIterator call, and all of its rows are held in
        // memory.
        List<Object[]> rows = EPDMMDDQueryService.get().queryData(mddRequest);
        return rows.listIterator();
    }

    @Override
    public void close() {

    }

    @Override
    public RowMeta getRowMeta() {
        return this.rowMeta;
    }

}
