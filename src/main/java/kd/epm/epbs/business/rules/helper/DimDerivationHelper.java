/*
 * Turns rule scope dimensions into query filters and then tests data rows against them.
 * buildMemberFilter resolves each scope dimension into a set of allowed member numbers per field.
 * It also writes measure expressions and a custom where condition into the RdQueryComInfo, and
 * addFilter pushes the sets into the query. isIn re-checks one row against the three filter kinds,
 * evaluating expressions through the two execFormula overloads, which split on "&&" and run each
 * part separately.
 */
package kd.epm.epbs.business.rules.helper;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.formula.FormulaEngine;
import kd.bos.util.StringUtils;
import kd.epm.epbs.business.relation.model.RdQueryComInfo;
import kd.epm.epbs.business.relation.model.RdSaveComInfo;
import kd.epm.epbs.business.rules.enums.FieldConditionEnum;
import kd.epm.epbs.business.rules.models.RuleMember;
import kd.epm.epbs.business.rules.models.RuleScopeDim;
import kd.epm.epbs.common.constant.DimConstant;
import kd.epm.epbs.common.enums.EventTypeEnum;
import kd.epm.epbs.common.enums.RangeEnum;
import kd.epm.epbs.common.enums.rules.ComboIEnum;
import kd.epm.epbs.common.model.bean.BizModelBean;
import kd.epm.epbs.common.model.bean.BizModelFieldBean;
import kd.epm.epbs.common.model.bean.MemberBean;
import kd.epm.epbs.common.util.D;

public class DimDerivationHelper {


    /**
     * Evaluates each "&&"-separated part with FormulaEngine and ANDs the results. The first part's
     * result is taken as is, so a null there leaves rs null. In later parts only an explicit FALSE
     * counts, so a null result is treated as true. Once rs is false, the && short-circuit skips
     * running the remaining parts. For example, "1>0&&2<1" gives true, then false, and returns
     * false.
     */
    public static Boolean execFormula(String e) {
        String[] es = e.split("&&");
        Boolean rs = null;
        for (String s : es) {
            if (null == rs) {
                rs = (Boolean) FormulaEngine.execExcelFormula(s);
            } else {
                rs = rs && !Boolean.FALSE.equals((Boolean) FormulaEngine.execExcelFormula(s));
            }
        }
        if (null != rs && rs) {
            System.out.println(e);
        }
        return rs;
    }

    /**
     * Row-aware variant. Each non-empty part first has its first ${field} placeholder filled from
     * row. A part containing " LIKE " is then tested as a substring check instead of by
     * FormulaEngine. Returns null when every part is empty.
     */
    public static Boolean execFormula(String e,Map<String,Object> row) {
        String[] es = e.split("&&");
        Boolean rs = null;
        for (String s : es) {
            if(StringUtils.isEmpty(s)){
                continue;
            }
            s=buildExpression(s.trim(),row);
            // The pattern is the text between the first '% and the last %, and the left side of
            // LIKE must contain it. For "abcd LIKE '%bc%'" the pattern is "bc", so the result is
            // true. A part without such a pattern is ignored, except that as the first result it
            // sets rs to true.
            if(s.contains(" LIKE ")){
                String[] array = s.split(" LIKE ");
                int start = s.indexOf("'%") + 2;
                int end = s.lastIndexOf("%");
                if (start > 1 && end > start) {
                    if (null == rs) {
                        rs = array[0].contains(s.substring(start, end));
                    } else {
                        rs = rs && array[0].contains(s.substring(start, end));
                    }
                }else{
                    if (null == rs) {
                        rs = true;
                    }
                }
            }else if (null == rs) {
                rs = (Boolean) FormulaEngine.execExcelFormula(s);
            } else {
                rs = rs && !Boolean.FALSE.equals((Boolean) FormulaEngine.execExcelFormula(s));
            }
            if (null != rs && rs) {
                System.out.println(s);
            }
        }
        return rs;
    }


    /**
     * Only the first placeholder is replaced, and the closing brace is the first "}" in the
     * string. A field found in row is replaced by its value, quoted when numeric, so "${fqty}>5"
     * with fqty 12 becomes "'12'>5". A field missing from row is replaced by its bare name.
     */
    public static String buildExpression(String s,Map<String, Object> row){
        String end = "}";
        String start = "${";
        int startIndex = s.indexOf(start) + 2;
        int endIndex = s.indexOf(end);
        if (startIndex > 1 && endIndex > startIndex) {
            String field = s.substring(startIndex, endIndex);
            if(row.containsKey(field)){
                String value = D.s(row.get(field));
                if (StringUtils.isNumeric(value)) {
                    value = "'" + value + "'";
                }
                s = s.replace(start + field + end, value);
            }else{
                s = s.replace(start + field + end, field);
            }
        }
        return s;
    }

