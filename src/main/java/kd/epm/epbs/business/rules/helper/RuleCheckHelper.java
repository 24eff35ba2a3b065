/*
 * Validates rule execution parameters against the domain's dimensions before rules are debugged or
 * run. checkRuleExecuteParam collects the domain's entity dimensions and its process dimension. It
 * uses getProcessTopParentNumber to find whether the selected process member's top parent is CRPT.
 * If so, it throws a KDBizException: outside consolidation always, and inside consolidation only
 * when a selected entity member is a leaf.
 */
package kd.epm.epbs.business.rules.helper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.epm.epbs.business.rules.core.BizRuleExecParam;
import kd.epm.epbs.common.enums.model.DimTypeEnum;
import kd.epm.epbs.common.enums.model.ProcessPreMemberEnum;
import kd.epm.epbs.common.model.bean.BizModelDomainBean;
import kd.epm.epbs.common.model.bean.DimensionBean;
import kd.epm.epbs.common.model.bean.MemberBean;
import kd.epm.epbs.common.model.cache.EpbsMemberCache;
import kd.epm.epbs.common.model.cache.EpbsMemberCacheHelper;
import kd.epm.epbs.common.model.cache.EpbsModelCache;
import kd.epm.epbs.common.model.cache.EpbsModelCacheHelper;
import kd.epm.epbs.common.util.IDUtils;
import kd.epm.epbs.common.util.Pair;
import kd.epm.epbs.common.util.StringUtils;

/**
 * 规则检查
 */
public class RuleCheckHelper {
    /**
     * A null commonParam skips all checks. The domain must be in the model cache, since its bean
     * is used without a null check.
     */
    public static void checkRuleExecuteParam(long modelId, long domainId, BizRuleExecParam.BizRuleExecCommonParam commonParam) {
        if (commonParam == null) {
            return;
        }
        List<DimensionBean> entityDims = new ArrayList<>(16);
        String processDimNum = null;
        // 获取维度组下面的全部维度
        EpbsModelCache emrModelCache = EpbsModelCacheHelper.get(modelId);
        BizModelDomainBean domainBean = EpbsModelCacheHelper.get(modelId).getBizModelDomainById(domainId);
        //是否合并场景
        boolean isConsolidation = domainBean.isConsolidation();
        // In a consolidation domain only consolidation entity dimensions are kept. If several
        // process dimensions exist, the last one scanned wins.
        for (Long dimId : domainBean.getDimensions()) {
            DimensionBean dimension = emrModelCache.getDimensionById(dimId);
            DimTypeEnum dimTypeEnum = dimension.getDimType().getDimTypeEnum();
            // 合并场景下维度必须为合并维度
            if (DimTypeEnum.Entity == dimTypeEnum && (!isConsolidation || domainBean.isConsolidationDim(dimId))) {
                entityDims.add(dimension);
            }
            if (DimTypeEnum.Process == dimTypeEnum) {
                processDimNum = dimension.getNumber();
            }
        }
        // Pairs each entity dimension id with its selected member pair. Entity dimensions with no
        // selection, or whose member id fails IDUtils.isNotNull, are dropped.
        List<Pair<Long, Pair<Long, String>>> entityParams = entityDims.stream().filter(e -> commonParam.getParams().get(e.getNumber()) != null
                && IDUtils.isNotNull(commonParam.getParams().get(e.getNumber()).p1)
        ).map(e -> Pair.onePair(e.getId(), commonParam.getParams().get(e.getNumber()))).collect(Collectors.toList());
        if (StringUtils.isNotEmpty(processDimNum)) {
            // 判断过程维度成员的顶级父级是否为CRPT
            boolean isContainCTProcess = false;
            AtomicBoolean isContainLeafEntity = new AtomicBoolean(false);
            // Only the process dimension's entry is tested, and the loop stops once that entry's
            // top parent is CRPT. Params whose dimension has no member cache, or whose member id
            // is not found, are skipped.
            for (Map.Entry<String, Pair<Long, String>> entry : commonParam.getParams().entrySet()) {
                if (isContainCTProcess) {
                    break;
                }
                String dimNum = entry.getKey();
                Pair<Long, String> memberPair = entry.getValue();

                EpbsMemberCache emrMemberCache = EpbsMemberCacheHelper.get(modelId, dimNum);
                if (emrMemberCache == null) {
                    continue;
                }
                MemberBean member = emrMemberCache.getMember(memberPair.p1);
                if (member == null) {
                    continue;
                }
                if (processDimNum.equals(dimNum)) {
                    String processTopParentNumber = getProcessTopParentNumber(member.getNumber());
                    if (ProcessPreMemberEnum.CRPT.getNumber().equals(processTopParentNumber)) {
                        isContainCTProcess = true;
                    }
                }
            }
            if (isContainCTProcess) {
                // Within consolidation the combination is rejected only if some selected entity
                // member is a leaf. Once one is found, the remaining pairs return at once.
                if (isConsolidation) {
                    entityParams.forEach(entityPair -> {
                        if (isContainLeafEntity.get()) {
                            return;
                        }
                        Long dimId1 = entityPair.p1;
                        EpbsMemberCache memberCache = EpbsMemberCacheHelper.get(modelId, dimId1.longValue());
                        Optional.ofNullable(memberCache).ifPresent(epbsMemberCache -> {
                            Optional.ofNullable(entityPair.p2).ifPresent(ruleParamPair -> {
                                Long memberId = ruleParamPair.p1;
                                MemberBean member1 = epbsMemberCache.getMember(memberId);
                                if (member1 != null) {
                                    if (member1.isLeaf()) {
                                        isContainLeafEntity.set(true);
                                    }
                                }
                            });
                        });
                    });
                    if (isContainLeafEntity.get()) {
                        throw new KDBizException(ResManager.loadKDString("当前所选主体维度成员和过程维度成员组合下，不允许调试和执行规则。", "RuleCheckHelper_1", "epm-epbs-business"));
                    }
                } else {
                    throw new KDBizException(ResManager.loadKDString("当前所选主体维度成员和过程维度成员组合下，不允许调试和执行规则。", "RuleCheckHelper_1", "epm-epbs-business"));
                }
            }
        }
    }



    /**
     * Follows the parent links defined by ProcessPreMemberEnum upward and returns the first number
     * without a parent. A null or empty number, or one that is not an enum number, is returned
     * unchanged. The walk also stops at a parent number that is not itself a key. Revisiting a
     * number throws a KDBizException. The map is rebuilt on each call, and Collectors.toMap throws
     * IllegalStateException if two enum items share a number.
     */
    public static String getProcessTopParentNumber(String number) {
        // 构建一个Map来存储父级映射关系
        Map<String, String> PARENT_MAP = Arrays.stream(ProcessPreMemberEnum.values()).collect(Collectors.toMap(ProcessPreMemberEnum::getNumber, enumItem -> enumItem.getParent() != null ? enumItem.getParent().getNumber() : ""));
        Set<String> visited = new HashSet<>(16);
        String current = number;
        while (StringUtils.isNotEmpty(current) && PARENT_MAP.containsKey(current)) {
            if (visited.contains(current)) {
                throw new KDBizException(ResManager.loadKDString("检测到循环引用，无法获取顶级父编号。", "RuleCheckHelper_2", "epm-epbs-business"));
            }
            visited.add(current);
            String parent = PARENT_MAP.get(current);
            if (StringUtils.isEmpty(parent)) {
                return current;
            }
            current = parent;
        }
        return current;
    }
}
