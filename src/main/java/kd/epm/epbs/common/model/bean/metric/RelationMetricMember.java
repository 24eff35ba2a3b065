package kd.epm.epbs.common.model.bean.metric;

import kd.epm.epbs.common.model.bean.IBizModelDim;
import kd.epm.epbs.common.model.bean.MemberBean;

/**
 * A measure of a relation model as a member of its metric dimension.
 */
public class RelationMetricMember extends MemberBean {

    private static final long serialVersionUID = 1L;

    private final boolean dynamicCalcMetric;

    public RelationMetricMember(IBizModelDim metric, MemberBean parent) {
        super(metric.getId(), metric.getNumber(), parent, 0L, 0L, 0L);
        setName(metric.getName());
        this.dynamicCalcMetric = metric.isDynamicCalcMetric();
    }

    public boolean isDynamicCalcMetric() {
        return dynamicCalcMetric;
    }
}
