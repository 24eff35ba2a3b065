/*
 * Streams the result of a paged SQL query one page per iterator step. Each call to next runs
 * packData. packData fills the ${limit} and ${offset} placeholders from batchSize and the current
 * page, runs the query on the named route, and returns the rows as one Base64 Kryo string in a
 * one-element array. currPage and hasNext live on the outer object, so every iterator from
 * createIterator shares and advances the same paging state.
 */
package kd.epm.epbs.business.dataengine.computing.inputs;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.algo.CustomizedInput;
import kd.bos.algo.RowMeta;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.epbs.business.dataengine.computing.KryoUtil;
import kd.epm.epbs.common.database.DbQueryUtils;

public class DBStreamInput implements CustomizedInput {

    private final static Log log = LogFactory.getLog(DBStreamInput.class);
    /**
     * Route name, wrapped in a new DBRoute on each query.
     */
    private final String dbRout;
    /**
     * Query text that needs ${limit} and ${offset} for paging to take effect; without them the
     * unchanged query runs for every page.
     */
    private final String sql;
    private final Object[] params;
    //总页数
    private final int totalPage;
    //当前页码
    private int currPage = 1;
    private final int batchSize;
    private final RowMeta rowMeta;
    private boolean hasNext = true;
    public static final String DB_ROW = "DB_ROW";

    public DBStreamInput(String dbRout, String sql, Object[] params, int totalPage, int batchSize, RowMeta rowMeta) {
        this.rowMeta = rowMeta;
        this.dbRout = dbRout;
        this.sql = sql;
        this.totalPage = totalPage;
        this.params = params;
        this.batchSize = batchSize;
    }

    @Override
    public Iterator<Object[]> createIterator() {

        return new DBStreamIterator();
    }

    public class DBStreamIterator implements Iterator<Object[]>, Serializable {
        private static final long serialVersionUID = 12135886923312312L;

        @Override
        public boolean hasNext() {
            return hasNext;
        }

        @Override
        public Object[] next() {
            Object[] objects = new Object[1];
            try {
                objects[0] = packData();
            } catch (Exception e) {
                // On failure, the stream ends and the error is passed on to the caller.
                hasNext = false;
                log.error(e.getMessage(), e);
                throw new RuntimeException(e);
            }
            return objects;
        }
    }


    private String packData() {
        // Pages are 1-based: with batchSize 500, page 3 reads from offset 1000.
        int offset = (currPage - 1) * batchSize;
        String select = sql.replace("${limit}", batchSize + "");
        select = select.replace("${offset}", offset + "");

        List<Map<String, Object>> rows = DB.query(new DBRoute(dbRout), select, this.params, rs -> {
            List<Map<String, Object>> rss = new ArrayList<>(16);
            while (rs.next()) {
                rss.add(DbQueryUtils.getRow(rs));
            }
            return rss;
        });
        // An empty page ends the stream at once. Otherwise the page count decides: with totalPage
        // 3, pages 1 and 2 leave hasNext true and page 3 sets it false. Because hasNext starts
        // true, the first page is always queried, even with totalPage 0.
        if (rows.isEmpty()) {
            this.hasNext = false;
        } else {
            this.hasNext = currPage < totalPage;
            currPage++;
        }
        return KryoUtil.serializeAndBase64(rows);
    }


    @Override
    public void close() {
    }

    @Override
    public RowMeta getRowMeta() {
        return rowMeta;
    }
}
