package kd.epm.epbs.common.enums.form;

import java.util.StringJoiner;

/**
 * All fields of a form that an enum of IFormFieldEnum constants names.
 */
public class FormFields {

    private final IFormFieldEnum[] fields;

    public FormFields(IFormFieldEnum[] fields) {
        this.fields = fields;
    }

    /**
     * The field names joined by commas, as a query selects them.
     */
    public String selectFields() {
        StringJoiner joiner = new StringJoiner(",");
        for (IFormFieldEnum field : fields) {
            joiner.add(field.s());
        }
        return joiner.toString();
    }
}
