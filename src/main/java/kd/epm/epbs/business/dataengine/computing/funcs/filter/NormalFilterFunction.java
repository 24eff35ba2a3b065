/*
 * Filter that compiles the expression's condition into a QFilter once at construction. It then
 * tests each row's values against it through DataSetRowUtil, using an extended view of the
 * dataset's row metadata.
 */
package kd.epm.epbs.business.dataengine.computing.funcs.filter;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.RowMeta;
import kd.bos.algox.RowX;
import kd.bos.orm.query.QFilter;
import kd.epm.epbs.business.dataengine.computing.FuncEnv;
import kd.epm.epbs.business.dataengine.computing.FuncParam;
import kd.epm.epbs.business.dataengine.enums.computing.FuncParamRefEnum;
import kd.epm.epbs.common.database.RowMetaPlus;
import kd.epm.epbs.common.util.epdm.DataSetRowUtil;

public class NormalFilterFunction extends AbsFilterFunction {


    private final RowMetaPlus rowMeta;

    private final List<QFilter> filters;

    public NormalFilterFunction(RowMeta rowMeta, FilterExpress express, String jobName) {
        super(express, jobName);

        sourceRowMeta = rowMeta;
        this.rowMeta = RowMetaPlus.form(rowMeta);

        String condition = express.getCondition();
        FuncParam[] params = express.getParams();

        filters = new ArrayList<>(4);

        // Without parameters the condition is used as is; otherwise each parameter fills one
        // positional argument of the condition, in array order.
        if (null == params || params.length == 0)
            filters.add(QFilter.of(condition));
        else {
            Object[] objects = new Object[params.length];

            for (int i = 0; i < params.length; i++) {
                FuncParamRefEnum ref = params[i].getRef();

                // environment references resolve to the env value when present
                if (ref == FuncParamRefEnum.ENV && getMapEnv() != null) {

                    // The parameter value serves as the env key; an unknown key falls back to the
                    // raw value, so a missing env entry does not fail construction.
                    String key = params[i].getValue().toString();
                    FuncEnv funcEnv = getMapEnv().get(key);
                    if (funcEnv != null) {
                        objects[i] = funcEnv.getValue();
                    } else

                        objects[i] = params[i].getValue();
                } else
                    objects[i] = params[i].getValue();
            }
            filters.add(QFilter.of(condition, objects));
        }

    }


    @Override
    public boolean process(RowX rowX) {

        // Evaluated per row against the prebuilt filter list, so the condition is not reparsed for
        // each row.
        return DataSetRowUtil.filter(rowX.values(), filters, rowMeta);
    }
}
