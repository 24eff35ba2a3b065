/*
 * Handles a SELECT over several relation models, with the first model in the comma list treated as
 * the main one. formatJoin parses a join string such as DM01.col4=DM02.col4 into equality filters
 * grouped by table pair. createSql then folds these into one EPDMFilter per joined table, each
 * carrying its join table and model number. JoinSql builds each pair key and filter from the
 * model-to-table maps shared with the base class.
 */
package kd.epm.epbs.business.rules.support;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.epm.epbs.business.model.bizmodel.er.BizModelErInitHelper;
import kd.epm.epbs.business.mservice.EPDMFilter;
import kd.epm.epbs.business.rules.exception.RuleException;
import kd.epm.epbs.common.util.StringUtils;

public class SelectFunctionModelMultiple extends AbstractSelectFunctionModel {

    /**
     * 主关系模型编号(多模型以逗号分隔时取第一个)
     */
    private final String relationModel;

    public SelectFunctionModelMultiple(String relationModels, String selectColumns, String join, String where,
            String groupBy) {
        super(relationModels, selectColumns, join, where, groupBy);
        // For relationModels DM01,DM02 the main model is DM01; the remaining models are handled
        // through the join conditions.
        this.relationModel = relationModels.split(",")[0];
    }

    @Override
    protected String getRelationModelNumber() {
        return relationModel;
    }

    /**
     * 格式化关联条件
     *
     * @return List<EPDMFilter>
     */
    @Override
    protected List<EPDMFilter> formatJoin() {
        // With several models, a blank join string is rejected before any parsing.
        if (StringUtils.isBlank(join)) {
            throw new RuleException(
                    ResManager.loadKDString("SELECT函数指定了多个数据模型，必需设置模型间的有效关联条件参数，多个关联条件之间用英文逗号分隔，形如：'DM01.col4=DM02.col4'。",
                            "SelectFunctionModelMultiple_5", "epm-epbs-business"));
        }
        // Each comma-separated condition must split at "=" into exactly two sides, so
        // DM01.a=DM02.a=DM03.a is rejected, and so is DM01.a= because split drops the trailing
        // empty part.
        String[] split = join.split(",");
        // A LinkedHashMap keeps table pairs in first-written order, which createSql relies on when
        // deciding which side is already joined.
        Map<String, List<EPDMFilter>> joinSqlMap = new LinkedHashMap<>();
        for (String s : split) {
            String[] condition = s.trim()
                    .split("=");
            if (condition.length != 2) {
                throw new RuleException(
                        ResManager.loadKDString("SELECT函数指定了多个数据模型，必需设置模型间的有效关联条件参数，多个关联条件之间用英文逗号分隔，形如：'DM01.col4=DM02.col4'。",
                                "SelectFunctionModelMultiple_5", "epm-epbs-business"));
            }
            String left = condition[0];
            String right = condition[1];
            String[] leftCondition = getCondition(left);
            String[] rightCondition = getCondition(right);
            JoinSql joinSql = new JoinSql(leftCondition[0], rightCondition[0], leftCondition[1],
                    rightCondition[1]);
            // Conditions between the same two tables are grouped under one pair key.
            joinSql.putJoinSqlMap(joinSqlMap);
        }
        return createSql(joinSqlMap);
    }

