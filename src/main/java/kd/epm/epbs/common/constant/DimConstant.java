package kd.epm.epbs.common.constant;

/**
 * Names shared by the dimension and cube code.
 */
public class DimConstant {

    /**
     * The amount measure of a cube, and the column its value is read into.
     */
    public static final String MEASURE_KEY = "FMONEY";

    private DimConstant() {
    }
}
