package kd.epm.epbs.business.rules.models;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * A member chosen in a rule: its id and number, the view it was chosen in, the range taken from it,
 * what it names (ScopeMemberTypeEnum), the data type of a field value, and its display text.
 */
public class RuleMember {
    @JsonProperty("Id")
    Long id;
    @JsonProperty("Number")
    String number;
    @JsonProperty("Range")
    String range;
    @JsonProperty("Type")
    String type;
    @JsonProperty("ViewNumber")
    String viewNumber;
    @JsonProperty("DataType")
    String dataType;
    @JsonProperty("Text")
    String text;

    public Long getId() {
        return id;
    }

    public String getNumber() {
        return number;
    }

    public String getRange() {
        return range;
    }

    public String getType() {
        return type;
    }

    public String getViewNumber() {
        return viewNumber;
    }

    public String getDataType() {
        return dataType;
    }

    public String getText() {
        return text;
    }

    /**
     * The number as it may stand inside a single-quoted script string: backslashes and single
     * quotes are escaped. A null number gives null.
     */
    @JsonIgnore
    public String getConverJsNumber() {
        if (number == null) {
            return null;
        }
        return number.replace("\\", "\\\\").replace("'", "\\'");
    }

    /**
     * Change signature: id, number, range, type and view; the display text is left out.
     */
    public String objToString() {
        return id + number + range + type + viewNumber;
    }
}
