// Stands in for the search server: keeps the documents written in the one H2 database (tables search_index, search_doc) and answers bool, term, terms, range and match_all queries with sort and paging.
package host.search;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Pattern;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import host.db.Database;
import kd.bos.exception.KDException;

import org.apache.lucene.search.TotalHits;
import org.elasticsearch.common.bytes.BytesArray;
import org.elasticsearch.index.query.BoolQueryBuilder;
import org.elasticsearch.index.query.MatchAllQueryBuilder;
import org.elasticsearch.index.query.QueryBuilder;
import org.elasticsearch.index.query.RangeQueryBuilder;
import org.elasticsearch.index.query.TermQueryBuilder;
import org.elasticsearch.index.query.TermsQueryBuilder;
import org.elasticsearch.search.SearchHit;
import org.elasticsearch.search.SearchHits;
import org.elasticsearch.search.builder.SearchSourceBuilder;
import org.elasticsearch.search.sort.FieldSortBuilder;
import org.elasticsearch.search.sort.ScoreSortBuilder;
import org.elasticsearch.search.sort.SortBuilder;
import org.elasticsearch.search.sort.SortOrder;

/**
 * Index names are lower case; a search names indexes comma separated, "*" matching any text.
 * Values compare as the server compares them: numbers as numbers, ISO-8601 dates (text without
 * offset read as UTC) as instants, other values as exact text (keyword). A field holding an array
 * matches when one of its values does. A missing from/size means 0/10; sorted fields place missing
 * values last; equal keys keep the order of writing.
 */
public final class SearchServer {

    private static final int DEFAULT_SIZE = 10;

    private static Connection connection;

    private SearchServer() {
    }

    public static synchronized boolean indexExists(String index) {
        return !query("SELECT fname FROM search_index WHERE fname = ?", index).isEmpty();
    }

    /**
     * Fails like the server when the index exists already.
     */
    public static synchronized void createIndex(String index, String mapping) {
        checkName(index);
        if (indexExists(index)) {
            throw new KDException("resource_already_exists_exception: index [" + index + "] already exists");
        }
        if (mapping != null) {
            // The mapping is only checked to be a JSON object and then stored; no field types come
            // from it, unlike Elasticsearch, where the mapping decides how each field is indexed
            // and compared.
            JSON.parseObject(mapping);
        }
        exec("INSERT INTO search_index (fname, fmapping, fcreatetime) VALUES (?, ?, ?)", index, mapping,
                new Timestamp(System.currentTimeMillis()));
    }

    /**
     * Stores one document (a JSON object) under a new id, creating the index without a mapping when
     * it does not exist. Returns the id.
     */
    public static synchronized String index(String index, String source) {
        checkName(index);
        JSON.parseObject(source);
        if (!indexExists(index)) {
            createIndex(index, null);
        }
        String id = UUID.randomUUID().toString().replace("-", "");
        // The document can be found by the next search at once, unlike Elasticsearch, where a new
        // document shows only after the index refreshes.
        exec("INSERT INTO search_doc (findex, fid, fsource) VALUES (?, ?, ?)", index, id, source);
        return id;
    }

    /**
     * Runs the query of the source builder over the named indexes. With ignoreUnavailable a name
     * without index is skipped, otherwise it fails as index_not_found.
     */
    public static synchronized SearchHits search(String indices, SearchSourceBuilder source, boolean ignoreUnavailable) {
        Set<String> names = resolve(indices, ignoreUnavailable);
        List<Doc> matched = new ArrayList<>();
        if (!names.isEmpty()) {
            String in = String.join(",", Collections.nCopies(names.size(), "?"));
            for (Object[] row : query("SELECT fseq, findex, fid, fsource FROM search_doc WHERE findex IN (" + in
                    + ") ORDER BY fseq", names.toArray())) {
                Doc doc = new Doc((String) row[2], (String) row[3]);
                if (matches(source.query(), doc.json)) {
                    matched.add(doc);
                }
            }
        }
        Comparator<Doc> order = null;
        if (source.sorts() != null) {
            for (SortBuilder<?> sort : source.sorts()) {
                Comparator<Doc> c = sortComparator(sort);
                if (c != null) {
                    order = order == null ? c : order.thenComparing(c);
                }
            }
        }
        if (order != null) {
            matched.sort(order);
        }
        int from = Math.max(0, source.from());
        int size = source.size() < 0 ? DEFAULT_SIZE : source.size();
        List<SearchHit> hits = new ArrayList<>();
        // Any from and size are served, unlike Elasticsearch, which by default rejects a page that
        // reaches past 10000 hits.
        for (int i = from; i < matched.size() && i < from + size; i++) {
            Doc doc = matched.get(i);
            SearchHit hit = new SearchHit(i, doc.id, null, Collections.emptyMap(), Collections.emptyMap());
            hit.sourceRef(new BytesArray(doc.source));
            // Every hit gets the fixed score 1, unlike Elasticsearch, which scores each hit by
            // relevance.
            hit.score(1f);
            hits.add(hit);
        }
        // The total is always exact, unlike Elasticsearch, which by default counts only up to
        // 10000 and then reports a lower bound.
        return new SearchHits(hits.toArray(new SearchHit[0]),
                new TotalHits(matched.size(), TotalHits.Relation.EQUAL_TO), matched.isEmpty() ? Float.NaN : 1f);
    }

