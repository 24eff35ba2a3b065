// Stand-in for the platform's database input: a SQL query on a route, read through kd.bos.db.DB.
package kd.bos.algo.input;

import kd.bos.algo.DataSet;
import kd.bos.algo.Input;
import kd.bos.algo.RowMeta;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;

public class DbInput implements Input {
    private static final long serialVersionUID = 1L;
    private final String algoKey;
    private final String route;
    private final String sql;
    private final Object[] params;
    private final RowMeta rowMeta;

    public DbInput(String algoKey, String route, String sql, Object[] params, RowMeta rowMeta) {
        this.algoKey = algoKey;
        this.route = route;
        this.sql = sql;
        this.params = params;
        this.rowMeta = rowMeta;
    }

    /** Runs the query. */
    public DataSet createDataSet() {
        return DB.queryDataSet(algoKey, DBRoute.of(route), sql, params);
    }

    @Override
    public RowMeta getRowMeta() {
        return rowMeta;
    }
}
