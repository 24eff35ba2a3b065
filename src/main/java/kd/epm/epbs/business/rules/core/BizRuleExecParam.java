/*
 * Carries the parameters for one rule run: a map from dimension number to an (id, number) member
 * pair, a set of merge dimension pairs that start from placeholder defaults, and plain settings
 * such as event type, log type, trigger id, a sort flag, a task id and a size count. Both nested
 * holders are final and created with the object, so callers fill them through the getters and the
 * add methods instead of replacing them. toMap reads the outer class's own annotated fields by
 * reflection and keys each non-null value by its JsonProperty name, so the nested holders go into
 * the map as whole objects.
 */
package kd.epm.epbs.business.rules.core;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import kd.epm.epbs.common.enums.EventTypeEnum;
import kd.epm.epbs.common.enums.RuleLogTypeEnum;
import kd.epm.epbs.common.util.Pair;

/**
 *  表示规则执行参数
 *
 * */
public class BizRuleExecParam implements Serializable {

    private static final long serialVersionUID = -3153509638031037391L;

    /**
     * Final and created eagerly, so it is never null and every addCommonParamPair call writes into
     * this same map; the JSON key differs from the field name.
     */
    @JsonProperty("bizRuleExecCommonParam")
    private final BizRuleExecCommonParam commonParam = new BizRuleExecCommonParam();

    @JsonProperty("bizRuleExecMergeCommonParam")
    private final BizRuleMergeCommonParam mergeCommonParam = new BizRuleMergeCommonParam();

    @JsonProperty("ruleEventType")
    private EventTypeEnum eventType;

    @JsonProperty("ruleLogType")
    private RuleLogTypeEnum ruleLogType;

    @JsonProperty("ruleLogTriggerId")
    private Long triggerId;

    /**
     * A primitive, so toMap always puts it in the map, under the key doNotSort.
     */
    @JsonProperty("doNotSort")
    private boolean notSort;

    @JsonProperty("execTaskId")
    private String execTaskId;

    /**
     * Kept as a primitive int while the getter and setter use Integer, so setParamSize(null)
     * throws NullPointerException on unboxing.
     */
    @JsonProperty("paramSize")
    private int paramSize = 0;





    public BizRuleExecCommonParam getCommonParam() {
        return commonParam;
    }

    public BizRuleMergeCommonParam getMergeCommonParam() {
        return mergeCommonParam;
    }

    /**
     *  id 与 number 不能为空
     * */
    public BizRuleExecCommonParam addCommonParamPair(String dimNum, Long id, String number) {
        // Delegates to the nested holder and returns that holder for chaining; adding an existing
        // dimNum again replaces its earlier pair.
        return commonParam.addCommonParamPair(dimNum, id, number);
    }

    public BizRuleExecCommonParam addCommonParamPair(BizRuleExecCommonParam param) {
        // Copies every entry of the given holder into this one through the same null checks; on a
        // shared key the incoming pair wins, and the return value is this object's holder, not the
        // argument.
        param.getParams().forEach((k, v) -> commonParam.addCommonParamPair(k, v.p1, v.p2));
        return commonParam;
    }

    public EventTypeEnum getEventType() {
        return eventType;
    }

    public void setEventType(EventTypeEnum eventType) {
        this.eventType = eventType;
    }

    public RuleLogTypeEnum getRuleLogType() {
        return ruleLogType;
    }

    public void setRuleLogType(RuleLogTypeEnum ruleLogType) {
        this.ruleLogType = ruleLogType;
    }

    public Long getTriggerId() {
        return triggerId;
    }

    public void setTriggerId(Long triggerId) {
        this.triggerId = triggerId;
    }

    public boolean isNotSort() {
        return notSort;
    }

    public void setNotSort(boolean notSort) {
        this.notSort = notSort;
    }

    public String getExecTaskId() {
        return execTaskId;
    }

    public void setExecTaskId(String execTaskId) {
        this.execTaskId = execTaskId;
    }

    public Integer getParamSize() {
        return paramSize;
    }

    public void setParamSize(Integer paramSize) {
        this.paramSize = paramSize;
    }

    public static class BizRuleExecCommonParam implements Serializable {

        private static final long serialVersionUID = 7442241334059485170L;

        private final Map<String, Pair<Long, String>> params = new HashMap<>();