    private static final class Doc {
        final String id;
        final String source;
        final JSONObject json;

        Doc(String id, String source) {
            this.id = id;
            this.source = source;
            this.json = JSON.parseObject(source, Feature.OrderedField);
        }
    }

    private static void checkName(String index) {
        // Only null, empty, upper-case, comma and star names are rejected, unlike Elasticsearch,
        // which also refuses other characters and some leading characters.
        if (index == null || index.isEmpty() || !index.equals(index.toLowerCase()) || index.contains(",")
                || index.contains("*")) {
            throw new KDException("invalid_index_name_exception: [" + index + "]");
        }
    }

    private static Set<String> resolve(String indices, boolean ignoreUnavailable) {
        Set<String> names = new LinkedHashSet<>();
        List<String> all = new ArrayList<>();
        for (Object[] row : query("SELECT fname FROM search_index ORDER BY fname")) {
            all.add((String) row[0]);
        }
        for (String part : indices.split(",")) {
            String name = part.trim();
            if (name.isEmpty()) {
                continue;
            }
            if (name.contains("*")) {
                Pattern p = Pattern.compile(Pattern.quote(name).replace("*", "\\E.*\\Q"));
                all.stream().filter(n -> p.matcher(n).matches()).forEach(names::add);
            } else if (all.contains(name)) {
                names.add(name);
            } else if (!ignoreUnavailable) {
                throw new KDException("index_not_found_exception: no such index [" + name + "]");
            }
        }
        return names;
    }

    private static boolean matches(QueryBuilder q, JSONObject doc) {
        if (q == null || q instanceof MatchAllQueryBuilder) {
            return true;
        }
        if (q instanceof BoolQueryBuilder) {
            BoolQueryBuilder b = (BoolQueryBuilder) q;
            for (QueryBuilder c : b.must()) {
                if (!matches(c, doc)) {
                    return false;
                }
            }
            for (QueryBuilder c : b.filter()) {
                if (!matches(c, doc)) {
                    return false;
                }
            }
            for (QueryBuilder c : b.mustNot()) {
                if (matches(c, doc)) {
                    return false;
                }
            }
            if (b.should().isEmpty()) {
                return true;
            }
            int required;
            if (b.minimumShouldMatch() != null) {
                // Only a plain whole number is read here, and any other text throws, unlike
                // Elasticsearch, which also takes percentages and negative counts.
                required = Integer.parseInt(b.minimumShouldMatch().trim());
            } else {
                required = b.must().isEmpty() && b.filter().isEmpty() ? 1 : 0;
            }
            int n = 0;
            for (QueryBuilder c : b.should()) {
                if (matches(c, doc)) {
                    n++;
                }
            }
            return n >= required;
        }
        if (q instanceof TermQueryBuilder) {
            TermQueryBuilder t = (TermQueryBuilder) q;
            for (Object v : values(doc, t.fieldName())) {
                if (compare(v, t.value()) == 0) {
                    return true;
                }
            }
            return false;
        }
        if (q instanceof TermsQueryBuilder) {
            TermsQueryBuilder t = (TermsQueryBuilder) q;
            for (Object v : values(doc, t.fieldName())) {
                for (Object term : t.values()) {
                    if (compare(v, term) == 0) {
                        return true;
                    }
                }
            }
            return false;
        }
        if (q instanceof RangeQueryBuilder) {
            RangeQueryBuilder r = (RangeQueryBuilder) q;
            for (Object v : values(doc, r.fieldName())) {
                boolean lower = r.from() == null || (r.includeLower() ? compare(v, r.from()) >= 0 : compare(v, r.from()) > 0);
                boolean upper = r.to() == null || (r.includeUpper() ? compare(v, r.to()) <= 0 : compare(v, r.to()) < 0);
                if (lower && upper) {
                    return true;
                }
            }
            return false;
        }
        // Only the query types listed above are answered, and any other throws, unlike
        // Elasticsearch, which answers match, wildcard, prefix and many more.
        throw new UnsupportedOperationException("the search server stand-in does not answer " + q.getName() + " queries");
    }

    /**
     * The field's values: a dotted name walks into objects; an array gives each element; a missing
     * field gives none.
     */
    private static List<Object> values(JSONObject doc, String field) {
        Object v = doc.containsKey(field) ? doc.get(field) : null;
        if (v == null && field.contains(".")) {
            Object cur = doc;
            for (String part : field.split("\\.")) {
                cur = cur instanceof JSONObject ? ((JSONObject) cur).get(part) : null;
            }
            v = cur;
        }
        List<Object> list = new ArrayList<>();
        if (v instanceof Collection) {
            for (Object e : (Collection<?>) v) {
                if (e != null) {
                    list.add(e);
                }
            }
        } else if (v != null) {
            list.add(v);
        }
        return list;
    }

