// Stand-in for the platform's page cache at run time: the values a page keeps between requests.
// A page's cache (made with its page id) keeps them in the database by page id, so a later request
// on the same page (a later run naming the same pageId) reads them; one made without an id keeps
// them in memory.
package kd.bos.form;

import java.util.LinkedHashMap;
import java.util.Map;

import host.db.Database;

public class PageCache implements IPageCache {
    private static final String TABLE = "t_host_pagecache";
    private static volatile boolean tableCreated;
    private final Map<String, String> values = new LinkedHashMap<>();
    private final String pageId;

    public PageCache() {
        this(null);
    }

    public PageCache(String pageId) {
        this.pageId = pageId;
    }

    private void table() {
        if (!tableCreated) {
            Database.execute("CREATE TABLE IF NOT EXISTS " + TABLE
                    + " (fpageid VARCHAR NOT NULL, fkey VARCHAR NOT NULL, fvalue CLOB, PRIMARY KEY (fpageid, fkey))");
            tableCreated = true;
        }
    }

    @Override
    public String get(String key) {
        if (pageId == null) {
            return values.get(key);
        }
        table();
        Database.Result r = Database.query("SELECT fvalue FROM " + TABLE + " WHERE fpageid = ? AND fkey = ?", pageId, key);
        return r.rows.isEmpty() ? null : (String) r.rows.get(0)[0];
    }

    @Override
    public void put(String key, String value) {
        if (pageId == null) {
            values.put(key, value);
            return;
        }
        table();
        Database.execute("MERGE INTO " + TABLE + " (fpageid, fkey, fvalue) KEY (fpageid, fkey) VALUES (?, ?, ?)", pageId, key, value);
    }

    @Override
    public void remove(String key) {
        if (pageId == null) {
            values.remove(key);
            return;
        }
        table();
        Database.execute("DELETE FROM " + TABLE + " WHERE fpageid = ? AND fkey = ?", pageId, key);
    }

    public Map<String, String> getAll() {
        if (pageId == null) {
            return values;
        }
        table();
        Map<String, String> all = new LinkedHashMap<>();
        for (Object[] row : Database.query("SELECT fkey, fvalue FROM " + TABLE + " WHERE fpageid = ?", pageId).rows) {
            all.put((String) row[0], (String) row[1]);
        }
        return all;
    }
}
