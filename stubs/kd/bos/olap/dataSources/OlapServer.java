// Stand-in for the OLAP server: cubes, dimensions, members, measures and cells kept in the one H2 database (tables olap_*).
package kd.bos.olap.dataSources;

import java.io.IOException;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import host.db.Database;
import kd.bos.exception.KDException;
import kd.bos.olap.common.CellSet;
import kd.bos.olap.common.CommandTypes;
import kd.bos.olap.common.PropertyBag;
import kd.bos.olap.metadata.MemberStorageTypes;

/**
 * The server works on its own H2 connection, one command at a time, each command in its own
 * transaction: like the real server it does not join the caller's database transaction.
 *
 * A cell is keyed by its cube, the members of all the cube's dimensions (a JSON object sorted by
 * dimension name) and the measure. A member's value is its own cell plus the cells of its
 * descendants, each weighted by the aggregation factors on the way up (1 by default, set through
 * member alter commands whose factors name the children; this is also what makes a member a
 * parent). Every save and every computation is a transaction: olap_transaction keeps the command
 * and its trace id, olap_cellhistory the values it wrote.
 */
final class OlapServer {
    static final int MAJOR_VERSION = 10;
    static final int MINOR_VERSION = 5;
    static final String VERSION = "10.5.0";

    private static final String TIME_FORMAT = "yyyy-MM-dd HH:mm:ss";
    private static Connection connection;

    private OlapServer() {
    }

    // ------------------------------------------------------------------ model

    static final class Member {
        final String number;
        String parent;
        int factor = 1;
        String storageType;

        Member(String number) {
            this.number = number;
        }
    }

    static final class Dim {
        final String name;
        String defaultMember;
        boolean autoCreate;
        final Map<String, Member> members = new LinkedHashMap<>();
        final Set<String> parents = new HashSet<>();

        Dim(String name) {
            this.name = name;
        }
    }

    static final class Cube {
        final String name;
        final List<String> dims = new ArrayList<>();
        final Map<String, Dim> dimMap = new HashMap<>();
        final List<String> measures = new ArrayList<>();

        Cube(String name) {
            this.name = name;
        }
    }

    static final class Cell {
        final Map<String, String> key;
        final String keyText;
        final String measure;
        final Object value;

        Cell(String keyText, String measure, Object value) {
            this.keyText = keyText;
            this.key = parseKey(keyText);
            this.measure = measure;
            this.value = value;
        }
    }

    // ------------------------------------------------------------------ entry points

    static synchronized void execute(String catalog, CommandInfo info) {
        inTransaction(() -> run(catalog, info, traceId(info, null)));
    }

    static synchronized PropertyBag function(String catalog, FunctionCommandInfo info) {
        PropertyBag[] result = new PropertyBag[1];
        inTransaction(() -> result[0] = OlapFunctions.call(catalog, info));
        return result[0];
    }

    static synchronized List<Object[]> select(String catalog, SelectCommandInfo info) {
        List<List<Object[]>> result = new ArrayList<>(1);
        inTransaction(() -> result.add(OlapQuery.select(requireCube(catalog), info)));
        return result.get(0);
    }

    static synchronized void save(String catalog, SaveCommandInfo info, List<Object[]> rows) {
        inTransaction(() -> saveRows(requireCube(catalog), info, rows));
    }

    private static void run(String catalog, CommandInfo info, String traceId) {
        if (info instanceof MetadataCommandInfo) {
            OlapMetadata.execute(catalog, (MetadataCommandInfo) info);
        } else if (info instanceof BatchCommandInfo) {
            for (Level level : ((BatchCommandInfo) info).getLevels()) {
                for (CommandInfo command : level.getCommands()) {
                    run(catalog, command, traceId(command, traceId));
                }
            }
        } else if (info instanceof ComputingCommandInfo) {
            OlapCompute.compute(requireCube(catalog), (ComputingCommandInfo) info, traceId);
        } else if (info instanceof RecoveryCommandInfo) {
            OlapMetadata.recover((RecoveryCommandInfo) info);
        } else {
            throw new KDException("the OLAP server cannot run " + info.getClass().getSimpleName() + " this way");
        }
    }

    private static String traceId(CommandInfo info, String outer) {
        Map<String, String> ext = info.getExtProperties();
        return ext != null && ext.get("traceId") != null ? ext.get("traceId") : outer;
    }

