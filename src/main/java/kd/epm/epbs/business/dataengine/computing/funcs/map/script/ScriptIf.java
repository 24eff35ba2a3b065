/*
 * Returns one of two parameter values depending on whether the current row passes a filter
 * condition.
 */
package kd.epm.epbs.business.dataengine.computing.funcs.map.script;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kd.bos.algox.RowX;
import kd.bos.orm.query.QFilter;
import kd.epm.epbs.common.util.epdm.DataSetRowUtil;

public class ScriptIf extends AbsScript {
    @Override
    public Object exec(ScriptExpress express, RowX rowX, ScriptMapFunction mapFunction) {
        String condition = express.getExpress();

        List<Object> params = new ArrayList<>(8);
        // Each ? in the condition consumes the next parameter as a bound value, in order. The
        // parameter after those is the true branch and the one after that is the false branch. For
        // the condition a > ? with params x, t, f there is one placeholder, so idx is 1 and the
        // result is t when the row passes, f otherwise.
        String tmpString = condition + "abc";
        int pos = tmpString.indexOf("?");
        int idx = 0;
        while (pos >= 0) {
            params.add(mapFunction.getValue(express.getParams()[idx], rowX, mapFunction.getMapEnv()));
            idx += 1;
            tmpString = tmpString.substring(pos + 1);
            pos = tmpString.indexOf("?");
        }
        List<QFilter> filters = Collections.singletonList(QFilter.of(condition, params.toArray(new Object[0])));
        if (!DataSetRowUtil.filter(rowX.values(), filters, mapFunction.getInMetaPlus())) {
            idx += 1;
        }
        return mapFunction.getValue(express.getParams()[idx], rowX, mapFunction.getMapEnv());
    }
}
