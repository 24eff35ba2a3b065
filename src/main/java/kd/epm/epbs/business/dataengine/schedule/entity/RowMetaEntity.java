/*
 * Serializable, cloneable description of one row-meta column: a name, an alias and a type string
 * built from the DataType name followed by "Type". eq matches a string against either the name or
 * the alias. clone gives a shallow copy whose String fields are shared, which is enough because
 * Strings are immutable.
 */
package kd.epm.epbs.business.dataengine.schedule.entity;

import kd.bos.algo.DataType;

public class RowMetaEntity implements Cloneable, IEntity {

    /**
     * 列名
     */
    private String name;
    /**
     * 别名
     */
    private String alias;
    /**
     * 列数据类型，对应{@link DataType}
     */
    private String type;

    public RowMetaEntity() {
    }

    /**
     * The alias defaults to the name, so eq matches that one string either way.
     */
    public RowMetaEntity(String name, DataType type) {
        this.name = name;
        this.alias = name;
        // For example, a DataType whose getName returns "String" is stored as "StringType".
        this.type = type.getName() + "Type";
    }

    public RowMetaEntity(String name, String alias, DataType type) {
        this.name = name;
        this.alias = alias;
        this.type = type.getName() + "Type";
    }

    /**
     * A null argument never matches, even when the name or alias is itself null.
     */
    public boolean eq(String nameOrAlias) {
        if (null == nameOrAlias) {
            return false;
        }
        return nameOrAlias.equals(this.name) || nameOrAlias.equals(alias);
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

    public String getType() {
        return type;
    }

    /**
     * The setter takes a DataType while getType returns the derived String, so the getter's value
     * cannot be passed back into this setter.
     */
    public void setType(DataType type) {
        this.type = type.getName() + "Type";
    }

    @Override
    public RowMetaEntity clone() {
        try {
            RowMetaEntity clone = (RowMetaEntity) super.clone();
            return clone;
        } catch (CloneNotSupportedException e) {
            // Unreachable in practice, because the class implements Cloneable and Object.clone
            // therefore succeeds.
            throw new AssertionError();
        }
    }
}