    /**
     * Returns true when the row falls outside the scope and false when it passes all three checks
     * in order: member sets, then measure expressions, then the custom condition. A later check
     * runs only if the earlier ones passed. An empty memberFilter, a null or empty measureFilter
     * and an empty condition all pass.
     */
    public static boolean isIn(Map<String, Set<String>> memberFilter, Map<String, String> measureFilter, String condition, Map<String, Object> row, String  measureDim) {
        boolean notIn = false;
        for (Map.Entry<String, Set<String>> entry : memberFilter.entrySet()) {
            if (!entry.getValue().contains(D.s(row.get(entry.getKey())))) {
                notIn = true;
                break;
            }
        }
        if (!notIn) {
            // Measure entries are ORed: the row is outside unless at least one evaluated entry is
            // true. With measureDim null, an entry is evaluated only when the row holds its key,
            // and every occurrence of the key text is replaced by the row value. With measureDim
            // set, only entries matching it case-insensitively count, and the MEASURE_KEY text is
            // replaced, so having no matching entry leaves the row outside.
            if (measureFilter != null && !measureFilter.isEmpty()) {
                notIn = true;
                for (Map.Entry<String, String> entry : measureFilter.entrySet()) {
                    if(null==measureDim) {
                        if(row.containsKey(entry.getKey())){
                            String val = D.s(row.get(entry.getKey()));
                            String e = entry.getValue().replace(entry.getKey(), val);
                            Boolean result = execFormula(e);
                            if (null != result && result) {
                                notIn = false;
                            }
                        }
                    }else {
                        if (entry.getKey().equalsIgnoreCase(measureDim)) {
                            String val = D.s(row.get(DimConstant.MEASURE_KEY));
                            String e = entry.getValue().replace(DimConstant.MEASURE_KEY, val);
                            Boolean result = execFormula(e);
                            if (null != result && result) {
                                notIn = false;
                            }
                        }
                    }
                }
            }
        }
        if (!notIn) {
            if (!StringUtils.isEmpty(condition)) {
                notIn = true;
                // A null result counts as failing, like false.
                Boolean result = execFormula(condition, row);
                if (null != result && result) {
                    notIn = false;
                }
            }
        }
        return notIn;
    }

    /**
     * Tags the save with event type C1, the rule id as source, and a localized operation name
     * loaded by key DimDerivationHelper_1.
     */
    public static RdSaveComInfo getSimpleRdSaveComInfo(long modelId, long bizModelId, long ruleId) {
        RdSaveComInfo saveComInfo = new RdSaveComInfo(modelId, bizModelId);
        saveComInfo.setEventTypeEnum(EventTypeEnum.C1);
        saveComInfo.setSourceId(ruleId);
        saveComInfo.setOpName(ResManager.loadKDString("维度推导更新", "DimDerivationHelper_1", "epm-epbs-business", new Object[0]));
        return saveComInfo;
    }

    /**
     * Returning before the build on an empty scope leaves queryComInfo's measure filter and custom
     * where untouched. Otherwise buildMemberFilter resets and refills them as a side effect.
     */
    public static void addFilter(RdQueryComInfo queryComInfo, BizModelBean bizModel, List<RuleScopeDim> scopeArray) {
        if (scopeArray.isEmpty()) {
            return;
        }
        Map<String, Set<String>> memberFilter = buildMemberFilter(queryComInfo, bizModel, scopeArray);
        if (memberFilter.isEmpty()) {
            return;
        }
        memberFilter.forEach((dim, members) -> {
            queryComInfo.addAllFilter(dim, members.toArray(new Object[0]));
        });
    }

