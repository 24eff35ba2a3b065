package kd.epm.epbs.common.util;

import java.util.function.Supplier;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Numbers for new records of an entity that must not repeat an existing number.
 */
public class NumberGenHelper {

    private static final int MAX_LENGTH = 50;

    private static final int MAX_TRIES = 100;

    private final String entity;

    public NumberGenHelper(String entity) {
        this.entity = entity;
    }

    /**
     * The number for a copy: the source number with "_1", "_2" ... appended, the first that is
     * not taken. When none fits within the number length, the default supplier's number.
     */
    public String copyCodeWithDefault(String number, Supplier<String> defaultNumber) {
        for (int i = 1; i <= MAX_TRIES; i++) {
            String candidate = number + "_" + i;
            if (candidate.length() > MAX_LENGTH) {
                break;
            }
            if (!QueryServiceHelper.exists(entity, new QFilter[]{new QFilter("number", "=", candidate)})) {
                return candidate;
            }
        }
        return defaultNumber.get();
    }
}
