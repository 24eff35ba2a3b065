/*
 * Opens OLAP connections to a model's cube. The data source is found either by cube and model or
 * by data source id. It also tests whether a data source's server answers.
 */
package kd.epm.epbs.common.util;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.olap.dataSources.OlapConnection;
import kd.epm.epbs.common.ds.DataConnectCacheUtil;
import kd.epm.epbs.common.ds.DatasourceModel;

/**
 * OLAP connections of the models' cubes.
 */
public class OlapManagerHelper {

    private static final Log log = LogFactory.getLog(OlapManagerHelper.class);

    public static OlapConnection getOlapConnection(String cube, long modelId) {
        OlapConnectionBuilderWrapper wrapper = new OlapConnectionBuilderWrapper(cube);
        wrapper.setModelId(modelId);
        // The wrapper puts the cube in the connection string as its initial catalog.
        return wrapper.getOlapConnection(DataConnectCacheUtil.getDataSourceCache(cube, modelId));
    }

    public static OlapConnection getOlapConnection(Long dataSourceId, String cube) {
        return new OlapConnectionBuilderWrapper(cube).getOlapConnection(DataConnectCacheUtil.getDataSource(dataSourceId));
    }

    /**
     * Whether the data source's server answers: a connection to it opens.
     */
    public static boolean testIsOnline(DatasourceModel ds) {
        // A server test needs no cube, so the wrapper gets null and builds no catalog;
        // try-with-resources closes the connection in every case.
        try (OlapConnection connection = new OlapConnectionBuilderWrapper(null).getEmptyOlapConnection(ds)) {
            connection.Open();
            return connection.isOpen();
        } catch (RuntimeException e) {
            log.error("olap datasource test failed: " + ds.getDataConnect(), e);
            return false;
        }
    }
}
