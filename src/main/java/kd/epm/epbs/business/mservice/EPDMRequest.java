/*
 * Abstract serializable request that carries model, link, database route, app and action codes and
 * builds parameterized WHERE clauses for them. `where` starts from a single `1=?` placeholder,
 * converts each `EPDMFilter` to a `QFilter` and appends it with AND, collecting bind values in
 * placeholder order. `buildExtWhere` can then AND a serialized `QFilter` onto an `EpdmWhere` and
 * append its values after the existing ones. `setOraLike` must be called before `where`, and
 * subclasses supply the paging setters.
 */
package kd.epm.epbs.business.mservice;

import java.io.Serializable;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.util.StringUtils;
import kd.epm.epbs.common.constant.epdm.DataEngineErrorCode;
import kd.epm.epbs.common.database.EpbsDBException;
import kd.epm.epbs.common.database.EpdmWhere;
import kd.epm.epbs.common.database.QFilterUtil;

public abstract class EPDMRequest implements Serializable {

    /**
     * Carries exactly one placeholder, so every `EpdmWhere` built by `where` starts its parameter
     * array with the value 1 to bind it.
     */
    protected static final String defWhere = "WHERE 1=?";
    /**
     * 模型编码
     */
    protected String model;

    /**
     * 链接编码
     * DataEngine Server Link Number
     */
    protected String link;

    /**
     * DB路由
     */
    protected String dbRoute;

    /**
     * 应用编码
     */
    protected String app;

    /**
     * 请求操作
     */
    protected String action;
    /**
     * While this stays null, `where` throws instead of building; once set, it is handed to each
     * filter's `toQFilter`.
     */
    protected Boolean oraLike = null;


    protected String __status = "3";


    public EPDMRequest() {
    }

    public abstract void setTotal(int total);

    public abstract void setPage(int page);

    public abstract void setLastPage(int lastPage);

    public String getModel() {
        return model;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public String getLink() {
        return link;
    }

    public void setLink(String link) {
        this.link = link;
    }

    public String getApp() {
        return app;
    }

    public void setApp(String app) {
        this.app = app;
    }

    public String getAction() {
        return action;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public String getDefWhere() {
        return defWhere;
    }

    public Boolean getOraLike() {
        return oraLike;
    }

    public void setOraLike(Boolean oraLike) {
        this.oraLike = oraLike;
    }

    public String status() {
        return __status;
    }

    public void status(String status) {
        this.__status = status;
    }


    public List<String> getSelectFields() {
        return selectFields;
    }

    public void setSelectFields(List<String> selectFields) {
        this.selectFields = selectFields;
    }

    protected List<String> selectFields;


    public String getDbRoute() {
        return dbRoute;
    }

    public void setDbRoute(String dbRoute) {
        this.dbRoute = dbRoute;
    }

    /**
     * With null or empty filters the result is just `WHERE 1=?` with parameters [1].
     */
    public EpdmWhere where(List<EPDMFilter> filters) {
        if (null == oraLike) {
            throw new EpbsDBException(DataEngineErrorCode.DBQ_1002,
                    ResManager.loadKDString("数据库类型未设置。",
                            "EPDMRequest_1",
                            "epm-epbs-business",
                            new Object[0]));
        }
        StringBuilder sql = new StringBuilder(defWhere);
        if (null != filters && !filters.isEmpty()) {
            LinkedList<Object> linkedParams = new LinkedList<>();

            for (EPDMFilter filter : filters) {
                //convert to qfilter first
                QFilter qf = filter.toQFilter(oraLike);
                // `QFilterUtil.toString` appends this filter's bind values to `linkedParams`, so
                // parameter order follows the order of the filter list.
                String express = QFilterUtil.toString(true, qf, linkedParams);
                // A filter with level above 1 is wrapped in parentheses so its own operators stay
                // grouped under the leading AND.
                if (filter.getLevel() > 1) {
                    sql.append(" and ").append("(").append(express).append(")");
                } else {
                    sql.append(" and ").append(express);
                }
            }
            Object[] params;
            if (!linkedParams.isEmpty()) {
                // For example, filters yielding values v1, v2 and v3 give the array [1, v1, v2,
                // v3], with slot 0 feeding the `1=?` of `defWhere`.
                params = new Object[linkedParams.size() + 1];
                params[0] = 1;
                int i = 1;
                for (Object o : linkedParams) {
                    params[i++] = o;
                }
            } else {
                params = new Object[]{1};
            }
            return new EpdmWhere(sql.toString(), params);
        }
        return new EpdmWhere(sql.toString(), new Object[]{1});

    }

    /**
     * Returns the given `where` unchanged when `extFilter` is empty or serializes to empty text;
     * otherwise returns a new `EpdmWhere`.
     */
    protected EpdmWhere buildExtWhere(EpdmWhere where, String extFilter) {
        if (!StringUtils.isEmpty(extFilter)) {
            QFilter filter = QFilter.fromSerializedString(extFilter);

            LinkedList<Object> linkedParams = new LinkedList<>();
            String ext = QFilterUtil.toString(true, filter, linkedParams);

            if (StringUtils.isEmpty(ext)) {
                return where;
            }

            String condition;
            // After trimming, `substring(6)` drops `WHERE` plus the following character, so `WHERE
            // 1=? and a=?` becomes `WHERE (1=? and a=?) AND (ext)`.
            if (where.getCondition().trim().toUpperCase(Locale.ROOT).startsWith("WHERE")) {
                condition = "WHERE (" + where.getCondition().trim().substring(6) + ") AND (" + ext + ")";
            } else {
                condition = "(" + where.getCondition() + ") AND (" + ext + ")";
            }

            if (!linkedParams.isEmpty()) {
                // Existing variables go first and the extension's follow them, matching the order
                // their placeholders appear in the combined condition.
                Object[] params = new Object[where.getVars().length + linkedParams.size()];
                int i = 0;
                for (Object o : where.getVars()) {
                    params[i++] = o;
                }
                for (Object o : linkedParams) {
                    params[i++] = o;
                }
                where = new EpdmWhere(condition, params);
            } else {
                where = new EpdmWhere(condition, where.getVars());
            }
        }
        return where;
    }

    //加双引号，并大写
    protected String addQuotesAndUpperCase(String s) {
        // For example, `name` becomes `"NAME"`.
        return "\"" + s.toUpperCase(Locale.ROOT) + "\"";
    }
}
