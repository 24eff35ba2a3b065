/*
 * Gives rule executors a template: execute runs beforeExecute, then the subclass's doExecute, then
 * afterExecute. beforeExecute checks the "bizRuleExecCommonParam" entry in args. For a
 * consolidation domain it also resolves the consolidation entity member and the process member,
 * rewrites the process member in the shared parameter map, and fills a merge parameter object kept
 * in args under "bizRuleExecMergeCommonParam". When there are no rules, or the entity/process pair
 * is not runnable, it sets the instance flag skipExecute instead of throwing, and doExecute
 * implementations read it through isSkipExecute. The shown code never resets that flag to false.
 */
package kd.epm.epbs.business.rules.api;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.epbs.business.rules.core.BizRuleExecParam;
import kd.epm.epbs.business.rules.core.ComputingContext;
import kd.epm.epbs.business.rules.core.DefaultRulesEngine;
import kd.epm.epbs.business.rules.exception.RuleException;
import kd.epm.epbs.business.rules.helper.RuleCheckHelper;
import kd.epm.epbs.business.rules.support.RuleUtil;
import kd.epm.epbs.common.enums.model.DimTypeEnum;
import kd.epm.epbs.common.enums.model.ProcessPreMemberEnum;
import kd.epm.epbs.common.model.bean.BizModelDomainBean;
import kd.epm.epbs.common.model.bean.DimensionBean;
import kd.epm.epbs.common.model.bean.MemberBean;
import kd.epm.epbs.common.model.cache.EpbsMemberCache;
import kd.epm.epbs.common.model.cache.EpbsMemberCacheHelper;
import kd.epm.epbs.common.model.cache.EpbsModelCache;
import kd.epm.epbs.common.model.cache.EpbsModelCacheHelper;
import kd.epm.epbs.common.util.CollectionUtils;
import kd.epm.epbs.common.util.EpbsOperationResult;
import kd.epm.epbs.common.util.Pair;
import kd.epm.epbs.common.util.StringUtils;

public abstract class AbstractRuleExecutor implements RuleExecutor {

    /**
     * The logger is registered under DefaultRuleExecutor's class, so entries from every subclass
     * appear under that name.
     */
    protected static final Log LOG = LogFactory.getLog(DefaultRuleExecutor.class);
    // 是否跳过本次规则执行
    private boolean skipExecute = false;

