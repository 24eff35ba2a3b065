/*
 * Groups the model id, cube number and OLAP commands of one audited operation. All three fields
 * are final and are set only by the constructor.
 */
package kd.epm.epbs.business.log.audit;

import java.util.List;

import kd.bos.olap.dataSources.CommandInfo;

/**
 * 审计日志上下文：体系、立方体、多维指令
 */
public class OlapAuditContext {

    private final Long modelId;

    private final String cubeNumber;

    private final List<CommandInfo> commandInfos;

    public OlapAuditContext(Long modelId, String cubeNumber, List<CommandInfo> commandInfos) {
        this.modelId = modelId;
        this.cubeNumber = cubeNumber;
        // The list is kept by reference, not copied, so later changes the caller makes to it show
        // through getCommandInfos.
        this.commandInfos = commandInfos;
    }

    public Long getModelId() {
        return modelId;
    }

    public String getCubeNumber() {
        return cubeNumber;
    }

    public List<CommandInfo> getCommandInfos() {
        return commandInfos;
    }
}
