/*
 * Extends OutputEntity with four numeric settings: a job type and three ids. The constructor
 * passes the action, output type and row metadata straight to the parent.
 */
package kd.epm.epbs.business.rules.models;

import kd.epm.epbs.business.dataengine.enums.schedule.OutputTypeEnum;
import kd.epm.epbs.business.dataengine.schedule.entity.OutputEntity;
import kd.epm.epbs.business.dataengine.schedule.entity.RowMetaEntity;

public class RuleOutputEntity extends OutputEntity {

    private static final long serialVersionUID = -8472223796625982983L;
    /**
     * These primitive fields start at 0 and have no unset marker, so a value that was never set
     * looks the same as an explicit 0.
     */
    private int ruleJobType;
    /**
     * Only this field is protected, so subclasses may read or write it without going through the
     * accessors.
     */
    protected long dataModelId;
    private long model;
    private long bizModel;
    
    public RuleOutputEntity( String action, OutputTypeEnum outputTypeEnum, RowMetaEntity[] rowMeta ) {
        super( action, outputTypeEnum, rowMeta );
        
    }

    
    public int getRuleJobType() {
        return ruleJobType;
    }

    public void setRuleJobType( int ruleJobType ) {
        this.ruleJobType = ruleJobType;
    }


    public long getDataModelId() {
        return dataModelId;
    }


    public void setDataModelId( long dataModelId ) {
        this.dataModelId = dataModelId;
    }
    public long getModel() {
        return model;
    }

    public void setModel( long model ) {
        this.model = model;
    }

    public long getBizModel() {
        return bizModel;
    }

    public void setBizModel( long bizModel ) {
        this.bizModel = bizModel;
    }
    
}
