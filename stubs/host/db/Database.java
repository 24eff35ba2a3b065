// Part of the platform stand-in: the one embedded H2 database behind all of the platform's data
// access. Opened on first use from the system property epbs.db (a JDBC URL; default in-memory);
// tables are created from the entity metadata when it opens, then the .sql scripts found under sql/
// on the class path run in name order. Transactions (TX) bind a connection to the thread; outside
// them each statement commits by itself.
package host.db;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.JarURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.Date;
import java.util.List;
import java.util.TreeMap;
import java.util.jar.JarEntry;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;

public final class Database {
    private static final String SCRIPTS = "sql";
    private static volatile boolean opened;
    private static final ThreadLocal<Connection> AUTO = new ThreadLocal<>();
    private static final ThreadLocal<Deque<Frame>> FRAMES = ThreadLocal.withInitial(ArrayDeque::new);

    private Database() {
    }

    /** One transaction scope: its connection, how many handles share it, and whether it rolls back. */
    public static final class Frame {
        final Connection connection;
        int depth = 1;
        boolean rollback;

        Frame(Connection connection) {
            this.connection = connection;
        }
    }

    public static String url() {
        String url = System.getProperty("epbs.db", "jdbc:h2:mem:epbs;DB_CLOSE_DELAY=-1");
        // A file database stays open while the JVM ends and writes each commit at once, so what
        // background tasks still write then (logs, audit documents) is kept.
        return url.startsWith("jdbc:h2:mem:") || url.toUpperCase().contains("DB_CLOSE_ON_EXIT") ? url
                : url + ";DB_CLOSE_ON_EXIT=FALSE;WRITE_DELAY=0";
    }

    private static Connection open() {
        try {
            Connection c = DriverManager.getConnection(url(), "sa", "");
            if (!opened) {
                synchronized (Database.class) {
                    if (!opened) {
                        Metadata.createTables(c);
                        runScripts(c);
                        // Set once the tables exist, so another thread opening meanwhile waits.
                        opened = true;
                    }
                }
            }
            return c;
        } catch (SQLException e) {
            throw new KDException(e);
        }
    }

    /** Runs every sql/*.sql resource on the class path, in name order; H2 takes a whole script at once. */
    private static void runScripts(Connection c) throws SQLException {
        TreeMap<String, URL> scripts = new TreeMap<>();
        try {
            for (URL dir : Collections.list(Database.class.getClassLoader().getResources(SCRIPTS))) {
                if ("file".equals(dir.getProtocol())) {
                    File[] files = new File(dir.toURI()).listFiles((d, n) -> n.endsWith(".sql"));
                    for (File f : files == null ? new File[0] : files) {
                        scripts.put(f.getName(), f.toURI().toURL());
                    }
                } else if ("jar".equals(dir.getProtocol())) {
                    for (JarEntry je : Collections.list(((JarURLConnection) dir.openConnection()).getJarFile().entries())) {
                        String n = je.getName();
                        if (n.startsWith(SCRIPTS + "/") && n.endsWith(".sql") && n.indexOf('/', SCRIPTS.length() + 1) < 0) {
                            scripts.put(n.substring(SCRIPTS.length() + 1), Database.class.getClassLoader().getResource(n));
                        }
                    }
                }
            }
            try (Statement st = c.createStatement()) {
                for (URL url : scripts.values()) {
                    try (InputStream in = url.openStream()) {
                        st.execute(new String(in.readAllBytes(), StandardCharsets.UTF_8));
                    }
                }
            }
        } catch (IOException | URISyntaxException e) {
            throw new KDException(e);
        }
    }

    public static Connection connection() {
        Deque<Frame> frames = FRAMES.get();
        if (!frames.isEmpty()) {
            return frames.peek().connection;
        }
        Connection c = AUTO.get();
        if (c == null) {
            c = open();
            AUTO.set(c);
        }
        return c;
    }

    /** Joins the thread's transaction, or starts one when there is none (or when asked for a new one). */
    public static Frame begin(boolean requiresNew) {
        Deque<Frame> frames = FRAMES.get();
        if (!requiresNew && !frames.isEmpty()) {
            frames.peek().depth++;
            return frames.peek();
        }
        Connection c = open();
        try {
            c.setAutoCommit(false);
        } catch (SQLException e) {
            throw new KDException(e);
        }
        Frame f = new Frame(c);
        frames.push(f);
        return f;
    }

