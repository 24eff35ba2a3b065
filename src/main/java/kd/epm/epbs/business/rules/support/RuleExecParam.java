package kd.epm.epbs.business.rules.support;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import kd.epm.epbs.common.util.Pair;

/**
 * 规则执行参数
 */
public class RuleExecParam implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * The common parameters of a rule run: per dimension number, the member's id and number.
     */
    public static class RuleExecCommonParam implements Serializable {

        private static final long serialVersionUID = 1L;

        private final Map<String, Pair<Long, String>> params = new HashMap<>();

        /**
         * A later pair of the same dimension replaces the earlier one.
         */
        public RuleExecCommonParam addCommonParamPair(String dimNum, Pair<Long, String> pair) {
            params.put(dimNum, pair);
            return this;
        }

        public Map<String, Pair<Long, String>> getParams() {
            return params;
        }
    }
}
