/*
 * Holds the start and end year, month and day of a period member read from an import sheet. Months
 * should be set before days, because setStartDay and setEndDay clamp the day against the month
 * already stored. An empty month or day throws KDBizException with a localized message. Year cells
 * are reduced to one of three PeriodYearEnum values by looking for "(value)" markers.
 */
package kd.epm.epbs.business.model.view.bean.vo;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.util.StringUtils;
import kd.epm.epbs.common.enums.model.PeriodYearEnum;

public class PeriodMemberExcelVO extends MemberExcelVO{

    private String startYear;
    private String startMonth;
    private String startDay;
    private String endYear;
    private String endMonth;

    /**
    * 获得 开始年
    * @return startYear
    */
    public String getStartYear() {
        return startYear;
    }
    /**
    * 设置 startYear
    * @param startYear
    */
    public void setStartYear(String startYear) {
        this.startYear = startYear;
    }
    /**
    * 获得 开始月
    * @return startMonth
    */
    public String getStartMonth() {
        return startMonth;
    }
    /**
    * 设置 startMonth
    * @param startMonth
    */
    public void setStartMonth(String startMonth) {
        // An empty start month is rejected here, before any day is set against it.
        if (StringUtils.isEmpty(startMonth)) {
            throw new KDBizException(ResManager.loadKDString("开始月必填。", "PeriodMemberExcelVO_3", "epm-epbs-business", new Object[0]));
        }
        this.startMonth = startMonth;
    }
    /**
    * 获得 开始日
    * @return startDay
    */
    public String getStartDay() {
        return startDay;
    }
    /**
    * 设置 startDay
    * @param startDay
    */
    public void setStartDay(String startDay) {

        // Reads the stored start month. If setStartMonth has not run, the month is null, no
        // clamping happens, and the day is kept as given.
        this.startDay = getDay(startDay, this.startMonth, true);
    }

    /**
     * Clamps the day by plain text comparison. "31" in months 4, 6, 9 or 11 becomes "30", and "30"
     * or "31" in month "2" becomes "29", whatever the year. Forms such as "04" or "031" match
     * nothing and pass through unchanged, and no numeric range check is made.
     */
    private String getDay(String day, String month, Boolean isStart) {
        if (StringUtils.isEmpty(day)) {
            if (isStart) {
                throw new KDBizException(ResManager.loadKDString("开始日必填。", "PeriodMemberExcelVO_1", "epm-epbs-business", new Object[0]));
            } else {
                throw new KDBizException(ResManager.loadKDString("结束日必填。", "PeriodMemberExcelVO_2", "epm-epbs-business", new Object[0]));
            }
        }

        if ("31".equals(day) && org.apache.commons.lang3.StringUtils.equalsAny(month, "4", "6", "9", "11")) {
            day = "30";
        }

        if ("2".equals(month) && org.apache.commons.lang3.StringUtils.equalsAny(day,  "30", "31")) {
            day = "29";
        }

        return day;
    }
    /**
    * 获得 结束年
    * @return endYear
    */
    public String getEndYear() {
        return endYear;
    }
    /**
    * 设置 endYear
    * @param endYear
    */
    public void setEndYear(String endYear) {
        this.endYear = endYear;
    }
    /**
    * 获得 结束月
    * @return endMonth
    */
    public String getEndMonth() {
        return endMonth;
    }
    /**
    * 设置 endMonth
    * @param endMonth
    */
    public void setEndMonth(String endMonth) {
        if (StringUtils.isEmpty(endMonth)) {
            throw new KDBizException(ResManager.loadKDString("结束月必填。", "PeriodMemberExcelVO_4", "epm-epbs-business", new Object[0]));
        }
        this.endMonth = endMonth;
    }
    /**
    * 获得 结束日
    * @return endDay
    */
    public String getEndDay() {
        return endDay;
    }
    private String endDay;
    /**
    * 设置 endDay
    * @param endDay
    */
    public void setEndDay(String endDay) {
        // Clamps against endMonth, so setEndMonth should run first, just as with the start day.
        this.endDay = getDay(endDay, this.endMonth, false);
    }

    /**
     * 开始年转换
     * @param yearStr
     */
    public void transStartYear(String yearStr){
        this.setStartYear(transYear(yearStr));
    }

    public void transEndYear(String yearStr){
        this.setEndYear(transYear(yearStr));
    }

    /**
     * Empty text, or text with the current-year marker, gives the current year; the next-year and
     * last-year markers are checked after that. Because the current year is tested first, a cell
     * holding both current and next markers becomes current, and unmatched text also falls back to
     * current.
     */
    protected String transYear(String yearStr){
        if(StringUtils.isEmpty(yearStr) || yearStr.contains("(" + PeriodYearEnum.CURRENT_YEAR.getValue() + ")")){
            return PeriodYearEnum.CURRENT_YEAR.getValue();
        }else if(yearStr.contains("(" + PeriodYearEnum.NEXT_YEAR.getValue() + ")")){
            return PeriodYearEnum.NEXT_YEAR.getValue();
        }else if(yearStr.contains("(" + PeriodYearEnum.LAST_YEAR.getValue() + ")")){
            return PeriodYearEnum.LAST_YEAR.getValue();
        }
        return PeriodYearEnum.CURRENT_YEAR.getValue();
    }
}
