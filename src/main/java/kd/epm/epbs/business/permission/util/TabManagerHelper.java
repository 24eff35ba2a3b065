/*
 * Keeps the tab state of a form in the page cache as serialized strings, grouped per business
 * model. One cache entry, keyed by this class's name, holds a map from model id to helper. Each
 * tab group is stored in its own entry, keyed by modelId + tabGroupKey, as a serialized
 * TabManager. Every tab operation follows the same steps: getTabManager loads a fresh copy, the
 * copy is changed, and the method writes it back with cacheTabManager. A change to a TabManager
 * that is not written back this way is lost.
 */
package kd.epm.epbs.business.permission.util;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Supplier;

import kd.bos.dataentity.Consumer;
import kd.bos.form.IPageCache;
import kd.bos.form.container.Tab;
import kd.epm.epbs.business.permission.bean.TabBaseBean;
import kd.epm.epbs.common.bean.tab.TabInfo;
import kd.epm.epbs.common.bean.tab.TabManager;
import kd.epm.epbs.common.enums.DataRoleTabEnum;
import kd.epm.epbs.common.util.CollectionUtils;
import kd.epm.epbs.common.util.ObjectSerialUtil;

import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.NotNull;

public class TabManagerHelper<T extends TabBaseBean> implements Serializable {
    private static final long serialVersionUID = 7637144069642291822L;
    /**
     * Prefix of every tab-group cache key built by transGroupKey, so two models with the same
     * group key keep separate tab state.
     */
    private String modelId;
    private List<Byte> authTypes;

    public String getModelId() {
        return modelId;
    }

    public void setModelId(String modelId) {
        this.modelId = modelId;
    }

    public List<Byte> getAuthTypes() {
        return authTypes;
    }

    public void setAuthTypes(List<Byte> authTypes) {
        this.authTypes = authTypes;
    }

    /**
     * When the page cache holds no helper map, this creates the map with a new helper for
     * selectBizModelId and stores it. When a map exists but has no entry for the model, it returns
     * a new helper without storing it, so cache must be called to keep it. A helper found in the
     * map is a deserialized copy, so field changes also need cache.
     */
    public static <T extends TabBaseBean> TabManagerHelper<T> getInstance(IPageCache pageCache, String selectBizModelId) {
        String serial = pageCache.get(TabManagerHelper.class.getName());
        if (StringUtils.isEmpty(serial)) {
            Map<String, TabManagerHelper<T>> modelTabManager = new HashMap<>();
            TabManagerHelper<T> tabManagerHelper = new TabManagerHelper<>();
            tabManagerHelper.setModelId(selectBizModelId);
            modelTabManager.put(selectBizModelId, tabManagerHelper);
            pageCache.put(TabManagerHelper.class.getName(), ObjectSerialUtil.toByteSerialized(modelTabManager));
            return tabManagerHelper;
        }
        Map<String, TabManagerHelper<T>> modelTabManager = (Map<String, TabManagerHelper<T>>) ObjectSerialUtil.deSerializedBytes(serial);
        TabManagerHelper<T> tabManagerHelper = modelTabManager.get(selectBizModelId);
        if (tabManagerHelper == null) {
            tabManagerHelper = new TabManagerHelper<>();
            tabManagerHelper.setModelId(selectBizModelId);
        }
        return tabManagerHelper;
    }

    /**
     * Replaces any earlier entry for modelId and rewrites the whole map. Tab-group entries are
     * stored separately and are not touched here.
     */
    public void cache(IPageCache pageCache) {
        Map<String, TabManagerHelper<T>> instance = getInstance(pageCache);
        instance.put(modelId, this);
        pageCache.put(TabManagerHelper.class.getName(), ObjectSerialUtil.toByteSerialized(instance));
    }

    /**
     * On first use this stores an empty map, so later callers find the entry present.
     */
    public static <T extends TabBaseBean> Map<String, TabManagerHelper<T>> getInstance(IPageCache pageCache) {
        String serial = pageCache.get(TabManagerHelper.class.getName());
        if (StringUtils.isEmpty(serial)) {
            Map<String, TabManagerHelper<T>> modelTabManager = new HashMap<>();
            pageCache.put(TabManagerHelper.class.getName(), ObjectSerialUtil.toByteSerialized(modelTabManager));
            return modelTabManager;
        }
        return (Map<String, TabManagerHelper<T>>) ObjectSerialUtil.deSerializedBytes(serial);
    }

