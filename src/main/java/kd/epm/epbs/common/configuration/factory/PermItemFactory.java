/*
 * Parses a permission-item resource into maps of form id to item id to PermItemBean. genPermItems
 * finds the resource on the context class loader, or on its own loader when the thread has none,
 * and reads it line by line as UTF-8. Items from repeated lines of the same form go into one map,
 * and forms keep the order they first appear in.
 */
package kd.epm.epbs.common.configuration.factory;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.epbs.common.bean.PermItemBean;

/**
 * Builds an app's permission items from the class-path resource the app names: one form a line as
 * "form:item1,item2"; blank lines and lines starting with "#" are skipped.
 */
public class PermItemFactory {

    private static final Log log = LogFactory.getLog(PermItemFactory.class);

    /**
     * Form id to (item id to item); empty when the path is empty or the resource is missing.
     */
    public static Map<String, Map<String, PermItemBean>> genPermItems(String path) {
        Map<String, Map<String, PermItemBean>> result = new LinkedHashMap<>(16);
        // A null or blank path gives an empty map. A missing resource or a read error is logged,
        // and the method returns what it has built so far.
        if (path == null || path.trim().isEmpty()) {
            return result;
        }
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        if (loader == null) {
            loader = PermItemFactory.class.getClassLoader();
        }
        try (InputStream in = loader.getResourceAsStream(path.trim())) {
            if (in == null) {
                log.error("permission item file not found: " + path);
                return result;
            }
            BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
            String line;
            while ((line = reader.readLine()) != null) {
                line = line.trim();
                if (line.isEmpty() || line.startsWith("#")) {
                    continue;
                }
                // The limit of 2 leaves any later colons inside the item list. "f1: a, ,b" gives
                // form f1 with items a and b. "f1" with no colon is skipped, while "f1:" still
                // registers f1 with no items.
                String[] split = line.split(":", 2);
                String formId = split[0].trim();
                if (formId.isEmpty() || split.length < 2) {
                    continue;
                }
                Map<String, PermItemBean> items = result.computeIfAbsent(formId, k -> new HashMap<>(8));
                for (String itemId : split[1].split(",")) {
                    if (!itemId.trim().isEmpty()) {
                        // When an item id repeats on the same form, the later bean replaces the
                        // earlier one.
                        items.put(itemId.trim(), new PermItemBean(formId, itemId.trim()));
                    }
                }
            }
        } catch (IOException e) {
            log.error("read permission item file error: " + path, e);
        }
        return result;
    }
}
