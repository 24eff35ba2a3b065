package kd.epm.epbs.common.util;

import kd.bos.olap.dataSources.OlapConnection;
import kd.epm.epbs.common.ds.DatasourceModel;

/**
 * Builds OLAP connections to a model's cube from its data source.
 */
public class OlapConnectionBuilderWrapper {

    private final String cube;

    private long modelId;

    public OlapConnectionBuilderWrapper(String cube) {
        this.cube = cube;
    }

    public void setModelId(long modelId) {
        this.modelId = modelId;
    }

    public long getModelId() {
        return modelId;
    }

    /**
     * A connection to the cube.
     */
    public OlapConnection getOlapConnection(DatasourceModel ds) {
        return new OlapConnection(connectionString(ds) + ";Initial Catalog=" + cube);
    }

    /**
     * A connection to the server without a cube, for commands that name the cube themselves (such
     * as checking whether it exists).
     */
    public OlapConnection getEmptyOlapConnection(DatasourceModel ds) {
        return new OlapConnection(connectionString(ds));
    }

    private static String connectionString(DatasourceModel ds) {
        return "Data Source=" + ds.getDataConnect() + ";User ID=" + ds.getUser() + ";Password=" + ds.getPassword();
    }
}
