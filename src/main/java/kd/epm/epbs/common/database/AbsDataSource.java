package kd.epm.epbs.common.database;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;

/**
 * A database that data models are stored in, reached through its route. Every route's data lives
 * in the one configured database (system property epbs.db).
 */
public abstract class AbsDataSource {

    /** Column of the system primary key that upserts match rows on. */
    public static final String SYS_PK_NAME = "f_sys_primary";

    private static final String DB_URL_PROPERTY = "epbs.db";

    private static final String DEFAULT_DB_URL = "jdbc:h2:mem:epbs;DB_CLOSE_DELAY=-1";

    private final DBRoute route;

    protected AbsDataSource(DBRoute route) {
        this.route = route;
    }

    public DBRoute dbRoute() {
        return route;
    }

    public String getSYS_PK_NAME() {
        return SYS_PK_NAME;
    }

    public boolean tableExists(String table, String schema) {
        return DB.exitsTable(route, table);
    }

    /**
     * A connection of its own, which the caller closes.
     */
    public Connection getConnection() throws SQLException {
        // opens the database (and its tables) when nothing has used it yet
        DB.exitsTable(route, "t_epbs_none");
        return DriverManager.getConnection(System.getProperty(DB_URL_PROPERTY, DEFAULT_DB_URL), "sa", "");
    }
}
