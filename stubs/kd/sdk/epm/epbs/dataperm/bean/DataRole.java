// Stand-in for the SDK's data role description that callers hand to the data-role service.
package kd.sdk.epm.epbs.dataperm.bean;

import java.io.Serializable;

public class DataRole implements Serializable {
    private static final long serialVersionUID = 1L;

    private String number;
    private String name;
    private String desc;
    private String groupNumber;

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public String getGroupNumber() {
        return groupNumber;
    }

    public void setGroupNumber(String groupNumber) {
        this.groupNumber = groupNumber;
    }
}
