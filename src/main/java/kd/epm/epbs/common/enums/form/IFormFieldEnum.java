package kd.epm.epbs.common.enums.form;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * A field of a form, named by an enum constant: its name, and its value read from a row of the
 * form.
 */
public interface IFormFieldEnum {

    /**
     * The constant's name, which is the field's name.
     */
    String name();

    /**
     * The field name.
     */
    default String s() {
        return name();
    }

    default String getString(DynamicObject dy) {
        return dy.getString(s());
    }

    default long getLong(DynamicObject dy) {
        return dy.getLong(s());
    }

    default boolean getBoolean(DynamicObject dy) {
        return dy.getBoolean(s());
    }

    default DynamicObject getDynamicObject(DynamicObject dy) {
        return dy.getDynamicObject(s());
    }
}
