package kd.epm.epbs.business.dataengine.schedule.bean;

/**
 * A parsed rule function call "name(p1,p2,...)": the function name and its parameters.
 */
public class RuleFunc {

    private final String name;

    private final String[] params;

    public RuleFunc(String name, String[] params) {
        this.name = name;
        this.params = params;
    }

    public String getName() {
        return name;
    }

    public String[] getParams() {
        return params;
    }
}
