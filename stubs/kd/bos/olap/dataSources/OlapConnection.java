// Stand-in for the OLAP client API: a connection to the OLAP server; every connection reaches the one local store in the H2 database, never the network.
package kd.bos.olap.dataSources;

/**
 * The connection string is "key=value" pairs separated by ";". Only the catalog is used: the cube
 * the commands work on, under "Initial Catalog" (or "Catalog" or "Cube"). A connection without one
 * reaches the server itself and commands name their cube. The address, user and password are kept
 * in the string and not used.
 */
public class OlapConnection implements AutoCloseable {
    private final String connectionString;
    private final String catalog;
    private boolean open;

    public OlapConnection(String connectionString) {
        this.connectionString = connectionString;
        String found = null;
        if (connectionString != null) {
            for (String part : connectionString.split(";")) {
                int eq = part.indexOf('=');
                if (eq > 0) {
                    String key = part.substring(0, eq).replace(" ", "").toLowerCase();
                    String value = part.substring(eq + 1).trim();
                    if (("initialcatalog".equals(key) || "catalog".equals(key) || "cube".equals(key)) && !value.isEmpty()) {
                        found = value;
                    }
                }
            }
        }
        this.catalog = found;
    }

    public String getConnectionString() {
        return connectionString;
    }

    String getCatalog() {
        return catalog;
    }

    public void Open() {
        open = true;
    }

    public void Close() {
        open = false;
    }

    @Override
    public void close() {
        Close();
    }

    public boolean isOpen() {
        return open;
    }
}
