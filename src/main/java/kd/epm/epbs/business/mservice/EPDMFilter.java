/*
 * Represents one query condition (field, comparison operator qcp, value) with nested AND and OR
 * children, forming a tree. toQFilter walks the tree into a QFilter, getJoinExpress renders a JOIN
 * ... ON clause from the node and its direct AND children, getJoinFieldMap pairs join columns for
 * a model, and flatten lists every node.
 */
package kd.epm.epbs.business.mservice;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kd.bos.orm.query.QFilter;
import kd.epm.epbs.common.model.bean.BizModelBean;
import kd.epm.epbs.common.util.StringUtils;

public class EPDMFilter implements Serializable {
    private static final long serialVersionUID = 4085714466344814866L;

    /**
     * Both constructors start with empty child lists, so and() and or() can add at once.
     */
    public EPDMFilter(String field, String qcp, Object value) {
        this.field = field;
        this.qcp = qcp;
        this.value = value;
        this.level = 0;
        this.and = new ArrayList(16);
        this.or = new ArrayList(16);
    }

    public EPDMFilter() {
        this.and = new ArrayList(16);
        this.or = new ArrayList(16);
    }

    private String field;

    private String qcp;

    private Object value;

    private List<EPDMFilter> and;

    private List<EPDMFilter> or;

    private int level;

    private String joinTable;
    /**
     * 连接查询时候的节点模型编码
     */
    private String joinModelNumber;


    public String toExpress(boolean isOra) {
        return toQFilter(this, isOra).toString();
    }

    public QFilter toQFilter(boolean isOra) {
        return toQFilter(this, isOra);
    }


    /**
     * The node's own condition comes first, then each AND child is combined with and, then each OR
     * child with or, recursing through the whole tree; null or empty child lists are skipped. With
     * isOra, every field is quoted and upper-cased, e.g. amount becomes "AMOUNT".
     */
    public QFilter toQFilter(EPDMFilter epf, boolean isOra) {
        String field = epf.getField();
        if (isOra)
            field = addQuotesAndUpperCase(field);
        QFilter filter = new QFilter(field, epf.getQcp(), epf.getValue());
        if (null != epf.getAnd() && !epf.getAnd().isEmpty())
            for (EPDMFilter f : epf.getAnd())
                filter.and(toQFilter(f, isOra));
        if (null != epf.getOr() && !epf.getOr().isEmpty())
            for (EPDMFilter f : epf.getOr())
                filter.or(toQFilter(f, isOra));
        return filter;
    }

    private String addQuotesAndUpperCase(String s) {
        return "\"" + s.toUpperCase(Locale.ROOT) + "\"";
    }


    public String getField() {
        return this.field;
    }

    public void setField(String field) {
        this.field = field;
    }

    public String getQcp() {
        return this.qcp;
    }

    public void setQcp(String qcp) {
        this.qcp = qcp;
    }

    public Object getValue() {
        return this.value;
    }

    public void setValue(Object value) {
        this.value = value;
    }


    public EPDMFilter and(EPDMFilter filter) {
        this.and.add(filter);
        return this;
    }

    public EPDMFilter or(EPDMFilter filter) {
        this.or.add(filter);
        return this;
    }


    public int getLevel() {
        return this.level;
    }

    public void setLevel(int level) {
        this.level = level;
    }


    public List<EPDMFilter> getAnd() {
        return this.and;
    }

    public void setAnd(List<EPDMFilter> and) {
        this.and = and;
    }


    public List<EPDMFilter> getOr() {
        return this.or;
    }

    public void setOr(List<EPDMFilter> or) {
        this.or = or;
    }


    public String getJoinTable() {
        return this.joinTable;
    }

    public void setJoinTable(String joinTable) {
        this.joinTable = joinTable;
    }

    public String getJoinModelNumber() {
        return this.joinModelNumber;
    }

    public void setJoinModelNumber(String joinModelNumber) {
        this.joinModelNumber = joinModelNumber;
    }


    /**
     * Example: joinTable t2, field t1.id, qcp =, value t2.id and one AND child (t1.y, =, t2.y)
     * give "JOIN t2 ON t1.id=t2.id AND t1.y = t2.y"; the first condition has no spaces around qcp,
     * the AND children do. OR children are not used.
     */
    public String getJoinExpress() {
        if (StringUtils.isEmpty(joinTable)) {
            return "";
        }
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("JOIN ").append(joinTable).append(" ON ");
        stringBuilder.append(getField()).append(getQcp()).append(getValue());
        this.getAnd().forEach(f1 -> {
            stringBuilder.append(" AND ").append(f1.getField()).append(" ")
                    .append(f1.getQcp()).append(" ").append(f1.getValue());
        });
        return stringBuilder.toString();
    }


    /**
     * Looks at this node and its direct AND children only; for cube c1, both c1.org = c2.dept and
     * c2.dept = c1.org map org to dept. A later pair with the same key replaces the earlier one.
     */
    public Map<String, String> getJoinFieldMap(BizModelBean bizModelBean) {
        Map<String, String> joinFields = new HashMap<>(16);
        addJoinFields(this, bizModelBean, joinFields);
        for (EPDMFilter filter : getAnd()) {
            addJoinFields(filter, bizModelBean, joinFields);
        }
        return joinFields;
    }

    private void addJoinFields(EPDMFilter epdmFilter, BizModelBean bizModelBean,
                               Map<String, String> joinFields) {
        String field = epdmFilter.getField();
        // The value must be non-null, and a side containing the cube text needs a dot on both
        // sides, since the part after the first dot is taken.
        String value = epdmFilter.getValue().toString();
        if (field.contains(bizModelBean.getCube())) {
            addJoinField(field, value, joinFields);
        }
        if (value.contains(bizModelBean.getCube())) {
            addJoinField(value, field, joinFields);
        }
    }

    private static void addJoinField(String field, String value, Map<String, String> joinFields) {
        // The split limit of 2 keeps later dots, so "c1.a.b" yields "a.b".
        String joinField = field.split("\\.", 2)[1];
        String joinValue = value.split("\\.", 2)[1];
        joinFields.put(joinField, joinValue);
    }

    /**
     * Pre-order: the node, then its AND subtree, then its OR subtree.
     */
    public List<EPDMFilter> flatten() {
        List<EPDMFilter> result = new ArrayList<>();
        flattenFilter(this, result);
        return result;
    }

    private void flattenFilter(EPDMFilter filter, List<EPDMFilter> result) {
        result.add(filter);
        if (filter.getAnd() != null) {
            for (EPDMFilter andFilter : filter.getAnd()) {
                flattenFilter(andFilter, result);
            }
        }
        if (filter.getOr() != null) {
            for (EPDMFilter orFilter : filter.getOr()) {
                flattenFilter(orFilter, result);
            }
        }
    }

    @Override
    public String toString() {
        // Joins field, operator and value with spaces; a null value prints as null.
        return String.join(" ", field, qcp, "" + value);
    }
}
