// Stand-in for the platform's job session: the data sets and outputs wired to it run in this
// process, in this thread, when commit is called; each output then holds what was written to it.
package kd.bos.algox;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import kd.bos.algo.Algo;
import kd.bos.algo.CachedDataSet;
import kd.bos.algo.CustomizedInput;
import kd.bos.algo.CustomizedOutput;
import kd.bos.algo.DataSet;
import kd.bos.algo.Input;
import kd.bos.algo.Output;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.dataset.streamsource.CollectionDataSet;
import kd.bos.algo.input.DbInput;
import kd.bos.algo.input.OrmInput;
import kd.bos.algo.output.DataSetCacheOutput;
import kd.bos.algo.output.DataSetOutput;
import kd.bos.algo.output.DbOutput;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class JobSession {
    private static final Log log = LogFactory.getLog(JobSession.class);
    private final String name;
    private final String title;
    private final JobContext context = new JobContext();
    private final List<Object[]> outputs = new ArrayList<>();
    private final Map<String, DataSetX> results = new HashMap<>();

    JobSession(String name, String title) {
        this.name = name;
        this.title = title;
    }

    public String getName() {
        return name;
    }

    public String getTitle() {
        return title;
    }

    public JobContext getContext() {
        return context;
    }

    /** The rows of all inputs, one after another, under the first input's layout. */
    public DataSetX fromInput(Input... inputs) {
        RowMeta meta = inputs.length == 0 ? null : inputs[0].getRowMeta();
        return new DataSetX(this, meta, () -> {
            List<Object[]> rows = new ArrayList<>();
            for (Input input : inputs) {
                rows.addAll(read(input));
            }
            return rows;
        });
    }

    private static List<Object[]> read(Input input) {
        List<Object[]> rows = new ArrayList<>();
        if (input instanceof CustomizedInput) {
            CustomizedInput in = (CustomizedInput) input;
            try {
                Iterator<Object[]> it = in.createIterator();
                while (it.hasNext()) {
                    rows.add(it.next());
                }
            } finally {
                in.close();
            }
            return rows;
        }
        DataSet ds;
        if (input instanceof DbInput) {
            ds = ((DbInput) input).createDataSet();
        } else if (input instanceof OrmInput) {
            ds = ((OrmInput) input).createDataSet();
        } else {
            throw new KDException("Input " + input.getClass().getName() + " is not supported.");
        }
        try (DataSet d = ds) {
            RowMeta meta = input.getRowMeta() == null ? d.getRowMeta() : input.getRowMeta();
            int[] map = DataSetX.project(d.getRowMeta(), meta);
            for (Row row : d) {
                Object[] v = new Object[map.length];
                for (int i = 0; i < map.length; i++) {
                    v[i] = map[i] < 0 ? null : row.get(map[i]);
                }
                rows.add(v);
            }
        }
        return rows;
    }

    void addOutput(DataSetX ds, Output out) {
        outputs.add(new Object[]{ds, out});
    }

    /** Runs the job: every output is written with the rows of the data set it was given. */
    public void commit(long commitTimeout, long runningTimeout, TimeUnit unit) {
        long start = System.currentTimeMillis();
        for (Object[] o : outputs) {
            DataSetX ds = (DataSetX) o[0];
            Output out = (Output) o[1];
            List<Object[]> rows = ds.project(out.getRowMeta());
            RowMeta meta = out.getRowMeta() == null ? ds.getRowMeta() : out.getRowMeta();
            if (out instanceof CustomizedOutput) {
                CustomizedOutput co = (CustomizedOutput) out;
                co.open();
                try {
                    for (Object[] row : rows) {
                        co.write(row);
                    }
                } finally {
                    co.close();
                }
            } else if (out instanceof DataSetOutput) {
                results.put(((DataSetOutput) out).getId(), new DataSetX(this, meta, () -> rows));
            } else if (out instanceof DataSetCacheOutput) {
                new CachedDataSet(((DataSetCacheOutput) out).getId(), meta, rows);
            } else if (out instanceof DbOutput) {
                ((DbOutput) out).write(rows);
            } else {
                throw new KDException("Output " + out.getClass().getName() + " is not supported.");
            }
        }
        log.info(String.format("job %s (%s) ran in %d ms", name, title, System.currentTimeMillis() - start));
        if (runningTimeout > 0 && unit != null && System.currentTimeMillis() - start > unit.toMillis(runningTimeout)) {
            throw new KDException("Job " + name + " ran longer than " + runningTimeout + " " + unit + ".");
        }
    }

    /** The rows a DataSetOutput of this session got; null before commit. */
    public DataSet readDataSet(String id) {
        DataSetX ds = results.get(id);
        return ds == null ? null : new CollectionDataSet(Algo.create(id), ds.rows(), ds.getRowMeta());
    }
}
