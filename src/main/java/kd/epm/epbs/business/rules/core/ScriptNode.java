/*
 * Base class for named script nodes, whose identity is the number compared without regard to case.
 * Equality, hashing and script ordering all accept either another node or a plain string, and
 * subclasses supply the outline they belong to.
 */
package kd.epm.epbs.business.rules.core;

import kd.bos.script.ScriptComparable;
import kd.bos.script.ScriptObject;
import kd.bos.script.annotations.KSObject;
import kd.epm.epbs.business.rules.api.IOutline;

import org.mozilla.javascript.WrappedException;

@KSObject
abstract class ScriptNode implements ScriptComparable, ScriptObject {

    protected String number;

    protected ScriptNode(String number) {
        this.number = number;
    }

    public String getNumber() {
        return number;
    }

    protected abstract IOutline getOutline();

    /**
     * Lets scripts read only the `number` property; any other name, including null or empty, is
     * thrown as an `UnsupportedOperationException` wrapped for the script engine.
     */
    public Object __getUndefinedProperty(String propertyName) {
        if (propertyName != null && !propertyName.isEmpty()) {
            if (propertyName.equals("number")) return number;
        }

        throw new WrappedException(new UnsupportedOperationException(String.format("%s not supported property [%s] operate", number, propertyName)));
    }


    @Override
    public boolean equals(Object obj) {
        String other;
        if (obj instanceof ScriptNode) {
            other = ((ScriptNode) obj).number;
        } else if (obj instanceof String) {
            other = (String) obj;
        } else {
            return false;
        }
        // A null `number` on this node makes this throw a `NullPointerException`.
        return this.number.equalsIgnoreCase(other);
    }

    /**
     * Folds each character to lower case so that strings equal ignoring case hash the same, as
     * `equals` needs: "Ab" and "aB" both give 31*97+98 = 3105.
     */
    @Override
    public int hashCode() {
        if (number == null) return 0;
        int h = 0;
        for (int i = 0; i < number.length(); i++) {
            h = 31 * h + Character.toLowerCase(Character.toUpperCase(number.charAt(i)));
        }
        return h;
    }

    /**
     * Any argument that is neither a node nor a string compares as -1.
     */
    @Override
    public int scriptCompareTo(Object o) {
        String other;

        if (o instanceof ScriptNode) {
            other = ((ScriptNode) o).number;
        } else if (o instanceof String) {
            other = (String) o;
        } else return -1;

        return this.number.compareToIgnoreCase(other);
    }

    @Override
    public String toString() {
        return number;
    }
}
