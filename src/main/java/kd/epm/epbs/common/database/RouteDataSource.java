package kd.epm.epbs.common.database;

import kd.bos.db.DBRoute;

/**
 * The data source of a database route.
 */
public class RouteDataSource extends AbsDataSource {

    public RouteDataSource(DBRoute route) {
        super(route);
    }
}
