/*
 * Holds shared identifiers: eleven string keys, all prefixed "bar_", and two enums with no
 * behaviour. The String fields are compile-time constants, so code that uses them has the values
 * inlined and must be recompiled if a value here changes.
 */
package kd.epm.epbs.business.rules.models;

public class Constants {
    public static final String BTN_ADD_RULE = "bar_addsegment";
    public static final String BTN_SUBMIT = "bar_submit";
    public static final String BTN_SET_ORDER = "bar_setorder";
    public static final String BTN_DEBUG = "bar_debug";
    public static final String BTN_EXECUTE_LOG = "bar_executelog";
    public static final String BTN_REFRESH = "bar_refresh";
    public static final String BTN_CLOSE = "bar_close";
    public static final String BTN_SAVE = "bar_save";
    public static final String BTN_ENABLED = "bar_enabled";
    public static final String BTN_COPY_LOGIC = "bar_copylogic";
    public static final String BTN_DISABLED = "bar_disabled";

    /**
     * Each constant has a name() and an ordinal(). Inserting or reordering constants shifts the
     * ordinals of those after them, while appending at the end keeps the existing ones.
     */
    public enum RequestType {
        EVENT_LOGIC_DISABLED,
        EVENT_SAVE,
        EVENT_FACTOR_SELECTOR,
        EVENT_F7_MATCH,
        EVENT_LOGIC_SAVE,
        EVENT_LOGIC_DELETE,
        EVENT_LOGIC_SUBMIT,
        EVENT_NEW_RULE,
        EVENT_DIMS_F7,
        EVENT_DIM_F7,
        EVENT_SUBMIT_ALL,
        EVENT_SWITCH_ENABLE,
        EVENT_REFRESH,
        EVENT_EXIT,
        EVENT_CHANGE_SEQ_CHECK,
        EVENT_LOGIC_DEBUG
    }

    /**
     * This enum is a separate type, and nothing in this class maps its constants to RequestType
     * constants.
     */
    public enum ResponseType {
        DATA_INIT,
        DATA_NEW_RULE,
        DATA_FACTOR_SELECTOR,
        DATA_F7_MATCH_RESULT,
        DATA_LOGIC_DELETE,
        DATA_LOGIC_DISABLED,
        DATA_LOGIC_SUBMIT,
        DATA_SAVE,
        DATA_DIM_F7_RESULT,
        DATA_CHANGE_SEQ,
        DATA_CHANGE_SEQ_CHECK,
        DATA_SUBMIT_ALL,
        DATA_SWITCH_ENABLE,
        DATA_COPY_LOGIC,
        DATA_LOGIC_SAVE,
        DATA_REFRESH,
        DATA_EXIT,
        DATA_INDEX
    }

}
