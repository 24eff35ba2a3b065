/*
 * Holds one exchange rate row for a period and rate plan: the currency pair, the period-end,
 * average and user-defined rates, precision, and who last changed it and when. ExchangeRateHelper
 * fills it from query rows and stores it in maps kept in a shared temporary cache, and the class
 * is Serializable.
 */
package kd.epm.epbs.business.check;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Date;

public class ExchangeRate implements Serializable {
    private static final long serialVersionUID = 1L;
    private Long id;
    private String sourceCurrency;
    private String targetCurrency;
    /**
     * The three rate kinds are kept side by side; this class does not choose which one applies.
     */
    private BigDecimal periodEndRate;
    private BigDecimal averageRate;
    private BigDecimal userDefineRate;
    private Integer precision;
    /**
     * Period and rate plan are each kept as both id and number, copied from the joined period and
     * rateplan fields.
     */
    private Long periodId;
    private String periodNum;
    private Long ratePlanId;
    private String ratePlanNum;
    /**
     * Holds the modifier's name, not an id.
     */
    private String modifyName;
    private Date modifyTime;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getSourceCurrency() {
        return sourceCurrency;
    }

    public void setSourceCurrency(String sourceCurrency) {
        this.sourceCurrency = sourceCurrency;
    }

    public String getTargetCurrency() {
        return targetCurrency;
    }

    public void setTargetCurrency(String targetCurrency) {
        this.targetCurrency = targetCurrency;
    }

    public BigDecimal getPeriodEndRate() {
        return periodEndRate;
    }

    public void setPeriodEndRate(BigDecimal periodEndRate) {
        this.periodEndRate = periodEndRate;
    }

    public BigDecimal getAverageRate() {
        return averageRate;
    }

    public void setAverageRate(BigDecimal averageRate) {
        this.averageRate = averageRate;
    }

    public BigDecimal getUserDefineRate() {
        return userDefineRate;
    }

    public void setUserDefineRate(BigDecimal userDefineRate) {
        this.userDefineRate = userDefineRate;
    }

    public Integer getPrecision() {
        return precision;
    }

    public void setPrecision(Integer precision) {
        this.precision = precision;
    }

    public Long getPeriodId() {
        return periodId;
    }

    public void setPeriodId(Long periodId) {
        this.periodId = periodId;
    }

    public String getPeriodNum() {
        return periodNum;
    }

    public void setPeriodNum(String periodNum) {
        this.periodNum = periodNum;
    }

    public Long getRatePlanId() {
        return ratePlanId;
    }

    public void setRatePlanId(Long ratePlanId) {
        this.ratePlanId = ratePlanId;
    }

    public String getRatePlanNum() {
        return ratePlanNum;
    }

    public void setRatePlanNum(String ratePlanNum) {
        this.ratePlanNum = ratePlanNum;
    }

    public String getModifyName() {
        return modifyName;
    }

    public void setModifyName(String modifyName) {
        this.modifyName = modifyName;
    }

    public Date getModifyTime() {
        return modifyTime;
    }

    public void setModifyTime(Date modifyTime) {
        this.modifyTime = modifyTime;
    }

    /**
     * Key used by ExchangeRateHelper for its rate map: source and target joined by "@", e.g.
     * source "A" and target "B" give "A@B"; a null currency appears as the text "null".
     */
    public String getSTName() {
        return String.join("@", sourceCurrency, targetCurrency);
    }
}