    /**
     * Returns early with the skip flag set when rules is null or empty. Validation failures throw
     * KDBizException or RuleException instead.
     */
    protected void beforeExecute(Rules rules, Map<String, Object> args) {

        if (rules == null || rules.isEmpty()) {
            LOG.warn("当前没有需要执行的规则。", "AbstractRuleExecutor_8", "epm-epbs-business");
            skipExecute = true;
            return;
        }

        // Only a Boolean TRUE counts, so a missing key or the string "true" still runs the check.
        // Skipping it also disables the non-consolidation entity check further down.
        boolean skiplockcheck = Boolean.TRUE.equals(args.get("skiplockcheck"));
        if (!skiplockcheck) {
            EpbsOperationResult<Boolean> checkedRuleParam = checkRuleParam(rules, args);
            if (!checkedRuleParam.isSuccess()) {
                throw new KDBizException(checkedRuleParam.getMsg());
            }
        }

        EpbsModelCache epbsModelCache = EpbsModelCacheHelper.get(rules.getModelId());
        BizModelDomainBean domainBean = epbsModelCache.getBizModelDomainById(rules.getDomainId());
        // This is null when args has no such key, and the cast fails if the value has another
        // type.
        BizRuleExecParam.BizRuleExecCommonParam commonParam = (BizRuleExecParam.BizRuleExecCommonParam) args.get("bizRuleExecCommonParam");
        // 校验规则执行入参
        RuleCheckHelper.checkRuleExecuteParam(rules.getModelId(), rules.getDomainId(), commonParam);

        if (domainBean.isConsolidation()) {
            // 校验合并过程参数
            if (args.get("bizRuleExecCommonParam") instanceof BizRuleExecParam.BizRuleExecCommonParam) {
                BizRuleExecParam.BizRuleMergeCommonParam mergeCommonParam;
                // Reuses a merge parameter object the caller already supplied. Otherwise a new one
                // is stored back into args so later steps that read args see the same object.
                if (args.get("bizRuleExecMergeCommonParam") instanceof BizRuleExecParam.BizRuleMergeCommonParam) {
                    mergeCommonParam = (BizRuleExecParam.BizRuleMergeCommonParam) args.get("bizRuleExecMergeCommonParam");
                } else {
                    mergeCommonParam = new BizRuleExecParam.BizRuleMergeCommonParam();
                    args.put("bizRuleExecMergeCommonParam", mergeCommonParam);
                }

                // 检查合并维度
                List<DimensionBean> entityDimensions = domainBean.getDimensionBeans(DimTypeEnum.Entity);
                // 取所有主体维度中设置了合并特征的维度
                List<DimensionBean> consolidationEntityBean = entityDimensions.stream().filter(i -> domainBean.isConsolidationDim(i.getId()))
                        .collect(Collectors.toList());
                // 检查合并主体成员是否指定，查找设置了合并特征的主体维度
                long consolidationEntityMemberId = 0L;
                // Zero is the "not found yet" marker for both ids, so a member whose id is 0 would
                // be treated as not specified.
                long consolidationEntityDimId = 0L;
                // Only one consolidation-enabled entity dimension may carry a member. If
                // dimensions A and B are both enabled and params hold only A, A's member and
                // dimension ids are recorded; if params hold both, the second one throws.
                for (DimensionBean consolidationEntity : consolidationEntityBean) {
                    String number = consolidationEntity.getNumber();
                    if (commonParam.getParams().containsKey(number)) {
                        if (consolidationEntityMemberId != 0L) {
                            throw new RuleException(ResManager.loadKDString("不能同时指定多个开启了合并特性的主体维度成员。",
                                    "AbstractRuleExecutor_4",
                                    "epm-epbs-business",
                                    new Object[]{}));
                        } else {
                            consolidationEntityMemberId = commonParam.getParams().get(number).p1;
                            consolidationEntityDimId = consolidationEntity.getId();
                            mergeCommonParam.addConsolidationEntity(consolidationEntityDimId, consolidationEntityMemberId);
                        }
                    }
                }
                if (consolidationEntityMemberId == 0L) {
                    throw new RuleException(ResManager.loadKDString("合并主体必须选入成员",
                            "AbstractRuleExecutor_5",
                            "epm-epbs-business",
                            new Object[]{}));
                }
                // This member's leaf flag drives the process mapping and the runnability test
                // below.
                MemberBean member = EpbsMemberCacheHelper.get(rules.getModelId(), consolidationEntityDimId).getMember(consolidationEntityMemberId);

                // 检查过程维度
                List<DimensionBean> dimensionBeans = domainBean.getDimensionBeans(DimTypeEnum.Process);
                // Only the first process dimension of the domain is checked and rewritten.
                if (CollectionUtils.isNotEmpty(dimensionBeans)) {
                    String processDimNumber = dimensionBeans.get(0).getNumber();
                    if (!commonParam.getParams().containsKey(processDimNumber)) {
                        throw new RuleException(ResManager.loadKDString("过程维度必须指定成员",
                                "AbstractRuleExecutor_11",
                                "epm-epbs-business",
                                new Object[]{}));
                    } else {
                        final String processMemberNumber = commonParam.getParams().get(processDimNumber).p2;
                        String newProcessMemberNumber = processMemberNumber;
                        // valueOf throws IllegalArgumentException when the member number is not
                        // the name of an enum constant.
                        ProcessPreMemberEnum processPreMemberEnum = ProcessPreMemberEnum.valueOf(processMemberNumber);
                        // E-prefixed processes map by the entity's leaf flag; for example, ERPT
                        // becomes RPT for a leaf entity and CRPT for a non-leaf one. RPT, IRPT and
                        // RADJ stay unchanged for any entity. Every other process requires a
                        // non-leaf entity.
                        switch (processPreMemberEnum) {
                            // 明细
                            case ERPT:
                                newProcessMemberNumber = member.isLeaf() ? ProcessPreMemberEnum.RPT.getNumber() : ProcessPreMemberEnum.CRPT.getNumber();
                                break;
                            case EIRPT:
                                newProcessMemberNumber = member.isLeaf() ? ProcessPreMemberEnum.IRPT.getNumber() : ProcessPreMemberEnum.CC.getNumber();
                                break;
                            case ERADJ:
                                newProcessMemberNumber = member.isLeaf() ? ProcessPreMemberEnum.RADJ.getNumber() : ProcessPreMemberEnum.CADJ.getNumber();
                                break;
                            case RPT:
                            case IRPT:
                            case RADJ:
                                break;
                            // 其他非明细
                            default:
                                if (member.isLeaf()) {
                                    throw new RuleException(ResManager.loadKDString("当前过程仅支持非明细的合并主体成员。",
                                            "AbstractRuleExecutor_12",
                                            "epm-epbs-business",
                                            new Object[]{}));
                                }
                                break;
                        }
                        // 重置过程维度成员
                        long processDimId = dimensionBeans.get(0).getId();
                        // Replaces the parameter pair with the member that has the mapped number
                        // in the same view as the original member, so the engine runs against the
                        // mapped process.
                        if (StringUtils.isNotEmpty(newProcessMemberNumber)) {
                            EpbsMemberCache epbsMemberCache = EpbsMemberCacheHelper.get(rules.getModelId(), processDimId);
                            MemberBean processMemberBean = epbsMemberCache.getMember((Long) commonParam.getParams().get(processDimNumber).p1);
                            MemberBean newProcessMemberBean = epbsMemberCache.getMember(processMemberBean.getViewId(), newProcessMemberNumber);
                            commonParam.getParams().put(processDimNumber, Pair.onePair(newProcessMemberBean.getId(), newProcessMemberBean.getNumber()));
                        }
                        // The process is recorded even when the mapping left it unchanged.
                        mergeCommonParam.addProcess(processDimId, newProcessMemberNumber);
                    }
                }
                // 满足可执行条件时补充合并参数，否则输出日志并跳过规则引擎执行
                if (RuleUtil.LEAF_CONSOLIDATION_ENTITY_PROCESSES.contains(mergeCommonParam.getProcess().p2)
                        || (!member.isLeaf() && RuleUtil.NON_LEAF_CONSOLIDATION_ENTITY_PROCESSES.contains(mergeCommonParam.getProcess().p2))) {
                    // Year, period and scenario are added only when the domain has that dimension
                    // type and params name a member for its first dimension.
                    addDimension(domainBean, commonParam, DimTypeEnum.Year, mergeCommonParam::addYear);
                    addDimension(domainBean, commonParam, DimTypeEnum.Period, mergeCommonParam::addPeriod);
                    addDimension(domainBean, commonParam, DimTypeEnum.Scenario, mergeCommonParam::addScenario);
                    String fromEntity = epbsModelCache.getFromEntityDimension(consolidationEntityDimId).getNumber();
                    // The route stays null when the domain has no route dimension.
                    String route = domainBean.getDimensionBeans(DimTypeEnum.Route).stream().findFirst().map(DimensionBean::getNumber).orElseGet(() -> null);
                    mergeCommonParam.setFromEntity(fromEntity);
                    mergeCommonParam.setRoute(route);

                } else {
                    LOG.warn(String.format("不满足：执行过程为IRPT、RADJ、EIRPT及ERADJ.当执行参数的合并主体维度为非明细成员，执行过程为CADJ、EJE、ADJ、SRPT及ERADJ。当前合并主体维度成员：%s，当前执行过程：%s",
                            consolidationEntityMemberId,
                            mergeCommonParam.getProcess().p2));
                    RuleUtil.doExecuteLog(ResManager.loadKDString("当前合并主体维度成员：“%1$s”，当前执行过程：“%2$s”，不满足可执行的条件："
                                            + "（1）所有合并主体成员，组合过程IRPT、RADJ、EIRPT或ERADJ；"
                                            + "（2）非明细的合并主体成员，组合过程CADJ、EJE、ADJ、SRPT或ERADJ。",
                                    "AbstractRuleExecutor_15", "epm-epbs-business",
                                    consolidationEntityMemberId,
                                    mergeCommonParam.getProcess().p2),
                            rules.getId());
                    // doExecute implementations are expected to return on this flag, so execute
                    // finishes without running any rule.
                    skipExecute = true;
                }
            }
        } else {
            // 检查是否至少指定一个主体维度
            if (!skiplockcheck && args.get("bizRuleExecCommonParam") instanceof BizRuleExecParam.BizRuleExecCommonParam) {

                List<String> entityDimensions = domainBean.getDimensionBeans(DimTypeEnum.Entity).stream()
                        .map(DimensionBean::getNumber)
                        .collect(Collectors.toList());
                // For example, params keyed {Year, Period} with entity dimensions {Entity} are
                // disjoint and throw.
                if (Collections.disjoint(commonParam.getParams().keySet(), entityDimensions)) {
                    throw new RuleException(ResManager.loadKDString("需要指定至少一个主体维度的成员。",
                            "AbstractRuleExecutor_6",
                            "epm-epbs-business",
                            new Object[]{}));
                }
            }
        }
    }

