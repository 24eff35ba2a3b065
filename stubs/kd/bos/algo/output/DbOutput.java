// Stand-in for the platform's database output: each row runs the given INSERT or UPDATE on the
// route, its values in the output row meta's field order as parameters.
package kd.bos.algo.output;

import java.util.List;

import kd.bos.algo.Output;
import kd.bos.algo.RowMeta;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;

public class DbOutput implements Output {
    private static final long serialVersionUID = 1L;
    private final String routeKey;
    private final String sql;
    private final RowMeta rowMeta;

    public DbOutput(String routeKey, String sql, RowMeta rowMeta) {
        this.routeKey = routeKey;
        this.sql = sql;
        this.rowMeta = rowMeta;
    }

    public void write(List<Object[]> rows) {
        if (!rows.isEmpty()) {
            DB.executeBatch(DBRoute.of(routeKey), sql, rows);
        }
    }

    @Override
    public RowMeta getRowMeta() {
        return rowMeta;
    }
}
