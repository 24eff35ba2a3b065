package kd.epm.epbs.common.formula.expr;

/**
 * Operation type codes of the formula operators and their binding priority. A larger priority
 * binds more tightly. Within one priority the non-associative operator has the smaller code
 * (SUB before ADD, DIV before MUL), so a right operand of an equal-priority operator whose code is
 * larger needs brackets.
 */
public final class OperationType {

    /** Unary minus. */
    public static final int NEGATIVE = 1;
    /** Unary plus. */
    public static final int POSITIVE = 2;
    /** Logical not "!". */
    public static final int NOT = 3;
    /** Postfix percent "%". */
    public static final int PERCENT = 4;
    public static final int POWER = 5;
    public static final int DIV = 6;
    public static final int MUL = 7;
    /** Text join "&". */
    public static final int CONCAT = 8;
    public static final int SUB = 9;
    public static final int ADD = 10;
    public static final int EQ = 11;
    public static final int LT = 12;
    public static final int LE = 13;
    public static final int GT = 14;
    /** Not equal, written "<>" or "!=". */
    public static final int NE = 15;
    public static final int GE = 16;
    public static final int AND = 17;
    public static final int OR = 18;

    private OperationType() {
    }

    public static int getPRI(int type) {
        switch (type) {
            case PERCENT:
                return 8;
            case POWER:
                return 7;
            case NEGATIVE:
            case POSITIVE:
            case NOT:
                return 6;
            case DIV:
            case MUL:
                return 5;
            case CONCAT:
            case SUB:
            case ADD:
                return 4;
            case EQ:
            case LT:
            case LE:
            case GT:
            case GE:
            case NE:
                return 3;
            case AND:
                return 2;
            case OR:
                return 1;
            default:
                return 0;
        }
    }

    /**
     * Greater than 0 when the first operation binds more tightly than the second, 0 when both bind
     * alike, less than 0 otherwise.
     */
    public static int comparePRI(int type1, int type2) {
        return Integer.compare(getPRI(type1), getPRI(type2));
    }
}
