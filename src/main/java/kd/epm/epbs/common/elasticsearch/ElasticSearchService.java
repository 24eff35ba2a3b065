package kd.epm.epbs.common.elasticsearch;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JavaType;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import host.search.SearchServer;
import kd.bos.exception.KDBizException;
import kd.epm.epbs.common.util.JSONUtils;

import org.elasticsearch.core.TimeValue;
import org.elasticsearch.search.SearchHit;
import org.elasticsearch.search.SearchHits;
import org.elasticsearch.search.builder.SearchSourceBuilder;

/**
 * 搜索服务：索引、写入文档、查询。
 * Requests go to the search server; a server's address and account (getServerConfig) are read
 * from the system properties epm.es.&lt;name&gt;.&lt;key&gt;.
 */
public class ElasticSearchService {

    private static final String CONFIG_PREFIX = "epm.es.";

    private static final String[] CONFIG_KEYS = {"ip", "port", "httpport", "username", "password", "batchSize"};

    private static final ElasticSearchService INSTANCE = new ElasticSearchService();

    public static ElasticSearchService getInstance() {
        return INSTANCE;
    }

    /**
     * The configured values of the named server (ip, port, httpport, username, password,
     * batchSize); a key not configured is absent.
     */
    public Map<String, String> getServerConfig(String name) {
        Map<String, String> config = new HashMap<>(8);
        for (String key : CONFIG_KEYS) {
            String value = System.getProperty(CONFIG_PREFIX + name + "." + key);
            if (value != null) {
                config.put(key, value);
            }
        }
        return config;
    }

    public boolean existsIndex(String index) {
        return SearchServer.indexExists(index);
    }

    public void createIndex(String index, String mappingJson) {
        SearchServer.createIndex(index, mappingJson);
    }

    /**
     * Writes one document; the index is created on first write. Returns the document id.
     */
    public String insertDoc(String index, String json) {
        return SearchServer.index(index, json);
    }

    public SearchSourceBuilder timeoutSeconds(SearchSourceBuilder sourceBuilder, long seconds) {
        return sourceBuilder.timeout(TimeValue.timeValueSeconds(seconds));
    }

    /**
     * Searches the comma-separated indexes (wildcards allowed); indexes that do not exist are
     * skipped, so a time range may name months that have no index.
     */
    public SearchHits search(String index, SearchSourceBuilder sourceBuilder) {
        return SearchServer.search(index, sourceBuilder, true);
    }

    /**
     * Each hit's source as T; the hit's id is added to the source under "_id".
     */
    public <T> List<T> convertHits(SearchHit[] hits, TypeReference<T> typeReference) {
        JavaType type = JSONUtils.getMapper().getTypeFactory().constructType(typeReference);
        JavaType mapType = JSONUtils.getMapper().getTypeFactory().constructMapType(LinkedHashMap.class, String.class, Object.class);
        List<T> docs = new ArrayList<>(hits.length);
        for (SearchHit hit : hits) {
            try {
                Map<String, Object> source = JSONUtils.getMapper().readValue(hit.getSourceAsString(), mapType);
                source.putIfAbsent("_id", hit.getId());
                docs.add(JSONUtils.getMapper().convertValue(source, type));
            } catch (IOException e) {
                throw new KDBizException("search hit " + hit.getId() + ": " + e.getMessage());
            }
        }
        return docs;
    }
}
