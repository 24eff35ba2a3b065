/*
 * Database output for rule jobs that adds a data model id and a rule job type to the parent's JSON
 * configuration. When the job type equals the INSERT or UPDATE code, it sets the save type. For
 * INSERT, buildAlgoOutput builds an OrmInsertOutput against the data model and table; every other
 * case uses the parent's output.
 */
package kd.epm.epbs.business.dataengine.schedule.dag;

import com.alibaba.fastjson.JSONObject;

import kd.bos.algo.Output;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.epm.epbs.business.dataengine.computing.outputs.OrmInsertOutput;
import kd.epm.epbs.business.dataengine.enums.schedule.DbOutputSaveTypeEnum;
import kd.epm.epbs.business.rules.enums.RuleJobUpdateTypeEnum;

public class RuleDbOutputNode extends DbOutputNode {

    private static final long serialVersionUID = 8206860178347573202L;

    private Long dataModelId;

    private Integer ruleJobType;

    @Override
    public RowMeta buildRowMeta(JSONObject jsonObject) {
        RowMeta rowMeta = super.buildRowMeta(jsonObject);
        // Runs after the parent's parsing, so a matching job type is the last value written to
        // type.
        overrideType(jsonObject);
        return rowMeta;
    }

    /**
     * Reads "dataModelId" and "ruleJobType" as nullable values; a missing type, or one matching
     * neither code, leaves type untouched.
     */
    protected void overrideType(JSONObject jsonObject) {
        this.setDataModelId(jsonObject.getLong("dataModelId"));
        this.setRuleJobType(jsonObject.getInteger("ruleJobType"));
        if (ruleJobType != null) {
            if (ruleJobType == RuleJobUpdateTypeEnum.INSERT.getType()) {
                this.type = DbOutputSaveTypeEnum.INSERT;
            }
            if (ruleJobType == RuleJobUpdateTypeEnum.UPDATE.getType()) {
                this.type = DbOutputSaveTypeEnum.UPDATE;
            }
        }
    }

    @Override
    public Output buildAlgoOutput() {
        // An INSERT job needs a non-null, non-zero data model id, otherwise the build throws; for
        // example, dataModelId 0 on an INSERT job fails here.
        if (this.ruleJobType != null && this.ruleJobType == RuleJobUpdateTypeEnum.INSERT.getType()) {
            if (this.dataModelId == null || this.dataModelId == 0) {
                throw new KDBizException(ResManager.loadKDString("模型%s无效，无法构造输出任务。", "RuleDbOutputNode_1", "epm-epbs-business",
                        this.dataModelId));
            }
            return new OrmInsertOutput(this.dataModelId, this.table, this.rowMeta);
        } else {
            return super.buildAlgoOutput();
        }
    }

    public Long getDataModelId() {
        return dataModelId;
    }

    public Integer getRuleJobType() {
        return ruleJobType;
    }

    /**
     * These setters are protected, so the values come from the JSON or from subclasses.
     */
    protected void setDataModelId(Long dataModelId) {
        this.dataModelId = dataModelId;
    }

    protected void setRuleJobType(Integer ruleJobType) {
        this.ruleJobType = ruleJobType;
    }
}
