/*
 * Query request aimed at a database table instead of a model: select lists are built from the
 * table's live column list, fetched through a data source chosen by route and optional link. None
 * of its constructors load a model, so inherited model-based builders see bizModel as null unless
 * setBizModel is called. Each call to buildSelectField or getAllSelectField reads the column
 * metadata again.
 */
package kd.epm.epbs.business.mservice;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import kd.epm.epbs.common.database.AbsDataSource;
import kd.epm.epbs.common.database.DbMetaDataUtils;
import kd.epm.epbs.common.database.EpbsDataSourceFactory;
import kd.epm.epbs.common.util.CollectionUtils;
import kd.epm.epbs.common.util.StringUtils;
import kd.epm.epbs.common.util.UserUtils;

public class BizTableRequest extends BizDataModelRequest {

    private static final long serialVersionUID = 4085714416344814119L;

    private String table;
    // 数据库路由
    private String dbRout;
    private String link = null;

    /**
     * The implicit super() call has already set pager and userId; they are assigned again here.
     */
    public BizTableRequest(String table) {
        this.table = table;
        this.pager = new Pager();
        this.userId = UserUtils.getUserId() + "";
    }

    public BizTableRequest(String table, String dbRout, String link) {
        this.table = table;
        this.dbRout = dbRout;
        this.link = link;
        this.pager = new Pager();
        this.userId = UserUtils.getUserId() + "";
    }

    /**
     * userId comes from the superclass constructor; table, route and link stay unset until their
     * setters are called.
     */
    public BizTableRequest() {
        this.pager = new Pager();
    }


    public List<SelectField> buildSelectField(Set<String> list, boolean isWhitelist) {
        // Overrides the model-based version, so the inherited whitelist and blacklist helpers
        // reach it as well. Whitelist names are kept only if they equal a column name exactly,
        // case included. Blacklist mode adds every column not listed. Results are appended to
        // selects, and nothing is added when the table has no columns.
        List<String> cols = columnList();
        if (CollectionUtils.isNotEmpty(cols)) {
            if (isWhitelist) {
                // 白名单
                if (CollectionUtils.isNotEmpty(list)) {
                    for (String dim : list) {
                        if(cols.contains(dim)) {
                            selects.add(new SelectField(dim, dim));
                        }
                    }
                }
            } else {
                // 黑名单
                for (String col : cols) {
                    if (CollectionUtils.isNotEmpty(list) && list.contains(col)) {
                        continue;
                    }
                    selects.add(new SelectField(col, col));
                }
            }
        }

        return this.selects;
    }

    public List<SelectField> getAllSelectField(){
        // Returns every column in a fresh list without touching selects, each with its column name
        // as both name and alias.
        List<SelectField> selectFields = new ArrayList<>(8);
        List<String> cols = columnList();
        if (CollectionUtils.isNotEmpty(cols)) {
            for (String col : cols) {
                selectFields.add(new SelectField(col, col));
            }
        }

        return selectFields;
    }

    private List<String> columnList() {
        // Without a link, the data source is chosen by route alone; otherwise the link is passed
        // along with the route.
        AbsDataSource ds;
        if(StringUtils.isEmpty(link)) {
            ds = EpbsDataSourceFactory.getDataSource(dbRout, false);
        } else {
            ds = EpbsDataSourceFactory.getDataSource(link, dbRout, false);
        }

        return DbMetaDataUtils.columnList(ds, table);
    }

    public String getTable() {
        return table;
    }

    public void setTable(String table) {
        this.table = table;
    }

    public String getDbRout() {
        return dbRout;
    }

    public void setDbRout(String dbRout) {
        this.dbRout = dbRout;
    }

    public String getLink() {
        return link;
    }

    public void setLink(String link) {
        this.link = link;
    }
}