    // ------------------------------------------------------------------ save

    private static void saveRows(Cube cube, SaveCommandInfo info, List<Object[]> rows) {
        List<String> dims = info.getDimensions();
        List<String> measures = info.getMeasures();
        for (String d : dims) {
            requireDim(cube, d);
        }
        for (String m : measures) {
            requireMeasure(cube, m);
        }
        long tx = newTransaction(cube.name, traceId(info, null), info.toString());
        Map<String, String> ext = info.getExtProperties();
        boolean audit = ext != null && ext.get("auditIndex") != null && ext.get("eventId") != null;
        List<String> auditDocs = new ArrayList<>();
        Map<String, Object> stored = new HashMap<>();
        if (info.isIncrement()) {
            for (Cell c : loadCells(cube.name)) {
                stored.put(c.keyText + '\u0001' + c.measure, c.value);
            }
        }
        for (Object[] row : rows) {
            if (row.length != measures.size() + dims.size()) {
                throw new KDException("a saved row has " + row.length + " values, the command has "
                        + measures.size() + " measures and " + dims.size() + " dimensions");
            }
            Map<String, String> key = new TreeMap<>();
            for (int i = 0; i < dims.size(); i++) {
                Object member = row[measures.size() + i];
                if (member != null) {
                    key.put(dims.get(i), String.valueOf(member));
                }
            }
            for (FixedDimension fixed : info.getFixedDimensions()) {
                key.put(fixed.getName(), fixed.getValue());
            }
            String keyText = fullKey(cube, key, true);
            for (int i = 0; i < measures.size(); i++) {
                Object value = row[i];
                if (value == CellSet.UNSET) {
                    continue;
                }
                String id = keyText + '\u0001' + measures.get(i);
                if (value != null && info.isIncrement()) {
                    BigDecimal old = number(stored.get(id));
                    BigDecimal add = number(value);
                    if (old != null && add != null) {
                        value = old.add(add);
                    }
                }
                if (audit) {
                    auditDocs.add(auditDoc(ext.get("eventId"), key, measures.get(i),
                            queryOne("SELECT fvaluetype || ':' || fvalue FROM olap_cell WHERE fcube = ? AND fkey = ? AND fmeasure = ?",
                                    cube.name, keyText, measures.get(i)), value));
                }
                writeCell(cube.name, keyText, measures.get(i), value, tx);
                stored.put(id, value);
            }
        }
        for (String doc : auditDocs) {
            host.search.SearchServer.index(ext.get("auditIndex"), doc);
        }
    }

    /**
     * The audit data document of one changed cell, written to the search server's index the
     * command names: its event, time, members (one field per dimension), measure and the values
     * before and after.
     */
    private static String auditDoc(String eventId, Map<String, String> key, String measure, Object stored, Object value) {
        JSONObject doc = new JSONObject(new LinkedHashMap<>());
        doc.put("eventId", eventId);
        SimpleDateFormat utc = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        utc.setTimeZone(java.util.TimeZone.getTimeZone("UTC"));
        doc.put("created", utc.format(new Date()));
        doc.putAll(key);
        doc.put("measure", measure);
        String old = (String) stored;
        doc.put("oldValue", old == null ? null : String.valueOf(decode(old.substring(0, 1), old.substring(2))));
        doc.put("newValue", value == null ? null : String.valueOf(value));
        return doc.toJSONString();
    }

    /**
     * Completes a key with the default member of every dimension it lacks, checks every member and
     * returns the key text. Members of a dimension that creates simple members are created on the
     * way when asked.
     */
    static String fullKey(Cube cube, Map<String, String> key, boolean forWrite) {
        for (String d : key.keySet()) {
            requireDim(cube, d);
        }
        for (String d : cube.dims) {
            Dim dim = cube.dimMap.get(d);
            String member = key.get(d);
            if (member == null) {
                member = dim.defaultMember;
                if (member == null) {
                    throw new KDException("no member is given for dimension " + d + " of cube " + cube.name
                            + ", which has no default member");
                }
                key.put(d, member);
            }
            Member m = dim.members.get(member);
            if (m == null) {
                if (forWrite && dim.autoCreate) {
                    createMember(cube.name, d, member, nextMemberSeq(cube.name, d));
                    dim.members.put(member, new Member(member));
                } else {
                    throw new KDException("member " + member + " does not exist in dimension " + d + " of cube " + cube.name);
                }
            } else if (forWrite && MemberStorageTypes.DynamicCalc.getCode().equals(m.storageType)) {
                throw new KDException("member " + member + " of dimension " + d + " is dynamically calculated and holds no data");
            }
        }
        return keyText(key);
    }

