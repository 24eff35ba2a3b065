package kd.epm.epbs.common.formula;

/**
 * Hands out the codes that stand for formulas in encoded expression text, e.g. BC10000. The codes
 * are names the expression parser and the engine read, all of one width so that no code is the
 * start of another.
 */
public class EncoderService {

    private static final String PREFIX = "BC";

    private static final int START = 10000;

    private int next = START;

    public String getCode() {
        return PREFIX + (next++);
    }

    /**
     * Starts the codes again from the first one.
     */
    public void reset() {
        next = START;
    }
}