    /**
     * If no tab is selected, the data is dropped, but the unchanged TabManager is still written
     * back.
     */
    public void cacheByTabGroupKey(IPageCache pageCache, String tabGroupKey, T data) {
        TabManager<TabInfo<T>> tabManager = getTabManager(pageCache, tabGroupKey);
        TabInfo<T> selectedTabInfo = tabManager.getSelectedTabInfo();
        if (selectedTabInfo != null) {
            selectedTabInfo.setData(data);
        }
        tabManager.cacheTabManager(pageCache, transGroupKey(tabGroupKey));
    }

    /**
     * The function can both change the selected tab's data and veto the save: on false nothing is
     * written back and false is returned. With no selected tab the function is not called and the
     * state is saved, returning true. Because the data comes from the deserialized copy that is
     * written back, changes the function makes to it are persisted.
     */
    public boolean cacheByTabGroupKey(IPageCache pageCache, String tabGroupKey, Function<T, Boolean> func) {
        TabManager<TabInfo<T>> tabManager = getTabManager(pageCache, tabGroupKey);
        TabInfo<T> selectedTabInfo = tabManager.getSelectedTabInfo();
        if (selectedTabInfo != null) {
            Boolean flag = func.apply(selectedTabInfo.getData());
            if (!flag) {
                return false;
            }
        }
        tabManager.cacheTabManager(pageCache, transGroupKey(tabGroupKey));
        return true;
    }

    /**
     * Read-only: returns the selected tab's data or null, and writes nothing back. Changes to the
     * returned object are not kept unless saved through cacheByTabGroupKey.
     */
    public T getData(IPageCache pageCache, String tabGroupKey) {
        TabManager<TabInfo<T>> tabManager = getTabManager(pageCache, tabGroupKey);
        TabInfo<T> selectedTabInfo = tabManager.getSelectedTabInfo();
        if (selectedTabInfo != null) {
            return selectedTabInfo.getData();
        }
        return null;
    }

    /**
     * Same lookup as getData: the selected tab's data, or null when no tab is selected.
     */
    public T getSelectedTabData(IPageCache pageCache, String tabGroupKey) {
        TabManager<TabInfo<T>> tabManager = getTabManager(pageCache, tabGroupKey);
        TabInfo<T> selectedTabInfo = tabManager.getSelectedTabInfo();
        if (selectedTabInfo != null) {
            return selectedTabInfo.getData();
        }
        return null;
    }

    /**
     * Builds the cache key by plain concatenation, e.g. modelId "m1" and group "dim" give "m1dim".
     */
    @NotNull
    private String transGroupKey(String tabGroupKey) {
        return modelId + tabGroupKey;
    }

    /**
     * Each call deserializes a new copy. When nothing is cached it returns an empty TabManager
     * that is not stored until some caller writes it back.
     */
    public TabManager<TabInfo<T>> getTabManager(IPageCache pageCache, String tabGroupKey) {
        String serializedStr = pageCache.get(transGroupKey(tabGroupKey));
        return StringUtils.isNotEmpty(serializedStr) ? (TabManager<TabInfo<T>>) ObjectSerialUtil.deSerializedBytes(serializedStr) : new TabManager<>();
    }

    public void clear(IPageCache pageCache, String tabGroupKey) {
        clear(pageCache, tabGroupKey, null);
    }

    /**
     * An empty or null tabKey releases every tab in the group; otherwise only that tab. Either way
     * the group entry is rewritten rather than removed.
     */
    public void clear(IPageCache pageCache, String tabGroupKey, String tabKey) {
        TabManager<TabInfo<T>> tabManager = getTabManager(pageCache, tabGroupKey);
        if (StringUtils.isNotEmpty(tabKey)) {
            tabManager.releaseByKey(tabKey);
        } else {
            tabManager.releaseAll();
        }
        tabManager.cacheTabManager(pageCache, transGroupKey(tabGroupKey));
    }