    private static Comparator<Doc> sortComparator(SortBuilder<?> sort) {
        if (sort instanceof ScoreSortBuilder) {
            // A score sort is left out because every hit has the same score, so it cannot change
            // the order.
            return null;
        }
        if (!(sort instanceof FieldSortBuilder)) {
            // Only field and score sorts are taken, and any other throws, unlike Elasticsearch,
            // which also sorts by script or geo distance.
            throw new UnsupportedOperationException("the search server stand-in does not sort by " + sort.getWriteableName());
        }
        String field = ((FieldSortBuilder) sort).getFieldName();
        boolean desc = sort.order() == SortOrder.DESC;
        return (a, b) -> {
            List<Object> va = values(a.json, field);
            List<Object> vb = values(b.json, field);
            if (va.isEmpty() || vb.isEmpty()) {
                return va.isEmpty() == vb.isEmpty() ? 0 : va.isEmpty() ? 1 : -1;
            }
            Object ka = desc ? va.stream().max(SearchServer::compare).get() : va.stream().min(SearchServer::compare).get();
            Object kb = desc ? vb.stream().max(SearchServer::compare).get() : vb.stream().min(SearchServer::compare).get();
            int c = compare(ka, kb);
            return desc ? -c : c;
        };
    }

    private static int compare(Object a, Object b) {
        Object ka = key(a);
        Object kb = key(b);
        if (ka instanceof BigDecimal && kb instanceof BigDecimal) {
            return ((BigDecimal) ka).compareTo((BigDecimal) kb);
        }
        return String.valueOf(a).compareTo(String.valueOf(b));
    }

    /**
     * A number, or a date as epoch milliseconds, as BigDecimal; other values as they are.
     */
    private static Object key(Object v) {
        if (v instanceof Number) {
            return new BigDecimal(v.toString());
        }
        if (v instanceof java.util.Date) {
            return BigDecimal.valueOf(((java.util.Date) v).getTime());
        }
        if (v instanceof Boolean) {
            return v;
        }
        String s = String.valueOf(v).trim();
        if (s.matches("-?\\d+(\\.\\d+)?")) {
            return new BigDecimal(s);
        }
        try {
            return BigDecimal.valueOf(OffsetDateTime.parse(s).toInstant().toEpochMilli());
        } catch (DateTimeParseException e) {
            // not a date with offset
        }
        try {
            return BigDecimal.valueOf(LocalDateTime.parse(s).toInstant(ZoneOffset.UTC).toEpochMilli());
        } catch (DateTimeParseException e) {
            // not a local date-time
        }
        try {
            return BigDecimal.valueOf(LocalDate.parse(s).atStartOfDay().toInstant(ZoneOffset.UTC).toEpochMilli());
        } catch (DateTimeParseException e) {
            return s;
        }
    }

    private static Connection connection() throws SQLException {
        if (connection == null || connection.isClosed()) {
            Connection c = DriverManager.getConnection(Database.url(), "sa", "");
            try (Statement st = c.createStatement()) {
                st.execute("CREATE TABLE IF NOT EXISTS search_index (fname VARCHAR PRIMARY KEY, fmapping CLOB, fcreatetime TIMESTAMP)");
                st.execute("CREATE TABLE IF NOT EXISTS search_doc (fseq BIGINT AUTO_INCREMENT PRIMARY KEY, findex VARCHAR, "
                        + "fid VARCHAR, fsource CLOB)");
                st.execute("CREATE INDEX IF NOT EXISTS idx_search_doc_index ON search_doc (findex)");
            }
            connection = c;
        }
        return connection;
    }

    private static void exec(String sql, Object... params) {
        try (PreparedStatement ps = connection().prepareStatement(sql)) {
            for (int i = 0; i < params.length; i++) {
                ps.setObject(i + 1, params[i]);
            }
            ps.executeUpdate();
        } catch (SQLException e) {
            throw new KDException(e);
        }
    }

    private static List<Object[]> query(String sql, Object... params) {
        try (PreparedStatement ps = connection().prepareStatement(sql)) {
            for (int i = 0; i < params.length; i++) {
                ps.setObject(i + 1, params[i]);
            }
            List<Object[]> rows = new ArrayList<>();
            try (ResultSet rs = ps.executeQuery()) {
                int n = rs.getMetaData().getColumnCount();
                while (rs.next()) {
                    Object[] row = new Object[n];
                    for (int i = 0; i < n; i++) {
                        row[i] = rs.getMetaData().getColumnType(i + 1) == java.sql.Types.CLOB ? rs.getString(i + 1) : rs.getObject(i + 1);
                    }
                    rows.add(row);
                }
            }
            return rows;
        } catch (SQLException e) {
            throw new KDException(e);
        }
    }
}
