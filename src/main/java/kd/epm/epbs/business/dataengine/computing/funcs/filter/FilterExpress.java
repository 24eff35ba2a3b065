/*
 * Filter expression settings read by the filter functions: a condition string, a partition count
 * and a target partition index, plus unions.
 */
package kd.epm.epbs.business.dataengine.computing.funcs.filter;

import kd.epm.epbs.business.dataengine.computing.AbsFuncExpress;
import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class FilterExpress extends AbsFuncExpress {
    private String condition;

    private String unions;
    private int partitions;
    private int index;
}