        /**
         * Only id and number are checked, so a null dimNum is accepted as a HashMap key; a
         * repeated dimNum overwrites the earlier pair.
         */
        public BizRuleExecCommonParam addCommonParamPair(String dimNum, Long id, String number) {
            Objects.requireNonNull(id, "id request non-null");
            Objects.requireNonNull(number, "number request non-null");
            params.put(dimNum, Pair.onePair(id, number));
            return this;
        }

        /**
         * Returns the live map, so writes made through it skip the null checks in
         * addCommonParamPair.
         */
        public Map<String, Pair<Long, String>> getParams() {
            return params;
        }

        public Pair<Long, String> getDimMemberPair(String dimNum) {
            // Returns null when no pair was added for the dimension.
            return params.get(dimNum);
        }

        public boolean isEmpty() {
            return params.isEmpty();
        }
    }

    public static class BizRuleMergeCommonParam implements Serializable {

        private static final long serialVersionUID = 5702318621655882184L;

        private String fromEntity = "";//页面上实体集



        /**
         * Entity 合并场景下使用 实体维度ID && 实体成员ID
         */
        private  Pair<Long, Long> consolidationEntity = Pair.onePair(0L, 0L);

        /**
         * process 合并场景下使用 过程维度ID && 过程成员
         */
        private Pair<Long, String> process = Pair.onePair(0L, "");

        /**
         * Year, period and scenario keep the default (0, 0) pair until the matching add method
         * replaces it, so their getters never return null unless a caller passes nulls into a
         * Pair.
         */
        private  Pair<Long, Long> year = Pair.onePair(0L, 0L);

        private  Pair<Long, Long> period = Pair.onePair(0L, 0L);

        private  Pair<Long, Long> scenario = Pair.onePair(0L, 0L);

        private String route = "";

        /**
         * Each add method replaces the whole pair and, unlike addCommonParamPair, checks nothing
         * for null.
         */
        public void addConsolidationEntity(Long entityDimId, Long entityMemberId) {
            this.consolidationEntity = Pair.onePair(entityDimId, entityMemberId);
        }

        public void addProcess(Long processDimId, String processMemberId) {
            this.process = Pair.onePair(processDimId, processMemberId);
        }

        public void addYear(Long yearDimId, Long yearMemberId) {
            this.year = Pair.onePair(yearDimId, yearMemberId);
        }

        public void addPeriod(Long periodDimId, Long periodMemberId) {
            this.period = Pair.onePair(periodDimId, periodMemberId);
        }

        public void addScenario(Long scenarioDimId, Long scenarioMemberId) {
            this.scenario = Pair.onePair(scenarioDimId, scenarioMemberId);
        }

        public Pair<Long, Long> getConsolidationEntity() {
            return consolidationEntity;
        }

        public Pair<Long, String> getProcess() {
            return process;
        }

        public Pair<Long, Long> getYear() {
            return year;
        }

        public Pair<Long, Long> getPeriod() {
            return period;
        }

        public Pair<Long, Long> getScenario() {
            return scenario;
        }

        public String getFromEntity() {
            return fromEntity;
        }

        public void setFromEntity(String fromEntity) {
            this.fromEntity = fromEntity;
        }

        public void setRoute(String route) {
            this.route = route;
        }

        public String getRoute() {
            return route;
        }
    }


    /**
     * Example: with eventType, ruleLogType, triggerId and execTaskId unset and paramSize 3, the
     * map holds bizRuleExecCommonParam, bizRuleExecMergeCommonParam, doNotSort=false and
     * paramSize=3, and no ruleEventType key.
     */
    public Map<String, Object> toMap() {
        Map<String, Object> map = new HashMap<>();
        try {
            // getDeclaredFields uses the runtime class and returns only fields declared there;
            // serialVersionUID has no JsonProperty annotation and is skipped.
            for (Field field : this.getClass().getDeclaredFields()) {
                if (field.isAnnotationPresent(JsonProperty.class)) {
                    String key = field.getAnnotation(JsonProperty.class).value();
                    Object value = field.get(this);
                    if (value != null) {
                        map.put(key, value);
                    }
                }
            }
            return map;
        } catch (IllegalAccessException e) {
            // Reflective access failures are rethrown unchecked so toMap declares no checked
            // exception.
            throw new RuntimeException(e);
        }
    }
}
