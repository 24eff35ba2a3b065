/*
 * Builds a clear-rule script for one business model. For each rule dimension member it produces
 * either a range expression or an explicit member list, and either form includes the view number
 * when one is set. The pieces are combined into a scope for the model, which the clear element
 * wraps.
 */
package kd.epm.epbs.business.rules.support;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.epbs.business.rules.core.BizRuleExecParam;
import kd.epm.epbs.business.rules.enums.MemberRangeEnum;
import kd.epm.epbs.business.rules.support.scriptbuild.RuleScriptElementEnum;
import kd.epm.epbs.business.rules.support.vo.RuleDimensionMember;
import kd.epm.epbs.common.util.StringUtils;

public class ClearRuleScriptBuilder extends RuleScriptBuilder{

    private static final Log LOG = LogFactory.getLog(ClearRuleScriptBuilder.class);

    public ClearRuleScriptBuilder(long modelId, String bizModelNumber) {
        super(modelId, bizModelNumber);
    }

    public ClearRuleScriptBuilder(long modelId, String bizModelNumber, BizRuleExecParam commonParam) {
        super(modelId, bizModelNumber, commonParam);
    }

    @Override
    public String buildScript() {
        // One script fragment is built per dimension member, in the order getRuleDimensionMembers
        // returns them.
        List<RuleDimensionMember> ruleDimensionMembers = this.getRuleDimensionMembers();
        List<String> memberList = new ArrayList<>(ruleDimensionMembers.size());
        for (RuleDimensionMember ruleDimensionMember : ruleDimensionMembers) {
            String members;
            // In range mode only the range's anchor member (p1) is written. Its range type (p2) is
            // mapped to a MemberRangeEnum for the member-list element.
            if (ruleDimensionMember.isRangeEnable()) {
                String member;
                // An empty view number selects the element without a view; otherwise the view is
                // passed between the dimension and the member.
                if (StringUtils.isEmpty(ruleDimensionMember.getViewNumber())) {
                    member = RuleScriptElementEnum.SCRIPT_ELEMENT_MEMBER.supplyScript(
                            ruleDimensionMember.getDimensionNumber(), ruleDimensionMember.getRange().p1);
                } else {
                    member = RuleScriptElementEnum.SCRIPT_ELEMENT_MEMBER_WITH_VIEW.supplyScript(
                            ruleDimensionMember.getDimensionNumber(), ruleDimensionMember.getViewNumber(), ruleDimensionMember.getRange().p1);
                }
                members = RuleScriptElementEnum.SCRIPT_ELEMENT_MEMBER_LIST.supplyScript(
                        member, MemberRangeEnum.getMemberRangeEnumFromRangeEnum(ruleDimensionMember.getRange().p2));
            } else {
                if (StringUtils.isEmpty(ruleDimensionMember.getViewNumber())) {
                    // Explicit members are each wrapped in single quotes and comma-joined, so
                    // members a and b become 'a','b'.
                    members = RuleScriptElementEnum.SCRIPT_ELEMENT_MEMBERS.supplyScript(ruleDimensionMember.getDimensionNumber(),
                            ruleDimensionMember.getMembers().stream().map(item -> String.format("'%s'", item)).collect(Collectors.joining(",")));
                } else {
                    members = RuleScriptElementEnum.SCRIPT_ELEMENT_MEMBERS_WITH_VIEW.supplyScript(ruleDimensionMember.getDimensionNumber(),
                            ruleDimensionMember.getViewNumber(), ruleDimensionMember.getMembers().stream().map(item -> String.format("'%s'", item)).collect(Collectors.joining(",")));
                }
            }
            memberList.add(members);
        }
        // The scope joins all dimension fragments with commas under the business model number and
        // is the only argument of the clear element.
        String scope = RuleScriptElementEnum.SCRIPT_ELEMENT_SCOPE.supplyScript(getBizModelNumber(), String.join(",", memberList));
        return RuleScriptElementEnum.SCRIPT_ELEMENT_CLEAR.supplyScript(scope);
    }

}