    static void writeCell(String cube, String keyText, String measure, Object value, long tx) {
        if (value == null) {
            exec("DELETE FROM olap_cell WHERE fcube = ? AND fkey = ? AND fmeasure = ?", cube, keyText, measure);
        } else {
            String[] enc = encode(value);
            exec("MERGE INTO olap_cell (fcube, fkey, fmeasure, fvaluetype, fvalue) KEY (fcube, fkey, fmeasure) VALUES (?, ?, ?, ?, ?)",
                    cube, keyText, measure, enc[0], enc[1]);
        }
        String[] enc = value == null ? new String[2] : encode(value);
        exec("INSERT INTO olap_cellhistory (ftransactionid, fcube, fkey, fmeasure, fvaluetype, fvalue) VALUES (?, ?, ?, ?, ?, ?)",
                tx, cube, keyText, measure, enc[0], enc[1]);
    }

    static long newTransaction(String cube, String traceId, String command) {
        long id = ((Number) queryOne("SELECT COALESCE(MAX(fid), 0) + 1 FROM olap_transaction")).longValue();
        exec("INSERT INTO olap_transaction (fid, fcube, ftraceid, ftime, fcommand) VALUES (?, ?, ?, ?, ?)",
                id, cube, traceId, new Timestamp(System.currentTimeMillis()), command);
        return id;
    }

    // ------------------------------------------------------------------ loading

    static Cube loadCube(String name) {
        if (name == null || queryOne("SELECT fcube FROM olap_cube WHERE fcube = ?", name) == null) {
            return null;
        }
        Cube cube = new Cube(name);
        for (Object[] r : query("SELECT fdimension, fdefaultmember, fautocreate FROM olap_dimension WHERE fcube = ? ORDER BY fseq", name)) {
            Dim dim = new Dim((String) r[0]);
            dim.defaultMember = (String) r[1];
            dim.autoCreate = Boolean.TRUE.equals(r[2]);
            cube.dims.add(dim.name);
            cube.dimMap.put(dim.name, dim);
        }
        for (Object[] r : query("SELECT fdimension, fnumber, fparent, faggfactor, fstoragetype FROM olap_member WHERE fcube = ? ORDER BY fdimension, fseq", name)) {
            Dim dim = cube.dimMap.get((String) r[0]);
            if (dim == null) {
                continue;
            }
            Member m = new Member((String) r[1]);
            m.parent = (String) r[2];
            m.factor = r[3] == null ? 1 : ((Number) r[3]).intValue();
            m.storageType = (String) r[4];
            dim.members.put(m.number, m);
            if (m.parent != null) {
                dim.parents.add(m.parent);
            }
        }
        for (Object[] r : query("SELECT fmeasure FROM olap_measure WHERE fcube = ? ORDER BY fseq", name)) {
            cube.measures.add((String) r[0]);
        }
        return cube;
    }

    static Cube requireCube(String name) {
        Cube cube = loadCube(name);
        if (cube == null) {
            throw new KDException("cube " + name + " does not exist on the OLAP server");
        }
        return cube;
    }

    static Dim requireDim(Cube cube, String dim) {
        Dim d = cube.dimMap.get(dim);
        if (d == null) {
            throw new KDException("dimension " + dim + " does not exist in cube " + cube.name);
        }
        return d;
    }

    static void requireMeasure(Cube cube, String measure) {
        if (!cube.measures.contains(measure)) {
            throw new KDException("measure " + measure + " does not exist in cube " + cube.name);
        }
    }

    static List<Cell> loadCells(String cube) {
        List<Cell> cells = new ArrayList<>();
        for (Object[] r : query("SELECT fkey, fmeasure, fvaluetype, fvalue FROM olap_cell WHERE fcube = ? ORDER BY fkey, fmeasure", cube)) {
            cells.add(new Cell((String) r[0], (String) r[1], decode((String) r[2], (String) r[3])));
        }
        return cells;
    }