    /**
     * Overridable validation hook, used only when skiplockcheck is not true. It delegates to
     * RuleUtil with the model, domain and common parameter.
     */
    protected EpbsOperationResult<Boolean> checkRuleParam(Rules rules, Map<String, Object> args) {
        return RuleUtil.checkRuleParam(rules.getModelId(), rules.getDomainId(), (BizRuleExecParam.BizRuleExecCommonParam) args.get("bizRuleExecCommonParam"));
    }


    @Override
    public void execute(Rules rules, Map<String, Object> args) {
        beforeExecute(rules, args);
        // 执行规则
        doExecute(rules, args);
        afterExecute(rules, args);
    }

    /**
     * Implementations should return without work when isSkipExecute is true, because beforeExecute
     * signals a skip only through that flag.
     */
    public abstract void doExecute(Rules rules, Map<String, Object> args);

    /**
     * Empty hook, called only after doExecute returns normally.
     */
    protected void afterExecute(Rules rules, Map<String, Object> args) {
    }

    /**
     * Passes the dimension id and member id of the first dimension of the given type to the
     * consumer. Does nothing when the domain lacks that type or params have no member for it.
     */
    private void addDimension(BizModelDomainBean domainBean,
                              BizRuleExecParam.BizRuleExecCommonParam commonParam,
                              DimTypeEnum dimTypeEnum,
                              BiConsumer<Long, Long> consumer) {
        List<DimensionBean> dimensionBeans = domainBean.getDimensionBeans(dimTypeEnum);
        if (CollectionUtils.isNotEmpty(dimensionBeans)) {
            DimensionBean dimensionBean = dimensionBeans.get(0);
            Pair<Long, String> pair = commonParam.getParams().get(dimensionBean.getNumber());
            if (pair != null) {
                consumer.accept(dimensionBean.getId(), pair.p1);
            }
        }
    }

    public boolean isSkipExecute() {
        return skipExecute;
    }

    /**
     * Factory hook that subclasses can override to supply another engine for each computing
     * context.
     */
    protected RulesEngine createRulesEngine(ComputingContext ctx) {
        return new DefaultRulesEngine(ctx);
    }
}
