/*
 * Holds one equality condition between a column of one table and a column of another, plus a join
 * type, and all three values are final once built. The shown TableJoiner reads only the left and
 * right columns and turns them itself, so either side may name its driver table.
 */
package kd.epm.epbs.business.relation.storage.join;

public class JoinFieldPair {

    private final TabField leftColumn;

    private final TabField rightColumn;

    private final JoinTypeEnum joinTypeEnum;

    public JoinFieldPair(TabField leftColumn, TabField rightColumn, JoinTypeEnum joinTypeEnum) {
        this.leftColumn = leftColumn;
        this.rightColumn = rightColumn;
        this.joinTypeEnum = joinTypeEnum;
    }

    /**
     * Defaults to INNER_JOIN, as the two-argument of does.
     */
    public JoinFieldPair(TabField leftColumn, TabField rightColumn) {
        this(leftColumn, rightColumn, JoinTypeEnum.INNER_JOIN);
    }

    public static JoinFieldPair of(TabField leftColumn, TabField rightColumn) {
        return new JoinFieldPair(leftColumn, rightColumn);
    }

    public static JoinFieldPair of(TabField leftColumn, TabField rightColumn, JoinTypeEnum joinTypeEnum) {
        return new JoinFieldPair(leftColumn, rightColumn, joinTypeEnum);
    }

    public TabField getLeftColumn() {
        return leftColumn;
    }

    public TabField getRightColumn() {
        return rightColumn;
    }

    public JoinTypeEnum getJoinTypeEnum() {
        return joinTypeEnum;
    }

}
