/*
 * A single executable rule: script info plus a rule type, id and business model id. Rules order
 * themselves by priority, and the model helpers resolve the business model and its OLAP connection
 * through the model cache.
 */
package kd.epm.epbs.business.rules.api;

import kd.bos.olap.dataSources.OlapConnection;
import kd.bos.script.ScriptInfo;
import kd.epm.epbs.common.enums.RuleTypeEnum;
import kd.epm.epbs.common.model.bean.BizModelBean;
import kd.epm.epbs.common.model.cache.EpbsModelCacheHelper;

import org.jetbrains.annotations.NotNull;

public interface Rule extends ScriptInfo,Comparable<Rule> {


    /**
     * Unless this is overridden, all rules share this priority and so compare as equal.
     */
    default int getPriority(){
        return Integer.MAX_VALUE -1;
    }

    default int compareTo(@NotNull Rule o){
        return Integer.compare(getPriority(),o.getPriority());
    }


    long getBizModelId();


    default BizModelBean getBizModel(long modelId){
        return EpbsModelCacheHelper.get(modelId).getBizModelById(getBizModelId());
    }

    default OlapConnection getOlapConnection(long modelId){
       return getBizModel(modelId).getOlapConnection();
    }


    RuleTypeEnum getRuleType();

    long getId();
}
