package kd.epm.epbs.business.permission.bean;

/**
 * A text member of a grant row (a row of textentryentity): the text and what it is.
 */
public class TextPermMemberBean extends PermMemberBean {

    private static final long serialVersionUID = 1L;

    private String type;

    private String text;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }
}