    /**
     * Keys are field names: "f" plus the lower-cased dimension number for relation models,
     * otherwise the number unchanged. Scope dimensions without members, or not found in the
     * business model, are skipped. An empty scope returns an empty map without touching
     * queryComInfo.
     */
    public static Map<String, Set<String>> buildMemberFilter(RdQueryComInfo queryComInfo, BizModelBean bizModel, List<RuleScopeDim> scopeArray) {

        Map<String, Set<String>> rs = new HashMap<>(8);
        if (scopeArray.isEmpty()) {
            return rs;
        }
        // Reset so that conditions from an earlier call on the same queryComInfo do not carry
        // over.
        queryComInfo.setMeasureFilter(new HashMap<>(4));
        queryComInfo.setCustomWhere(null);
        for (RuleScopeDim scopeDim : scopeArray) {
            if (null == scopeDim.getMembers() || scopeDim.getMembers().isEmpty()) {
                continue;
            }
            String field;
            if (bizModel.isRelationModel()) {
                field = "f" + scopeDim.getNumber().toLowerCase(Locale.ROOT);
            } else {
                field = scopeDim.getNumber();
            }
            BizModelFieldBean bizModelDim = (BizModelFieldBean) bizModel.getBizModelDim(scopeDim.getNumber());
            if (null != bizModelDim && null != bizModelDim.getDimensionId() && bizModelDim.getDimensionId() > 0) {
                // The set is created before any member resolves. If no rule member id matches a
                // dimension member, the field keeps an empty set, and isIn then rejects every row.
                if (!rs.containsKey(field)) {
                    rs.put(field, new HashSet<>(8));
                }
                List<MemberBean> members = bizModelDim.getMembers();
                Map<Long, MemberBean> mapMember = new HashMap<>(members.size());
                members.forEach(m -> {
                    MemberBean bean = mapMember.put(m.getId(), m);
                });
                for (RuleMember member : scopeDim.getMembers()) {
                    MemberBean memberBean = mapMember.get(D.l(member.getId()));
                    if (null == memberBean) {
                        continue;
                    }
                    List<MemberBean> memberBeans = memberBean.getMembers(RangeEnum.getRangeByVal(member.getRange()));
                    for (MemberBean mem : memberBeans) {
                        rs.get(field).add(mem.getNumber());
                    }
                }
            } else if (null != bizModelDim && bizModelDim.isMetric()) {
                String metric;
                if (bizModel.isRelationModel()) {
                    metric = field;
                } else {
                    metric = DimConstant.MEASURE_KEY;
                }
                for (RuleMember member : scopeDim.getMembers()) {
                    if (!queryComInfo.getMeasureFilter().containsKey(field)) {
                        queryComInfo.getMeasureFilter().put(field, ComboIEnum.getBy(member.getNumber()).s(metric, member.getRange()));
                    } else {
                        String val = queryComInfo.getMeasureFilter().get(field) + "&&" + ComboIEnum.getBy(member.getNumber()).s(metric, member.getRange());
                        queryComInfo.getMeasureFilter().put(field, val);
                    }
                }
            } else if (null != bizModelDim) {
                for (RuleMember member : scopeDim.getMembers()) {
                    // Code "0" adds one converted value. The IN code adds each comma-separated
                    // range item untrimmed, so "a,b" gives a and b. Code "2" builds a customWhere
                    // part around a ${field} placeholder. Any other code becomes a measure
                    // expression on the field name.
                    if ("0".equals(member.getNumber())) {
                        if (!rs.containsKey(field)) {
                            rs.put(field, new HashSet<>(8));
                        }
                        rs.get(field).add(member.getConverJsNumber());
                    } else if (FieldConditionEnum.IN.getCode().equals(member.getNumber())) {
                        if (!rs.containsKey(field)) {
                            rs.put(field, new HashSet<>(8));
                        }
                        rs.get(field).addAll(Arrays.stream(member.getRange().split(",")).collect(Collectors.toSet()));
                    } else if ("2".equals(member.getNumber())) {
                        if (null == queryComInfo.getCustomWhere()) {
                            queryComInfo.setCustomWhere(ComboIEnum.getBy(member.getNumber()).s("${" + field + "}", member.getRange()));
                        } else {
                            String val = queryComInfo.getCustomWhere() + "&&" + ComboIEnum.getBy(member.getNumber()).s("${" + field + "}", member.getRange());
                            queryComInfo.setCustomWhere(val);
                        }

                    } else {
                        String metric = field;
                        if (!queryComInfo.getMeasureFilter().containsKey(field)) {
                            queryComInfo.getMeasureFilter().put(field, ComboIEnum.getBy(member.getNumber()).s(metric, member.getRange()));
                        } else {
                            String val = queryComInfo.getMeasureFilter().get(field) + "&&" + ComboIEnum.getBy(member.getNumber()).s(metric, member.getRange());
                            queryComInfo.getMeasureFilter().put(field, val);
                        }
                    }
                }
            }
        }
        return rs;
    }



}