    static void createMember(String cube, String dim, String number, long seq) {
        exec("INSERT INTO olap_member (fcube, fdimension, fnumber, faggfactor, fseq) VALUES (?, ?, ?, 1, ?)", cube, dim, number, seq);
    }

    static long nextMemberSeq(String cube, String dim) {
        return ((Number) queryOne("SELECT COALESCE(MAX(fseq), 0) + 1 FROM olap_member WHERE fcube = ? AND fdimension = ?", cube, dim)).longValue();
    }

    /**
     * The factor with which a cell on cellMember counts toward keyMember: the product of the
     * aggregation factors from cellMember up to keyMember, or null when keyMember is neither the
     * member nor one of its ancestors. "ALL", when no member has that number, covers every member.
     */
    static Integer cover(Dim dim, String cellMember, String keyMember) {
        if (keyMember == null || "ALL".equals(keyMember) && !dim.members.containsKey(keyMember)) {
            return 1;
        }
        int factor = 1;
        String m = cellMember;
        for (int depth = 0; m != null && depth < 1000; depth++) {
            if (m.equals(keyMember)) {
                return factor;
            }
            Member member = dim.members.get(m);
            if (member == null) {
                return null;
            }
            factor *= member.factor;
            m = member.parent;
        }
        return null;
    }

    // ------------------------------------------------------------------ values

    static String keyText(Map<String, String> key) {
        return JSON.toJSONString(new TreeMap<>(key));
    }

    static Map<String, String> parseKey(String keyText) {
        Map<String, String> key = new TreeMap<>();
        JSONObject o = JSON.parseObject(keyText);
        for (String k : o.keySet()) {
            key.put(k, o.getString(k));
        }
        return key;
    }

    static String[] encode(Object v) {
        if (v instanceof BigDecimal) {
            return new String[]{"N", ((BigDecimal) v).toPlainString()};
        } else if (v instanceof Integer || v instanceof Short || v instanceof Byte) {
            return new String[]{"I", v.toString()};
        } else if (v instanceof Long) {
            return new String[]{"L", v.toString()};
        } else if (v instanceof Double || v instanceof Float) {
            return new String[]{"D", v.toString()};
        } else if (v instanceof Number) {
            return new String[]{"N", new BigDecimal(v.toString()).toPlainString()};
        } else if (v instanceof Boolean) {
            return new String[]{"B", v.toString()};
        } else if (v instanceof Date) {
            return new String[]{"T", String.valueOf(((Date) v).getTime())};
        }
        return new String[]{"S", String.valueOf(v)};
    }

    static Object decode(String type, String text) {
        if (type == null || text == null) {
            return null;
        }
        switch (type) {
            case "N":
                return new BigDecimal(text);
            case "I":
                return Integer.valueOf(text);
            case "L":
                return Long.valueOf(text);
            case "D":
                return Double.valueOf(text);
            case "B":
                return Boolean.valueOf(text);
            case "T":
                return new Date(Long.parseLong(text));
            default:
                return text;
        }
    }

    static BigDecimal number(Object v) {
        if (v instanceof BigDecimal) {
            return (BigDecimal) v;
        }
        if (v instanceof Number) {
            return new BigDecimal(v.toString());
        }
        return null;
    }

    static String formatTime(Date time) {
        return new SimpleDateFormat(TIME_FORMAT).format(time);
    }

    static Date parseTime(String text) {
        if (text == null || text.trim().isEmpty()) {
            return null;
        }
        for (String format : new String[]{TIME_FORMAT, "yyyy-MM-dd"}) {
            try {
                return new SimpleDateFormat(format).parse(text.trim());
            } catch (ParseException e) {
                // next format
            }
        }
        throw new KDException("unreadable time " + text);
    }

    static String readFile(String path) {
        try {
            return new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new KDException(e);
        }
    }

    static JSONArray array(Object o) {
        return o == null ? new JSONArray() : (JSONArray) o;
    }

    // ------------------------------------------------------------------ database

    private interface Work {
        void run();
    }

    private static void inTransaction(Work work) {
        Connection c = connection();
        try {
            work.run();
            c.commit();
        } catch (RuntimeException e) {
            rollback(c);
            throw e;
        } catch (SQLException e) {
            rollback(c);
            throw new KDException(e);
        }
    }

    private static void rollback(Connection c) {
        try {
            c.rollback();
        } catch (SQLException ignored) {
            // the original failure is reported
        }
    }

