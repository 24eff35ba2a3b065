package kd.epm.epbs.common.database;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;

import kd.bos.algo.DataSet;

/**
 * A data set read straight from an open JDBC result set; whoever takes over the connection,
 * statement and result set closes them.
 */
public abstract class ActiveDbDataSet implements DataSet {

    private final Connection conn;

    private final Statement stmt;

    private final ResultSet rs;

    protected ActiveDbDataSet(Connection conn, Statement stmt, ResultSet rs) {
        this.conn = conn;
        this.stmt = stmt;
        this.rs = rs;
    }

    public Connection getConn() {
        return conn;
    }

    public Statement getStmt() {
        return stmt;
    }

    public ResultSet getRs() {
        return rs;
    }
}
