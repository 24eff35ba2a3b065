package kd.epm.epbs.common.constant.epdm;

/**
 * Values the balance jobs write into the balance tables.
 */
public class EPMDBalanceConstant {

    private EPMDBalanceConstant() {
    }

    /**
     * Where a balance row came from (fsourcetype): computed by the data engine.
     */
    public enum SourceType {

        D("D");

        private final String code;

        SourceType(String code) {
            this.code = code;
        }

        public String getCode() {
            return code;
        }
    }
}
