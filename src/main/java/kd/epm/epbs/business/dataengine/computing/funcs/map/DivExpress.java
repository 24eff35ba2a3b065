package kd.epm.epbs.business.dataengine.computing.funcs.map;

import java.io.Serializable;

import kd.epm.epbs.business.dataengine.computing.FuncExpress;

/**
 * Divisions computed by DivMapFunction, one output column each.
 */
public class DivExpress extends FuncExpress {

    private Express[] divs;

    public Express[] getDivs() {
        return divs;
    }

    public void setDivs(Express[] divs) {
        this.divs = divs;
    }

    /**
     * One division. cons tells which operand is a constant: "01" the dividend, "10" the divisor,
     * "11" both; otherwise both name fields of the row. alias names the output column.
     */
    public static class Express implements Serializable {

        private static final long serialVersionUID = 1L;

        private String cons;

        private String dividend;

        private String divisor;

        private String alias;

        public String getCons() {
            return cons;
        }

        public void setCons(String cons) {
            this.cons = cons;
        }

        public String getDividend() {
            return dividend;
        }

        public void setDividend(String dividend) {
            this.dividend = dividend;
        }

        public String getDivisor() {
            return divisor;
        }

        public void setDivisor(String divisor) {
            this.divisor = divisor;
        }

        public String getAlias() {
            return alias;
        }

        public void setAlias(String alias) {
            this.alias = alias;
        }
    }
}
