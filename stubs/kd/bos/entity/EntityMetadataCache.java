// Stand-in for the platform's entity metadata cache: types read from the metadata files, and a
// form's permission control settings from the optional "permission" key of its metadata file,
// {"dimension": "<dimension type>", "controlFunction": true}. A form without that key or file is
// not controlled (dimension DIM_NULL, functions not controlled).
package kd.bos.entity;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import host.db.Metadata;
import kd.bos.exception.KDException;

public class EntityMetadataCache {
    private static final Map<String, PermissionControlType> PERMISSION_TYPES = new ConcurrentHashMap<>();

    public static MainEntityType getDataEntityType(String entityName) {
        return Metadata.get(entityName);
    }

    public static PermissionControlType getPermissionControlType(String formId) {
        return PERMISSION_TYPES.computeIfAbsent(formId, EntityMetadataCache::readPermissionControlType);
    }

    private static PermissionControlType readPermissionControlType(String formId) {
        URL url = EntityMetadataCache.class.getClassLoader().getResource("metadata/" + formId + ".json");
        JSONObject permission = null;
        if (url != null) {
            try (InputStream in = url.openStream()) {
                permission = JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getJSONObject("permission");
            } catch (IOException e) {
                throw new KDException(e);
            }
        }
        if (permission == null) {
            return new PermissionControlType("DIM_NULL", false);
        }
        String dimension = permission.getString("dimension");
        return new PermissionControlType(dimension == null ? "DIM_NULL" : dimension, permission.getBooleanValue("controlFunction"));
    }
}
