// Stand-in for the platform's join function: a matched pair of rows (one side null for an
// unmatched row of an outer join) in, one row out.
package kd.bos.algox;

public abstract class JoinFunction extends Function {
    private static final long serialVersionUID = 1L;

    public abstract RowX join(RowX left, RowX right);
}
