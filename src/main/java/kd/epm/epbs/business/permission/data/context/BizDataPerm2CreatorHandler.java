/*
 * Extends the default business data-permission handler so that records created by the current user
 * follow their own rule. When the user lacks full permission, the filter built by the parent
 * changes by permission type: for read-only and negative types it is narrowed to exclude the
 * user's own records, and for other types it is widened to also include them. The id-collection
 * path queries the form with that same filter, so both kinds of output follow one rule. The
 * creator field defaults to creator_id, and the setter can replace it.
 */
package kd.epm.epbs.business.permission.data.context;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.business.permission.bean.PermCollectionResult;
import kd.epm.epbs.business.permission.bean.PermQfilterResult;
import kd.epm.epbs.common.enums.DataPermTypeEnum;

public class BizDataPerm2CreatorHandler extends DefaultBizDataPermHandler {
    // 创建人字段名
    private String creatorField = "creator_id";

    public BizDataPerm2CreatorHandler() {
        super();
    }


    public void setCreatorField(String creatorField) {
        this.creatorField = creatorField;
    }

    // 只读和逆向权限排除本人创建的单据，其他权限附加本人创建的单据
    @Override
    protected PermQfilterResult formatQfilter(boolean hasAllPerm, Object srcCols) {
        PermQfilterResult result = super.formatQfilter(hasAllPerm, srcCols);
        if (!hasAllPerm) {
            if (_ctx.getDataPermType() == DataPermTypeEnum.ONLY_READ) {
                result.qFilter().and(getCreatorField(), "!=", _ctx.getUserId());
            } else if (isNegativeDirectionPerm()) {
                result.qFilter().and(getCreatorField(), "!=", _ctx.getUserId());
            } else {
                // The OR widens the parent's id-in filter, so a record the user created matches
                // even when its id was not authorised.
                result.qFilter().or(getCreatorField(), "=", _ctx.getUserId());
            }
        }
        return result;
    }

    protected String getCreatorField() {
        return creatorField;
    }

    @Override
    protected PermCollectionResult formCollection(boolean hasAllPerm, Collection srcCols) {
        // With full permission the parent's result is returned unchanged, and the creator rule
        // does not apply.
        if (hasAllPerm) {
            return super.formCollection(hasAllPerm, srcCols);
        }
        List<Long> rows = new ArrayList<>(10);
        // Pulls only the id column for every row that matches the creator-adjusted filter, so this
        // list also reflects the creator rule.
        try (DataSet dataSet = QueryServiceHelper.queryDataSet(getFormId(), getFormId(), "id",
                formatQfilter(hasAllPerm, srcCols).qFilter().toArray(), null, -1)) {
            dataSet.forEachRemaining((row) -> {
                // The creator OR can match rows outside the caller's ids, so they are filtered
                // again here. For example, a query returning ids 1, 2 and 3 with srcCols {2, 5}
                // yields [2]; a null srcCols keeps all three.
                if (srcCols == null || srcCols.contains(row.getLong("id"))) {
                    rows.add(row.getLong("id"));
                }
            });
        }

        return new PermCollectionResult(rows);
    }
}
