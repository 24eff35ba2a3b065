// A calling application's stand-in: the year-and-period picker parameter a form plug-in of the
// suite builds for the year and period dimensions of its model.
package host.caller.epbs;

import kd.epm.epbs.business.model.f7.PeriodMemberF7Parameter;

public class EpbsPeriodMemberF7Parameter extends PeriodMemberF7Parameter {

    private static final long serialVersionUID = 1L;

    public EpbsPeriodMemberF7Parameter(Long modelId, String yearDimNumber, String periodDimNumber) {
        super(modelId, yearDimNumber, periodDimNumber);
    }
}
