// Stand-in for the platform's form design: the form's number, name, parent form and its items (controls), with an index of the items by id.
package kd.bos.metadata.form;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;

public class FormMetadata implements Serializable {
    private static final long serialVersionUID = 1L;
    private String id;
    private String key;
    private LocaleString name;
    private String parentId;
    private final List<ControlAp> items = new ArrayList<>();
    private final Map<String, ControlAp> index = new LinkedHashMap<>();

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

    public List<ControlAp> getItems() {
        return items;
    }

    /** Rebuilds the index of the items by id (their key where they have no id). */
    public void createIndex(boolean rebuild) {
        if (rebuild) {
            index.clear();
        }
        for (ControlAp item : items) {
            index.put(item.getId() != null ? item.getId() : item.getKey(), item);
        }
    }

    public ControlAp getItemById(String itemId) {
        return index.get(itemId);
    }
}
