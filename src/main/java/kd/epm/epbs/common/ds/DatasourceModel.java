/*
 * Immutable holder of one data source's connection address, user name and password, serializable
 * as a whole. Its fields are fixed at construction and may be null, as when the source row is not
 * found.
 */
package kd.epm.epbs.common.ds;

import java.io.Serializable;

/**
 * An OLAP data source: its connection address, user and password (as stored, encrypted).
 */
public class DatasourceModel implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String dataConnect;

    private final String user;

    private final String password;

    public DatasourceModel(String dataConnect, String user, String password) {
        this.dataConnect = dataConnect;
        this.user = user;
        this.password = password;
    }

    public String getDataConnect() {
        return dataConnect;
    }

    public String getUser() {
        return user;
    }

    public String getPassword() {
        return password;
    }
}
