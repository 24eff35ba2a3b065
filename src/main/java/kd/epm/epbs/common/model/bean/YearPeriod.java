package kd.epm.epbs.common.model.bean;

import java.io.Serializable;

/**
 * A period of a year chosen together: the year member, the period member and the year's number.
 */
public class YearPeriod implements Serializable {

    private static final long serialVersionUID = 1L;

    private final Long yearId;

    private final Long periodId;

    private String yearNumber;

    public YearPeriod(Long yearId, Long periodId) {
        this.yearId = yearId;
        this.periodId = periodId;
    }

    public Long getYearId() {
        return yearId;
    }

    public Long getPeriodId() {
        return periodId;
    }

    public String getYearNumber() {
        return yearNumber;
    }

    public void setYearNumber(String yearNumber) {
        this.yearNumber = yearNumber;
    }
}
