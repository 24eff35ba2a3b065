/*
 * Holds one rule set: an ordered collection of Rule objects plus the set's id, model, domain,
 * number, sequence, debug flag and type. The id-and-model constructors load the rule record and
 * its entry rows from the model's rule entity and register one segment per row, choosing the
 * segment class and expression field by rule type. The script constructors wrap a single script,
 * and the six-argument constructor only records metadata. Every added rule passes through
 * register, which stamps it with the set's type, and getRuleExecutor later picks the executor for
 * that same type.
 */
package kd.epm.epbs.business.rules.api;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;

import java.io.Serializable;
import java.util.Collection;
import java.util.Iterator;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;
import kd.epm.epbs.business.rules.core.PcCalcRuleSegment;
import kd.epm.epbs.business.rules.core.RuleScript;
import kd.epm.epbs.business.rules.core.RuleSegment;
import kd.epm.epbs.business.rules.core.ShareRuleSegment;
import kd.epm.epbs.common.enums.RuleStatusEnum;
import kd.epm.epbs.common.enums.RuleTypeEnum;
import kd.epm.epbs.common.model.cache.EpbsModelCacheHelper;
import kd.epm.epbs.common.util.D;

import org.jetbrains.annotations.NotNull;

public class Rules implements Iterable<Rule>,Comparable<Rules>, Serializable {

    private static final long serialVersionUID = 6360310189179394821L;

    public static final Log LOG = LogFactory.getLog(Rules.class);
    /**
     * Sorted by each Rule's compareTo, by default its priority, so iteration runs in ascending
     * priority; a rule that compares equal to one already present is not added.
     */
    private final Set<Rule> rules = new TreeSet<>();
    private final long     id;
    private Long modelId;
    private Long domainId;

    /**
     * 规则编号
     */
    private String number;

    private int seq;

    private boolean debug;


    /**
     * Stays CONFIG_CAL when loading finds no record or fails.
     */
    private int type = RuleTypeEnum.CONFIG_CAL.getType();


    protected Rules(long model, long id) {
        this(model,id,false);
    }

    protected Rules(long model, long id, boolean debug) {
        this.modelId  = model;
        this.id       = id;
        this.debug    = debug;
        String selects = "number,model,domain,sequence," +
                "entryentity.segment_name,entryentity.segment_jsexpr,entryentity.segment_commitjsexpr,entryentity.segment_scope,entryentity.segment_scopeshow,entryentity.segment_expression,entryentity.segment_expressionshow,entryentity.segment_commitexpression,entryentity.segment_ownermodel_id,entryentity.seq,entryentity.segment_isenable,ruletype";
        QFilter qFilter = new QFilter("id", "=",id);
        // Outside debug, only enabled records match, so a disabled rule loads as an empty set.
        if (!debug) {
            qFilter.and("status", "=", RuleStatusEnum.ENABLE.getStatus());
        }

        try {
            DynamicObject rule = BusinessDataServiceHelper.loadSingle(getMetaDataEntity(modelId), selects, qFilter.toArray());
            // A missing record and a record with no entry rows are treated alike: nothing is
            // registered and the fields keep their defaults.
            if (rule != null && !rule.getDynamicObjectCollection("entryentity").isEmpty()) {
                // The type must be set before registering, because register stamps each segment
                // with the current type.
                this.type = rule.getInt("ruletype");
                this.domainId = rule.getLong("domain_id");
                this.seq = rule.getInt("sequence");
                this.number = rule.getString("number");
                DynamicObjectCollection ruleSegments = rule.getDynamicObjectCollection("entryentity");
                // An unknown type value falls back to CONFIG_CAL, which sends the rows to the
                // default branch.
                RuleTypeEnum ruleTypeEnum = Optional.ofNullable(RuleTypeEnum.getEnumFromValue("" + type)).orElseGet(() -> RuleTypeEnum.CONFIG_CAL);
                registerRuleSegment(debug, ruleTypeEnum, ruleSegments);
            } else {
                LOG.error("规则[" + id + "]执行内容为空。");
            }
        } catch (Exception e) {
            LOG.error("查询规则[" + id + "]异常。", e);
            // Drops any segments registered before the failure, so a failed load yields an empty
            // set rather than a partial one.
            this.rules.clear();
        }
    }

    /**
     * Each branch reads the debug-time field when debug is true and the commit-time field
     * otherwise. Derivation, share and PC-calc rows use segment_expression fields; all other types
     * use the js fields and skip rows whose segment_isenable equals the disabled value. Share and
     * PC-calc segments take the row id and seq, and the other two branches take the owner model
     * id.
     */
    public final void registerRuleSegment(boolean debug, RuleTypeEnum ruleTypeEnum, DynamicObjectCollection ruleSegments) {
        switch (ruleTypeEnum) {
            case CONFIG_DERIVATION:
                ruleSegments.forEach(rsegement -> {
                    String content = debug ? rsegement.getString("segment_expression") : rsegement.getString("segment_commitexpression");
                    register(new RuleSegment(rsegement.getString("segment_name"), content, rsegement.getLong("segment_ownermodel_id")));
                });
                break;
            case CONFIG_SHARE:
                ruleSegments.forEach(rsegement -> {
                    String content = debug ? rsegement.getString("segment_expression") : rsegement.getString("segment_commitexpression");
                    register(new ShareRuleSegment(rsegement.getString("segment_name"), content, rsegement.getLong("id"), rsegement.getInt("seq")));
                });
                break;
            case CONFIG_PCCALC:
                ruleSegments.forEach(rsegement -> {
                    String content = debug ? rsegement.getString("segment_expression") : rsegement.getString("segment_commitexpression");
                    register(new PcCalcRuleSegment(rsegement.getString("segment_name"), content, rsegement.getLong("id"), rsegement.getInt("seq")));
                });
                break;
            default:
                ruleSegments.forEach(rsegement -> {
                    if (!RuleStatusEnum.RuleLogicStatusEnum.DisEnabled.getValue().equals(rsegement.getString("segment_isenable"))) {
                        String content = debug ? rsegement.getString("segment_jsexpr") : rsegement.getString("segment_commitjsexpr");
                        register(new RuleSegment(rsegement.getString("segment_name"), content, rsegement.getLong("segment_ownermodel_id"), rsegement.getInt("seq")));
                    }
                });
                break;
        }
    }

