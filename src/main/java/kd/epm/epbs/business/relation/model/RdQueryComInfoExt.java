/*
 * Adds nothing to RdQueryComInfo; both constructors forward their arguments to the parent's.
 */
package kd.epm.epbs.business.relation.model;

public class RdQueryComInfoExt extends RdQueryComInfo {
    public RdQueryComInfoExt(Long modelId, String bizModelNumber) {
        super(modelId, bizModelNumber);
    }

    public RdQueryComInfoExt(Long modelId, Long bizModelId) {
        super(modelId, bizModelId);
    }
}