    private static Connection connection() {
        try {
            if (connection == null || connection.isClosed()) {
                Connection c = DriverManager.getConnection(Database.url(), "sa", "");
                try (Statement st = c.createStatement()) {
                    st.execute("CREATE TABLE IF NOT EXISTS olap_cube (fcube VARCHAR PRIMARY KEY, fproperties VARCHAR, fcreatetime TIMESTAMP)");
                    st.execute("CREATE TABLE IF NOT EXISTS olap_dimension (fcube VARCHAR, fdimension VARCHAR, fseq INT, "
                            + "fdefaultmember VARCHAR, fallownull BOOLEAN, fsimplemember BOOLEAN, fautocreate BOOLEAN, "
                            + "fproperties VARCHAR, PRIMARY KEY (fcube, fdimension))");
                    st.execute("CREATE TABLE IF NOT EXISTS olap_member (fcube VARCHAR, fdimension VARCHAR, fnumber VARCHAR, "
                            + "fparent VARCHAR, faggfactor INT, fstoragetype VARCHAR, faggshieldrule VARCHAR, fseq BIGINT, "
                            + "PRIMARY KEY (fcube, fdimension, fnumber))");
                    st.execute("CREATE TABLE IF NOT EXISTS olap_measure (fcube VARCHAR, fmeasure VARCHAR, fdatatype VARCHAR, "
                            + "faggshieldrule VARCHAR, fseq INT, PRIMARY KEY (fcube, fmeasure))");
                    st.execute("CREATE TABLE IF NOT EXISTS olap_partition (fcube VARCHAR, fdimension VARCHAR, PRIMARY KEY (fcube, fdimension))");
                    st.execute("CREATE TABLE IF NOT EXISTS olap_aggshieldrule (fcube VARCHAR, fname VARCHAR, fdimensions VARCHAR, "
                            + "PRIMARY KEY (fcube, fname))");
                    st.execute("CREATE TABLE IF NOT EXISTS olap_cell (fcube VARCHAR, fkey VARCHAR, fmeasure VARCHAR, "
                            + "fvaluetype VARCHAR(1), fvalue VARCHAR, PRIMARY KEY (fcube, fkey, fmeasure))");
                    st.execute("CREATE TABLE IF NOT EXISTS olap_transaction (fid BIGINT PRIMARY KEY, fcube VARCHAR, "
                            + "ftraceid VARCHAR, ftime TIMESTAMP, fcommand VARCHAR)");
                    st.execute("CREATE TABLE IF NOT EXISTS olap_cellhistory (ftransactionid BIGINT, fcube VARCHAR, fkey VARCHAR, "
                            + "fmeasure VARCHAR, fvaluetype VARCHAR(1), fvalue VARCHAR)");
                }
                c.setAutoCommit(false);
                connection = c;
            }
            return connection;
        } catch (SQLException e) {
            throw new KDException(e);
        }
    }

    static int exec(String sql, Object... params) {
        try (PreparedStatement ps = prepare(sql, params)) {
            return ps.executeUpdate();
        } catch (SQLException e) {
            throw new KDException(e);
        }
    }

    static List<Object[]> query(String sql, Object... params) {
        try (PreparedStatement ps = prepare(sql, params); ResultSet rs = ps.executeQuery()) {
            int n = rs.getMetaData().getColumnCount();
            List<Object[]> rows = new ArrayList<>();
            while (rs.next()) {
                Object[] row = new Object[n];
                for (int i = 0; i < n; i++) {
                    row[i] = rs.getObject(i + 1);
                }
                rows.add(row);
            }
            return rows;
        } catch (SQLException e) {
            throw new KDException(e);
        }
    }

    static Object queryOne(String sql, Object... params) {
        List<Object[]> rows = query(sql, params);
        return rows.isEmpty() ? null : rows.get(0)[0];
    }

    private static PreparedStatement prepare(String sql, Object... params) throws SQLException {
        PreparedStatement ps = connection().prepareStatement(sql);
        for (int i = 0; i < params.length; i++) {
            ps.setObject(i + 1, params[i]);
        }
        return ps;
    }




    static CommandTypes action(MetadataCommandInfo cmd) {
        return cmd.getAction() == null ? CommandTypes.create : cmd.getAction();
    }
}
