// Stand-in for the platform's entity design: the entity's number, name, parent and its items (entities and fields), with an index of the items by id.
package kd.bos.metadata.entity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;

public class EntityMetadata implements Serializable {
    private static final long serialVersionUID = 1L;
    private String id;
    private String key;
    private LocaleString name;
    private String parentId;
    private final List<EntityItem> items = new ArrayList<>();
    private final Map<String, EntityItem> index = new LinkedHashMap<>();

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public LocaleString getName() {
        return name;
    }

    public void setName(LocaleString name) {
        this.name = name;
    }

    public String getParentId() {
        return parentId;
    }

    public void setParentId(String parentId) {
        this.parentId = parentId;
    }

    public List<EntityItem> getItems() {
        return items;
    }

    /** Rebuilds the index of the items by id (their key where they have no id). */
    public void createIndex(boolean rebuild) {
        if (rebuild) {
            index.clear();
        }
        for (EntityItem item : items) {
            index.put(item.getId() != null ? item.getId() : item.getKey(), item);
        }
    }

    public EntityItem getItemById(String itemId) {
        return index.get(itemId);
    }
}
