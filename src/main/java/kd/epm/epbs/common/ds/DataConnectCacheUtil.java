/*
 * Resolves the OLAP data source of a model and keeps each loaded source in one static map, shared
 * by all callers and keyed by data-source id. getDataSourceCache finds the model row by id, falls
 * back to the cube number, and then calls getDataSource, which reads the epbs_datasource row only
 * on a cache miss. Entries stay until clearDataSourceCache removes their ids.
 */
package kd.epm.epbs.common.ds;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Data sources of the models' OLAP cubes, cached by data-source id.
 */
public class DataConnectCacheUtil {

    private static final Map<Long, DatasourceModel> CACHE = new ConcurrentHashMap<>();

    /**
     * The data source of the model (the cube's model), from the cache or the database.
     */
    public static DatasourceModel getDataSourceCache(String cube, long modelId) {
        DynamicObject model = QueryServiceHelper.queryOne("epbs_model", "datasource",
                new QFilter[]{new QFilter("id", "=", modelId)});
        // Runs when no model has this id: the cube is matched against the model number, and if
        // neither matches, a business exception naming the cube is thrown.
        if (model == null) {
            model = QueryServiceHelper.queryOne("epbs_model", "datasource", new QFilter[]{new QFilter("number", "=", cube)});
        }
        if (model == null) {
            throw new KDBizException(String.format(ResManager.loadKDString("未找到多维库%s的数据源。", "DataConnectCacheUtil_0",
                    "epm-epbs-common"), cube));
        }
        return getDataSource(model.getLong("datasource"));
    }

    public static DatasourceModel getDataSource(long dataSourceId) {
        // The row is read only while the id is absent; a missing row caches a model of three
        // nulls, which stays until that id is cleared.
        return CACHE.computeIfAbsent(dataSourceId, id -> {
            DynamicObject ds = QueryServiceHelper.queryOne("epbs_datasource", "dataconnect,username,password",
                    new QFilter[]{new QFilter("id", "=", id)});
            if (ds == null) {
                return new DatasourceModel(null, null, null);
            }
            return new DatasourceModel(ds.getString("dataconnect"), ds.getString("username"), ds.getString("password"));
        });
    }

    public static void clearDataSourceCache(List<Long> dataSourceIds) {
        dataSourceIds.forEach(CACHE::remove);
    }
}
