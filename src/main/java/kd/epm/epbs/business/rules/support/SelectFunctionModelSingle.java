/*
 * Specializes the select-function model for exactly one relation model. The whole relationModels
 * string is kept as the model number, isSingleModel always reports true, and a non-blank join is
 * rejected with a RuleException before the inherited join handling runs.
 */
package kd.epm.epbs.business.rules.support;

import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.epm.epbs.business.mservice.EPDMFilter;
import kd.epm.epbs.business.rules.exception.RuleException;
import kd.epm.epbs.common.util.StringUtils;

@SuppressWarnings("all")
public class SelectFunctionModelSingle extends AbstractSelectFunctionModel {

    private final String relationModel;

    public SelectFunctionModelSingle(String relationModels, String selectColumns, String join, String where, String groupBy) {
        super(relationModels, selectColumns, join, where, groupBy);
        // The argument is stored unchanged, so the string is returned as one model number even if
        // it holds several names.
        this.relationModel = relationModels;
    }

    @Override
    protected String getRelationModelNumber() {
        return this.relationModel;
    }

    @Override
    protected boolean isSingleModel() {
        return true;
    }

    @Override
    protected List<EPDMFilter> formatJoin(){
        if(StringUtils.isNotBlank(join)){
            //单个模型不支持JOIN参数
            throw new RuleException(ResManager.loadKDString("单个模型不支持JOIN参数，请检查。","SelectFunctionModelSingle_1","epm-epbs-business", new Object[0])) ;
        }
        // Only a blank join reaches the inherited parsing.
        return super.formatJoin();
    }
}
