/*
 * Abstract base for input-source parameter objects, holding the algo key and route shared by its
 * subclasses. It declares no abstract methods, so being abstract only prevents direct
 * instantiation.
 */
package kd.epm.epbs.business.dataengine.schedule.entity;

public abstract class InputSourceParamEntity implements IEntity {

    protected String algoKey;
    /**
     * 路由
     */
    protected String route;

    public String getAlgoKey() {
        return algoKey;
    }

    public void setAlgoKey(String algoKey) {
        this.algoKey = algoKey;
    }

    public String getRoute() {
        return route;
    }

    public void setRoute(String route) {
        this.route = route;
    }
}
