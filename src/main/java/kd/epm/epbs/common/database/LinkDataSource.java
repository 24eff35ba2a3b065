package kd.epm.epbs.common.database;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DBRoute;
import kd.bos.exception.KDBizException;
import kd.epm.epbs.common.util.StringUtils;

/**
 * A database that a link configuration names by itself (no route): it is reached with the user and
 * password of the configuration at the address the setting epbs.jdbc.&lt;database&gt; gives (a JDBC
 * URL), never at an address written in the configuration.
 */
public class LinkDataSource extends AbsDataSource {

    private static final String URL_PROPERTY = "epbs.jdbc.";

    private final String database;

    private final String user;

    private final String password;

    public LinkDataSource(String database, String user, String password) {
        super(DBRoute.of(database));
        this.database = database;
        this.user = user;
        this.password = password;
    }

    @Override
    public Connection getConnection() throws SQLException {
        String url = System.getProperty(URL_PROPERTY + database);
        if (StringUtils.isBlank(url)) {
            throw new KDBizException(String.format(ResManager.loadKDString("数据库“%s”没有配置连接地址。", "LinkDataSource_1",
                    "epm-epbs-common"), database));
        }
        return DriverManager.getConnection(url, user, password == null ? "" : password);
    }
}
