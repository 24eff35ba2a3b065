package kd.epm.epbs.common.enums;

import kd.bos.db.DBRoute;

/**
 * Database route of each application's own tables.
 */
public enum AppDBRouteEnum {

    EPBS("epm");

    private final DBRoute dbRoute;

    AppDBRouteEnum(String routeKey) {
        this.dbRoute = new DBRoute(routeKey);
    }

    public DBRoute getDbRoute() {
        return dbRoute;
    }
}
