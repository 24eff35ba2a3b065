/*
 * Lets script code treat a rule object like a keyed record: unknown properties and elements are
 * routed to getProperty and getElement, and script comparisons use the object's number.
 */
package kd.epm.epbs.business.rules.api;

import java.util.Objects;

import kd.bos.script.ScriptComparable;
import kd.bos.script.ScriptObject;
import kd.epm.epbs.business.rules.exception.RuleException;
import kd.epm.epbs.common.util.StringUtils;

public interface RuleObject extends ScriptObject, ScriptComparable {

    String getNumber();

    Object getProperty(String propertyName);

    /**
     * An empty name fails with a RuleException that names this object's number.
     */
    default Object __getUndefinedProperty(String propertyName){
        if (StringUtils.isEmpty(propertyName)){
            throw new RuleException(String.format("%s not supported empty property",getNumber()));
        }
        return getProperty(propertyName);
    }

    Object getElement(Object element);

    @Override
    default Object __getUndefinedElement(Object element){
        if (Objects.isNull(element)){
            throw new RuleException(String.format("%s not supported empty element",getNumber()));
        }
        return getElement(element);
    }

    /**
     * Compares numbers ignoring case, so an object numbered ACC01 against the string acc01 gives
     * 0; any other argument, null included, gives -1.
     */
    default int scriptCompareTo(Object o) {
        String other;
        if (o instanceof RuleObject){
            other = ((RuleObject) o).getNumber();
        }else if (o instanceof String){
            other = (String) o;
        }else {
            return -1;
        }

        return this.getNumber().compareToIgnoreCase(other);
    }

}
