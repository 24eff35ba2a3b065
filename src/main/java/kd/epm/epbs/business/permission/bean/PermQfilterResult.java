/*
 * Permission result whose payload is a QFilter.
 */
package kd.epm.epbs.business.permission.bean;

import kd.bos.orm.query.QFilter;

public class PermQfilterResult extends AbstractPermResult<QFilter> {


    public PermQfilterResult(boolean hasAllPerm, QFilter data) {
        super(hasAllPerm, data);
    }

    public PermQfilterResult(QFilter data) {
        super(data);
    }

    /**
     * Returns the stored filter as is, including null.
     */
    public QFilter qFilter(){
      return getData();
    };
}