    /**
     * The tab key is data.getNumber(), so adding two beans with the same number gives them the
     * same key. When selectTab is set, the same number is used to select the new tab.
     */
    public void addTab(IPageCache pageCache, String tabGroupKey, boolean selectTab, T data) {
        TabManager<TabInfo<T>> tabManager = getTabManager(pageCache, tabGroupKey);
        TabInfo<T> tabInfo = new TabInfo<>();
        tabInfo.setTabKey(data.getNumber());
        tabInfo.setName(data.getNameLocaleString());
        tabInfo.setData(data);
        tabManager.addTabInfo(tabInfo);
        if (selectTab) {
            tabManager.selectTabInfo(data.getNumber());
        }
        tabManager.cacheTabManager(pageCache, transGroupKey(tabGroupKey));
    }


    /**
     * Passes a null key, so the tab to select is taken from the current selection or the first
     * tab.
     */
    public void selectTab(IPageCache pageCache, String tabGroupKey, Consumer<T> consumer, Supplier<Tab> tabSupplier) {
        selectTab(pageCache, tabGroupKey, null, consumer, tabSupplier);
    }

    /**
     * The key is chosen in this order: an explicit tabKey; else the current selection; else the
     * first tab, which is then selected. With no key and no tabs, the consumer is not called. The
     * supplier is always called, and a non-null Tab control is made to show the managed state. The
     * consumer runs before the state is written back, so changes it makes to the tab data are
     * persisted.
     */
    public void selectTab(IPageCache pageCache, String tabGroupKey, String tabKey, Consumer<T> consumer, Supplier<Tab> tabSupplier) {
        TabManager<TabInfo<T>> tabManager = getTabManager(pageCache, tabGroupKey);
        if (StringUtils.isEmpty(tabKey)) {
            TabInfo<T> selectedTabInfo = tabManager.getSelectedTabInfo();
            if(selectedTabInfo != null ){
                 tabKey = selectedTabInfo.getTabKey();
            } else if (CollectionUtils.isNotEmpty(tabManager.getTabs())){
                 tabKey = tabManager.getTabs().get(0).getTabKey();
                tabManager.selectTabInfo(tabKey);
            }
        } else {
            tabManager.selectTabInfo(tabKey);
        }
        Tab tab = tabSupplier.get();
        if (tab != null) {
            tabManager.activeTab(tab);
        }

        if (StringUtils.isNotEmpty(tabKey)) {
            consumer.accept(tabManager.getTabInfo(tabKey).getData());
        }
        tabManager.cacheTabManager(pageCache, transGroupKey(tabGroupKey));
    }

    /**
     * Drops the model's helper from the map and saves the map. Then, using the removed helper's
     * modelId, it empties every group whose key comes from DataRoleTabEnum. Groups with other keys
     * keep their cached tabs.
     */
    public static void remove(IPageCache pageCache, String modelId) {
        String serial = pageCache.get(TabManagerHelper.class.getName());
        if (StringUtils.isNotEmpty(serial)) {
            Map<String, TabManagerHelper> modelTabManager = (Map<String, TabManagerHelper>) ObjectSerialUtil.deSerializedBytes(pageCache.get(TabManagerHelper.class.getName()));
            TabManagerHelper helper = modelTabManager.remove(modelId);
            pageCache.put(TabManagerHelper.class.getName(), ObjectSerialUtil.toByteSerialized(modelTabManager));
            if (helper != null) {
                for (DataRoleTabEnum firstLevelTab : DataRoleTabEnum.values()) {
                    helper.clear(pageCache, firstLevelTab.getTabKey());
                }
            }
        }
    }

    /**
     * Unlike remove, this drops only the map entry for the given modelId (the argument, not this
     * helper's field). All tab-group entries stay in the cache.
     */
    public void release(IPageCache pageCache, String modelId) {
        String serial = pageCache.get(TabManagerHelper.class.getName());
        if (StringUtils.isNotEmpty(serial)) {
            Map<String, TabManagerHelper<T>> modelTabManager = (Map<String, TabManagerHelper<T>>) ObjectSerialUtil.deSerializedBytes(pageCache.get(TabManagerHelper.class.getName()));
            modelTabManager.remove(modelId);
            pageCache.put(TabManagerHelper.class.getName(), ObjectSerialUtil.toByteSerialized(modelTabManager));
        }
    }

}
