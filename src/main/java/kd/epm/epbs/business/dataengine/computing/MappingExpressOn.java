/*
 * One join condition of a mapping: a left field name matched against a right-hand FuncParam, whose
 * ref decides whether it resolves to a row column, an environment variable or a literal.
 */
package kd.epm.epbs.business.dataengine.computing;

import java.io.Serializable;

public class MappingExpressOn implements Serializable {

    private String left;

    private FuncParam right;

    public MappingExpressOn(String left, FuncParam right) {
        this.left = left;
        this.right = right;
    }

    /**
     * The no-argument constructor leaves both sides null.
     */
    public MappingExpressOn() {
    }

    public String getLeft() {
        return left;
    }

    public void setLeft(String left) {
        this.left = left;
    }

    public FuncParam getRight() {
        return right;
    }

    public void setRight(FuncParam right) {
        this.right = right;
    }
}
