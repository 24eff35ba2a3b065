/*
 * Runs a one-step plan whose FLATMAP of family BIZ calls a method of `Split` by name, and collects
 * the rows it produces. `run` builds the plan JSON around a method name, plants it as a SINGLE
 * job, and reads the output data set "o" in the submit callback. Each output row becomes forg
 * followed by fno. The test stores three rows and checks that the fqty values 2, 0 and 3 expand to
 * two, zero and three rows. It also checks that naming a method `Split` lacks fails with that name
 * in the message.
 */
package kd.epm.epbs.business.dataengine.computing.funcs.flatmap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.output.DataSetOutput;
import kd.bos.algox.RowX;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.exception.KDBizException;
import kd.epm.epbs.business.dataengine.enums.schedule.JobTypeEnum;
import kd.epm.epbs.business.dataengine.schedule.JobWrapper;
import kd.epm.epbs.business.dataengine.schedule.JobWrapperFactory;
import kd.epm.epbs.business.dataengine.schedule.dag.DAGForest;

/**
 * The flatmap family (BIZ): a plan's FLATMAP step hands each row, with the step's params, to the
 * class and method the plan names, and every row that method gives back goes on.
 */
public class BusinessFlatMapFunctionTest {

    /** The business method a plan names: one row per unit of fqty, numbered from the param "start". */
    public static class Split {
        /**
         * Takes the input meta, one input row, the output meta and the step's params, and returns
         * any number of rows. When fqty is 0 the list is empty and the input row produces nothing.
         */
        public List<RowX> split(RowMeta in, RowX row, RowMeta out, List<Map<String, Object>> params) {
            // The first param's "value" is "1" in the plan, so numbering starts at 1.
            int start = Integer.parseInt(params.get(0).get("value").toString());
            List<RowX> rows = new ArrayList<>();
            // A row with fqty 2 and start 1 gives two rows: fno 1 and fno 2.
            for (int i = 0; i < ((Number) row.get(in.getFieldIndex("fqty"))).intValue(); i++) {
                // Sized to the output meta, which declares forg at index 0 and fno at index 1.
                RowX r = new RowX(out.getFieldCount());
                r.set(0, row.get(in.getFieldIndex("forg")));
                r.set(1, start + i);
                rows.add(r);
            }
            return rows;
        }
    }

    /**
     * The `method` string goes into "methodRef" unchanged, so a name that `Split` does not declare
     * still reaches the engine.
     */
    static List<String> run(String method) {
        String json = "{\"input\":{\"sources\":[{\"number\":\"in\",\"type\":\"DB\",\"params\":{\"route\":\"epbs\",\"sql\":\"select forg, fqty from t_dej_fm\"}}],"
                + "\"rowMeta\":[{\"name\":\"forg\",\"alias\":\"forg\",\"type\":\"StringType\"},{\"name\":\"fqty\",\"alias\":\"fqty\",\"type\":\"IntegerType\"}]},"
                + "\"transfers\":[{\"number\":\"FM1\",\"type\":\"FLATMAP\",\"func\":\"BIZ\",\"express\":{\"classRef\":\"" + Split.class.getName() + "\",\"methodRef\":\"" + method + "\","
                + "\"params\":[{\"value\":\"1\",\"type\":\"IntegerType\"}]},"
                + "\"rowMeta\":[{\"name\":\"forg\",\"alias\":\"forg\",\"type\":\"StringType\"},{\"name\":\"fno\",\"alias\":\"fno\",\"type\":\"IntegerType\"}]}],"
                + "\"outputs\":[{\"number\":\"o\",\"type\":\"DATASET\",\"parent\":\"FM1\"}]}";
        JobWrapper job = JobWrapperFactory.factory(JobTypeEnum.SINGLE);
        // Parses the JSON into a fresh forest. `submit` below runs it from its top node and hands
        // the callback the session and the outputs keyed by number.
        DAGForest forest = job.treePlanting(new DAGForest(), json);
        List<String> rows = new ArrayList<>();
        job.submit(forest.getTop(), (session, outputs) -> {
            // try-with-resources closes the data set once its rows have been read.
            try (DataSet ds = session.readDataSet(((DataSetOutput) outputs.get("o")).getId())) {
                for (Row r : ds) {
                    rows.add(r.getString("forg") + r.get("fno"));
                }
            }
        });
        rows.sort(null);
        return rows;
    }

    @Test
    public void eachRowBecomesTheRowsTheNamedMethodGives() {
        DB.execute(DBRoute.basedata, "create table t_dej_fm(forg varchar(20), fqty int)");
        DB.execute(DBRoute.basedata, "insert into t_dej_fm values ('A',2),('B',0),('C',3)");
        // A with 2 gives A1 and A2, B with 0 gives nothing, and C with 3 gives C1 to C3.
        assertEquals(java.util.Arrays.asList("A1", "A2", "C1", "C2", "C3"), run("split"));
        try {
            // `Split` declares no splitAll, so the plan must fail with a message that names the
            // method.
            run("splitAll");
            fail();
        } catch (KDBizException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("splitAll"));
        }
    }
}
