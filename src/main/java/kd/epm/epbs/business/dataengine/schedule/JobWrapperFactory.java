/*
 * Maps each JobTypeEnum name to one shared wrapper instance; the map is filled once in the static
 * block with five types. factory looks a type up by enum name and returns null for any type not
 * registered there.
 */
package kd.epm.epbs.business.dataengine.schedule;

import java.util.HashMap;
import java.util.Map;

import kd.epm.epbs.business.dataengine.enums.schedule.JobTypeEnum;

public class JobWrapperFactory {
    private static final Map<String, JobWrapper> wrapperImpls = new HashMap<>(8);
    static {
        wrapperImpls.put(JobTypeEnum.LINKED.name(), LinkedJob.getInstance());
        wrapperImpls.put(JobTypeEnum.SINGLE.name(), SingleJob.getInstance());
        wrapperImpls.put(JobTypeEnum.RULE.name(), RuleJob.getInstance());
        wrapperImpls.put(JobTypeEnum.QUERY.name(), QueryJob.getInstance());
        wrapperImpls.put(JobTypeEnum.JOIN.name(), JoinJob.getInstance());
    }

    public static JobWrapper factory(JobTypeEnum typeEnum) {
        return wrapperImpls.get(typeEnum.name());
    }
}