    /**
     * Script sets have no stored record, so id is -1 and the type is SCRIPT; the current request's
     * trace id serves as the script name.
     */
    protected Rules(long model, long domainId, String content) {
        this.modelId  = model;
        this.domainId = domainId;
        this.id      = -1;
        this.type = RuleTypeEnum.SCRIPT.getType();
        register(new RuleScript(RequestContext.getOrCreate().getTraceId(),content));
    }

    protected Rules(long model, long domainId, String scriptName, String content) {
        this.modelId  = model;
        this.domainId = domainId;
        this.id      = -1;
        this.type = RuleTypeEnum.SCRIPT.getType();
        register(new RuleScript(scriptName, content));
    }

    /**
     * 模型专属
     */
    private static String getMetaDataEntity(long modelId) {
        // Resolves the model-specific entity name through the model cache, so each model reads its
        // own rule entity.
        return EpbsModelCacheHelper.get(modelId).getMetaDataEntity("epbs_rule_entity");
    }

    /**
     * Returns null both for an empty value and for text that fails to parse as a JSON array,
     * logging the latter.
     */
    private static JSONArray parseRule(DynamicObject logic, String propName) {
        try {
            String json = D.s(logic.get(propName));
            if (StringUtils.isEmpty(json)) {
                return null;
            }
            return JSON.parseArray(json);
        } catch (Exception e) {
            LOG.error(e.getMessage(), e);
            return null;
        }
    }

    /**
     * Registers no rules; they are added later through register.
     */
    protected Rules(long id, Long modelId, Long domainId, String number,int seq,int type) {
        this.id = id;
        this.modelId     = modelId;
        this.domainId = domainId;
        this.number = number;
        this.seq = seq;
        this.type = type;
    }

    /**
     * Stamps RuleScript and RuleSegment instances with this set's current type, so calling setType
     * after registering leaves earlier rules with the old type.
     */
    public final void register(Rule rule) {
        if (rule instanceof RuleScript) {
            ((RuleScript) rule).setRuleType(RuleTypeEnum.getEnumFromValue("" + type));
        }
        if (rule instanceof RuleSegment) {
            ((RuleSegment) rule).setRuleType(RuleTypeEnum.getEnumFromValue("" + type));
        }
        this.rules.add(rule);
    }

    public void register(Collection<Rule> rules) {
        rules.forEach(this::register);
    }


    @NotNull
    @Override
    public Iterator<Rule> iterator() {
        return this.rules.iterator();
    }

    public void clear() {
        this.rules.clear();
    }

    /**
     * With no number, the result is the current time in milliseconds, so two calls can differ.
     */
    public String getNumber() {
        if (kd.epm.epbs.common.util.StringUtils.isEmpty(number)){
           return ""+ System.currentTimeMillis();
        }
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }


    public Long getDomainId() {
        return domainId;
    }

    public void setDomainId(Long domainId) {
        this.domainId = domainId;
    }


    public Long getModelId() {
        return modelId;
    }

    public void setModelId(Long modelId) {
        this.modelId = modelId;
    }

    public long getId() {
        return id;
    }


    public boolean isEmpty() {
        return rules.isEmpty();
    }

    public int getSeq() {
        return seq;
    }



    /**
     * Equality uses only the id, so all sets built by the script constructors, which carry id -1,
     * equal one another.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        Rules rules1 = (Rules) o;
        return id == rules1.id;
    }

    @Override
    public int hashCode() {
        return Objects.hash(id);
    }

    /**
     * Orders by seq alone; equal seq compares as 0 whatever the ids.
     */
    @Override
    public int compareTo(@NotNull Rules rules) {
        return Integer.compare(this.getSeq(),rules.getSeq());
    }

    public boolean isDebug() {
        return debug;
    }

    public void setDebug(boolean debug) {
        this.debug = debug;
    }

    /**
     * CONFIG_CAL maps to DefaultRuleExecutor, CONFIG_SHARE to ShareRuleExecutor and CONFIG_PCCALC
     * to PcCalcRuleExecutor; any other value, SCRIPT included, maps to ScriptRuleExecutor. Each
     * call creates a new executor.
     */
    public RuleExecutor getRuleExecutor(){
        if (this.type == RuleTypeEnum.CONFIG_CAL.getType()){
            return new DefaultRuleExecutor();
        }else if(this.type == RuleTypeEnum.CONFIG_SHARE.getType()){
            return new ShareRuleExecutor();
        }else if(this.type == RuleTypeEnum.CONFIG_PCCALC.getType()){
            return new PcCalcRuleExecutor();
        }
        return new ScriptRuleExecutor();
    }


    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }
}
