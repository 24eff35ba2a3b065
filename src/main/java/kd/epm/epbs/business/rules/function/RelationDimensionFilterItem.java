/*
 * Holds one relational filter condition: a field name, a condition string and a list of values.
 * The constructor that takes a FieldConditionEnum turns any value into a list. An Iterable is
 * copied element by element, with each ScriptMember replaced by its number. An Object[] is copied
 * as it is, and any other value becomes a one-element list.
 */
package kd.epm.epbs.business.rules.function;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import kd.epm.epbs.business.rules.core.ScriptMember;
import kd.epm.epbs.business.rules.enums.FieldConditionEnum;

public class RelationDimensionFilterItem {

    private String name;
    private String condition;
    private List<Object> values;

    public RelationDimensionFilterItem(String name,FieldConditionEnum condition,  Object value) {
        this.name = name;
        this.condition = condition.getCondition();
        // Only Iterable elements are checked for ScriptMember, so ScriptMember objects inside an
        // Object[] stay as objects rather than numbers.
        if (value instanceof Iterable) {
            values = new ArrayList<>();
            ((Iterable<?>) value).iterator().forEachRemaining(item -> {
                if (item instanceof ScriptMember) {
                    values.add(((ScriptMember) item).getNumber());
                } else {
                    values.add(item);
                }
            });
        } else if (value instanceof Object[]) {
            values = new ArrayList<>();
            values.addAll(Arrays.asList((Object[]) value));
        } else {
            // Collections.singletonList gives an immutable list, so callers must not add to
            // getValues() for a scalar value; a null value becomes a list holding one null.
            values = Collections.singletonList(value);
        }
    }

    /**
     * Stores the given list by reference, so later changes to it show up in this item.
     */
    public RelationDimensionFilterItem(String name,String condition ,List<Object> values) {
        this.name = name;
        this.condition = condition;
        this.values = values;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public List<Object> getValues() {
        return values;
    }

    public void setValues(List<Object> values) {
        this.values = values;
    }

    public String getCondition() {
        return condition;
    }

    public void setCondition(String confition) {
        this.condition = confition;
    }
}
