// Stand-in for the OLAP client API: sends one command over a connection to the OLAP server.
package kd.bos.olap.dataSources;

import kd.bos.olap.common.PropertyBag;
import kd.bos.olap.metadata.StringMetadataBuilder;

/**
 * Unlike the real client, which sends each command to the OLAP server over the connection, every
 * execute method here runs the command in-process against the local store through OlapServer and
 * uses nothing from the connection but its catalog.
 */
public class OlapCommand {
    private final OlapConnection connection;
    private final CommandInfo info;

    public OlapCommand(OlapConnection connection, CommandInfo info) {
        this.connection = connection;
        this.info = info;
    }

    public void executeNonQuery() {
        OlapServer.execute(connection.getCatalog(), info);
    }

    public void updateMetadata() {
        OlapServer.execute(connection.getCatalog(), (MetadataCommandInfo) info);
    }

    public void executeCompute() {
        OlapServer.execute(connection.getCatalog(), info);
    }

    public void executeRecovery() {
        OlapServer.execute(connection.getCatalog(), (RecoveryCommandInfo) info);
    }

    public PropertyBag executeFunction() {
        return OlapServer.function(connection.getCatalog(), (FunctionCommandInfo) info);
    }

    public OlapDataReader executeReader(StringMetadataBuilder builder) {
        return ExecuteReader();
    }

    public OlapDataReader ExecuteReader() {
        SelectCommandInfo select = (SelectCommandInfo) info;
        return new OlapDataReader(select.getMeasures().size() + select.getDimensions().size(),
                OlapServer.select(connection.getCatalog(), select));
    }

    public OlapDataWriter CreateWriter() {
        return new OlapDataWriter(connection, (SaveCommandInfo) info);
    }
}
