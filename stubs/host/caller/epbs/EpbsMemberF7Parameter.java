// A calling application's stand-in: the member picker parameter a form plug-in of the suite builds
// for a dimension of its model; its list shows the members the caller preselected.
package host.caller.epbs;

import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.epm.epbs.business.model.f7.MemberF7Parameter;
import kd.epm.epbs.common.member.f7.SelectedData;

public class EpbsMemberF7Parameter extends MemberF7Parameter {

    private static final long serialVersionUID = 1L;

    public EpbsMemberF7Parameter(Long modelId, String dimensionNumber) {
        super(modelId, dimensionNumber);
    }

    @Override
    public ListSelectedRowCollection selectedListRows() {
        ListSelectedRowCollection rows = new ListSelectedRowCollection();
        if (getSelectedMembers() != null) {
            for (SelectedData selectedData : getSelectedMembers()) {
                rows.add(new ListSelectedRow(selectedData.getId()));
            }
        }
        return rows;
    }
}
