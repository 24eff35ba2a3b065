// Stand-in for the OLAP client API: writes rows of a save command (measures first, then members); flush sends them to the server as one transaction.
package kd.bos.olap.dataSources;

import java.util.ArrayList;
import java.util.List;

public class OlapDataWriter implements AutoCloseable {
    private final OlapConnection connection;
    private final SaveCommandInfo info;
    private final List<Object[]> rows = new ArrayList<>();

    OlapDataWriter(OlapConnection connection, SaveCommandInfo info) {
        this.connection = connection;
        this.info = info;
    }

    public void setValues(Object[] values) {
        rows.add(values.clone());
    }

    public void flush() {
        if (rows.isEmpty()) {
            return;
        }
        List<Object[]> batch = new ArrayList<>(rows);
        rows.clear();
        OlapServer.save(connection.getCatalog(), info, batch);
    }

    @Override
    public void close() {
        flush();
    }
}