    public static void markRollback(Frame f) {
        f.rollback = true;
    }

    public static void end(Frame f) {
        if (--f.depth > 0) {
            return;
        }
        FRAMES.get().remove(f);
        try (Connection c = f.connection) {
            if (f.rollback) {
                c.rollback();
            } else {
                c.commit();
            }
        } catch (SQLException e) {
            throw new KDException(e);
        }
    }

    public static boolean inTransaction() {
        return !FRAMES.get().isEmpty();
    }

    public static Object toJdbc(Object v) {
        if (v instanceof DynamicObject) {
            return ((DynamicObject) v).getPkValue();
        }
        if (v instanceof ILocaleString) {
            return ((ILocaleString) v).getLocaleValue();
        }
        if (v instanceof Date && !(v instanceof java.sql.Date) && !(v instanceof Timestamp)) {
            return new Timestamp(((Date) v).getTime());
        }
        if (v instanceof Enum) {
            return ((Enum<?>) v).name();
        }
        if (v instanceof Character) {
            return v.toString();
        }
        return v;
    }

    private static PreparedStatement prepare(String sql, Object... params) throws SQLException {
        PreparedStatement ps = connection().prepareStatement(sql);
        if (params != null) {
            for (int i = 0; i < params.length; i++) {
                ps.setObject(i + 1, toJdbc(params[i]));
            }
        }
        return ps;
    }

    public static int execute(String sql, Object... params) {
        try (PreparedStatement ps = prepare(sql, params)) {
            return ps.executeUpdate();
        } catch (SQLException e) {
            throw new KDException(e, new kd.bos.exception.ErrorCode("db", e.getMessage() + " SQL: " + sql));
        }
    }

    public static int[] executeBatch(String sql, List<Object[]> rows) {
        try (PreparedStatement ps = connection().prepareStatement(sql)) {
            for (Object[] row : rows) {
                for (int i = 0; i < row.length; i++) {
                    ps.setObject(i + 1, toJdbc(row[i]));
                }
                ps.addBatch();
            }
            return ps.executeBatch();
        } catch (SQLException e) {
            throw new KDException(e, new kd.bos.exception.ErrorCode("db", e.getMessage() + " SQL: " + sql));
        }
    }

    /** Runs a query and returns its column labels (first element) and rows of JDBC values. */
    public static Result query(String sql, Object... params) {
        try (PreparedStatement ps = prepare(sql, params); ResultSet rs = ps.executeQuery()) {
            ResultSetMetaData md = rs.getMetaData();
            Result r = new Result();
            for (int i = 1; i <= md.getColumnCount(); i++) {
                r.labels.add(md.getColumnLabel(i));
                r.types.add(md.getColumnType(i));
            }
            while (rs.next()) {
                Object[] row = new Object[md.getColumnCount()];
                for (int i = 0; i < row.length; i++) {
                    row[i] = fromJdbc(rs.getObject(i + 1));
                }
                r.rows.add(row);
            }
            return r;
        } catch (SQLException e) {
            throw new KDException(e, new kd.bos.exception.ErrorCode("db", e.getMessage() + " SQL: " + sql));
        }
    }

    static Object fromJdbc(Object v) throws SQLException {
        if (v instanceof java.sql.Clob) {
            java.sql.Clob c = (java.sql.Clob) v;
            return c.getSubString(1, (int) c.length());
        }
        if (v instanceof Short || v instanceof Byte) {
            return ((Number) v).intValue();
        }
        if (v instanceof java.time.LocalDateTime) {
            return Timestamp.valueOf((java.time.LocalDateTime) v);
        }
        if (v instanceof java.time.OffsetDateTime) {
            return Timestamp.from(((java.time.OffsetDateTime) v).toInstant());
        }
        return v;
    }

    /** Rows of a query with their column labels and JDBC types. */
    public static final class Result {
        public final List<String> labels = new ArrayList<>();
        public final List<Integer> types = new ArrayList<>();
        public final List<Object[]> rows = new ArrayList<>();
    }
}