    private List<EPDMFilter> createSql(Map<String, List<EPDMFilter>> joinSqlMap) {
        // 已生成的sql中用到的模型表
        Set<String> joinSql = new HashSet<>();
        // Seeded with the main model's table, so a pair touching it attaches to the other table.
        joinSql.add(relationModel2Table.get(getRelationModelNumber()));
        Map<String, EPDMFilter> epdmFilterMap = new LinkedHashMap<>();
        // Pairs are visited in the order written. For example, with main
        // DM01 on T1, "DM01.a=DM02.a,DM02.b=DM03.b" yields filters for T2 and T3 when T1|T2 is
        // visited first.
        joinSqlMap.forEach((key, value) -> {
            String[] tables = key.split("\\|");
            String leftTable = tables[0];
            String rightTable = tables[1];
            if (joinSql.contains(leftTable)) {
                // 左key在已生成sql中,则拼接右key到sql中
                EPDMFilter epdmFilter = epdmFilterMap.computeIfAbsent(rightTable, k -> {
                    // The 1=1 seed gives each joined table a neutral filter that the pair's
                    // conditions are ANDed onto, and it records the table and its model number.
                    EPDMFilter firstEpdmFilter = new EPDMFilter("1", "=", 1);
                    firstEpdmFilter.setJoinTable(rightTable);
                    firstEpdmFilter.setJoinModelNumber(table2RelationModel.get(rightTable));
                    return firstEpdmFilter;
                });
                value.forEach(epdmFilter::and);
            } else if (joinSql.contains(rightTable)) {
                // 右key在已生成sql中,则拼接左key到sql中
                EPDMFilter epdmFilter = epdmFilterMap.computeIfAbsent(leftTable, k -> {
                    EPDMFilter firstEpdmFilter = new EPDMFilter("1", "=", 1);
                    firstEpdmFilter.setJoinTable(leftTable);
                    firstEpdmFilter.setJoinModelNumber(table2RelationModel.get(leftTable));
                    return firstEpdmFilter;
                });
                value.forEach(epdmFilter::and);
            } else {
                // When neither table is joined yet, both get a seed, but the pair's conditions are
                // ANDed only onto the right table's filter.
                epdmFilterMap.computeIfAbsent(leftTable, k -> {
                    EPDMFilter firstEpdmFilter = new EPDMFilter("1", "=", 1);
                    firstEpdmFilter.setJoinTable(leftTable);
                    firstEpdmFilter.setJoinModelNumber(table2RelationModel.get(leftTable));
                    return firstEpdmFilter;
                });
                EPDMFilter epdmFilter = epdmFilterMap.computeIfAbsent(rightTable, k -> {
                    EPDMFilter firstEpdmFilter = new EPDMFilter("1", "=", 1);
                    firstEpdmFilter.setJoinTable(rightTable);
                    firstEpdmFilter.setJoinModelNumber(table2RelationModel.get(rightTable));
                    return firstEpdmFilter;
                });
                value.forEach(epdmFilter::and);
            }
            // Both tables count as joined after every pair, whatever branch ran.
            joinSql.add(leftTable);
            joinSql.add(rightTable);
        });

        List<EPDMFilter> epdmFilters = new ArrayList<>();
        // The list follows the order in which each table's filter was first created.
        epdmFilterMap.forEach((k, v) -> epdmFilters.add(v));
        return epdmFilters;
    }

    /**
     * 替换掉模型字段（模型.字段）为数据库字段
     *
     * @param relationModelNumber 模型编码
     * @param relationModelField  字段编码
     * @return 数据库存储信息
     */
    @Override
    protected String replaceModelField2DbField(String relationModelNumber, String relationModelField) {
        // Returns table.storageField; for example, model DM02 with field col4 becomes DM02's table
        // name, a dot, and col4's converted name.
        return joinString(".", relationModel2Table.get(relationModelNumber),
                BizModelErInitHelper.convertFieldName(relationModelField));
    }

    private String[] getCondition(String left) {
        // Splits at the first dot only, so DM01.a.b gives model DM01 and field a.b, while a side
        // without a dot throws; the model part is then checked by checkRelationModelNumber.
        String[] leftCondition = left.trim()
                .split("\\.", 2);
        if (leftCondition.length != 2) {
            throw new RuleException(
                    String.format(ResManager.loadKDString("join条件“%s”必须指定模型和字段,请检查。",
                            "SelectFunctionModelMultiple_3", "epm-epbs-business"), left));
        }
        checkRelationModelNumber(leftCondition[0]);
        return leftCondition;
    }

    /**
     * One written join condition: the models and fields on each side of "=", in the order written.
     */
    class JoinSql {
        private final String leftRelationModel;
        private final String rightRelationModel;
        private final String leftField;
        private final String rightField;

        public JoinSql(String leftRelationModel, String rightRelationModel, String leftField, String rightField) {
            this.leftRelationModel = leftRelationModel;
            this.rightRelationModel = rightRelationModel;
            this.leftField = leftField;
            this.rightField = rightField;
        }

        public void putJoinSqlMap(Map<String, List<EPDMFilter>> joinSqlMap) {
            String key;
            // The key puts the main model's table first. For two other models, the one with the
            // smaller model number goes first, so DM03.b=DM02.b is keyed by DM02's table, then a
            // bar, then DM03's table.
            if (leftRelationModel.equals(relationModel)) {
                key = joinRelationModels(relationModel, rightRelationModel);
            } else if (rightRelationModel.equals(relationModel)) {
                key = joinRelationModels(rightRelationModel, leftRelationModel);
            } else {
                key = leftRelationModel.compareTo(rightRelationModel) < 0
                        ? joinRelationModels(leftRelationModel, rightRelationModel)
                        : joinRelationModels(rightRelationModel, leftRelationModel);
            }
            List<EPDMFilter> epdmFilters = joinSqlMap.computeIfAbsent(key, k -> new ArrayList<>());
            // The equality filter keeps the written side order, converting each field to its
            // storage name under its model's table.
            epdmFilters.add(new EPDMFilter(String.join(".", relationModel2Table.get(leftRelationModel),
                    BizModelErInitHelper.convertFieldName(leftField)), "=",
                    String.join(".", relationModel2Table.get(rightRelationModel),
                            BizModelErInitHelper.convertFieldName(rightField))));
        }

        private String joinRelationModels(String leftModel, String rightModel) {
            // The key is the two table names joined by a bar; createSql splits it back on that
            // bar.
            return relationModel2Table.get(leftModel) + "|" + relationModel2Table.get(rightModel);
        }
    }
}
