/*
 * Save service variant whose update filter is always empty and whose delete filters can be
 * supplied beforehand through a setter, falling back to the parent's filter building when none are
 * set.
 */
package kd.epm.epbs.business.relation;

import java.util.ArrayList;
import java.util.List;

import kd.epm.epbs.business.mservice.EPDMFilter;
import kd.epm.epbs.business.relation.model.RdRow;

public class RdRuleSaveService extends RdSaveService {

  private List<EPDMFilter> deleteFilters;

  @Override
  protected List<EPDMFilter> buildUpdateFilter(RdRow row) {
    return new ArrayList<>();
  }

  @Override
  protected <T> List<EPDMFilter> buildDeleteFilter(List<RdRow> deleteRows) {
    // A set list, even an empty one, is returned unchanged; only null falls back to the parent.
    List<EPDMFilter> epdmFilters = this.getDeleteFilters();
    if (epdmFilters == null) {
      return super.buildDeleteFilter(deleteRows);
    }
    return epdmFilters;
  }

  public List<EPDMFilter> getDeleteFilters() {
    return deleteFilters;
  }

  public void setDeleteFilters(List<EPDMFilter> deleteFilters) {
    this.deleteFilters = deleteFilters;
  }
}
