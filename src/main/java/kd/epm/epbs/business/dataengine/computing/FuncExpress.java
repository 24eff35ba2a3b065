package kd.epm.epbs.business.dataengine.computing;

/**
 * A map-style operator call: the output column name, its alias and the expression computing it.
 */
public class FuncExpress extends AbsFuncExpress {

    private String name;

    private String alias;

    private String express;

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

    public String getExpress() {
        return express;
    }

    public void setExpress(String express) {
        this.express = express;
    }
}
