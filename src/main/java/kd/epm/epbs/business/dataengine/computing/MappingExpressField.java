package kd.epm.epbs.business.dataengine.computing;

import java.io.Serializable;

/**
 * One target field of a mapping: name and alias of the output column, and the field of the mapped
 * source that fills it.
 */
public class MappingExpressField implements Serializable {

    private static final long serialVersionUID = 1L;

    private String name;

    private String alias;

    private String field;

    public MappingExpressField() {
    }

    /**
     * The output column is named (and aliased) name; the mapped source's field fills it.
     */
    public MappingExpressField(String name, String field) {
        this(name, name, field);
    }

    public MappingExpressField(String name, String alias, String field) {
        this.name = name;
        this.alias = alias;
        this.field = field;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAlias() {
        return alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    public String getField() {
        return field;
    }

    public void setField(String field) {
        this.field = field;
    }
}
