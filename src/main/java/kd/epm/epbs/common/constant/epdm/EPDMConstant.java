package kd.epm.epbs.common.constant.epdm;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DBRoute;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.common.database.AbsDataSource;
import kd.epm.epbs.common.database.DbQueryUtils;
import kd.epm.epbs.common.enums.ErTableColEnum;
import kd.epm.epbs.common.enums.form.EpdmDatamodelEnum;
import kd.epm.epbs.common.util.StringUtils;

/**
 * Where the data of the data models lives: the route of the data-management tables, the
 * database links (epdm_dblink) a data model may name, and the key columns of a model's table.
 */
public class EPDMConstant {

    /**
     * Key columns of a data model's table, tried in this order.
     */
    public static final List<String> PK_KEYS = Collections.unmodifiableList(Arrays.asList(ErTableColEnum.ID.getCode(), "id"));

    /**
     * Number and database type of the link to the current database, the link of a data model
     * that names none.
     */
    public static final String CURRENT_DB = "CURRENTDB";

    private static final String ROUTE_KEY = "epdm";

    private static final String LINK_ENTITY = "epdm_dblink";

    private static final String LINK_FIELDS = "id,number,name,dbtype,route,url,username,password";

    private static final String CLICKHOUSE = "clickhouse";

    private EPDMConstant() {
    }

    /**
     * The route of the data-management tables.
     */
    public static DBRoute getDBRoute() {
        return DBRoute.of(ROUTE_KEY);
    }

    /**
     * The route of the given key, or the data-management route when none is given.
     */
    public static DBRoute getDBRoute(String routeKey) {
        return StringUtils.isEmpty(routeKey) ? getDBRoute() : DBRoute.of(routeKey);
    }

    /**
     * The route key the data models' tables are written under.
     */
    public static String getDWRoute() {
        return getDBRoute().getRouteKey();
    }

    /**
     * The number of the database link the data model names, or the current database's when it
     * names none.
     */
    public static String getDatabaseLink(long dataModelId) {
        DynamicObject model = QueryServiceHelper.queryOne(EpdmDatamodelEnum.getFormId(), "id,dblink",
                new QFilter[]{new QFilter("id", "=", dataModelId)});
        String link = model == null ? null : model.getString("dblink");
        return StringUtils.isEmpty(link) ? CURRENT_DB : link;
    }

    /**
     * The database link of the given number. With allowCurrent, a blank number or that of the
     * current database gives the link to the current database (on the data-management route);
     * with required, a link that does not exist is an error, otherwise null.
     */
    public static DynamicObject getLink(String number, boolean allowCurrent, boolean required) {
        if (allowCurrent && (StringUtils.isEmpty(number) || CURRENT_DB.equalsIgnoreCase(number))) {
            DynamicObject link = BusinessDataServiceHelper.newDynamicObject(LINK_ENTITY);
            link.set("number", CURRENT_DB);
            link.set("name", ResManager.loadKDString("当前数据库", "EPDMConstant_1", "epm-epbs-common"));
            link.set("dbtype", CURRENT_DB);
            link.set("route", getDWRoute());
            return link;
        }
        DynamicObject link = StringUtils.isEmpty(number) ? null
                : QueryServiceHelper.queryOne(LINK_ENTITY, LINK_FIELDS, new QFilter[]{new QFilter("number", "=", number)});
        if (link == null && required) {
            throw new KDBizException(String.format(ResManager.loadKDString("数据库连接“%s”不存在。", "EPDMConstant_2",
                    "epm-epbs-common"), number));
        }
        return link;
    }

    /**
     * Whether the link of the given number leads to a ClickHouse database.
     */
    public static boolean isClickHouse(String number) {
        DynamicObject link = getLink(number, true, false);
        return link != null && CLICKHOUSE.equalsIgnoreCase(link.getString("dbtype"));
    }

    /**
     * The data source of the ClickHouse link of the given number.
     */
    public static AbsDataSource getClickHouseDs(String number) {
        return DbQueryUtils.getDataSource(getLink(number, false, true), getDWRoute());
    }
}
