package kd.epm.epbs.common.bean.tab;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.bos.form.IPageCache;
import kd.bos.form.container.Tab;
import kd.epm.epbs.common.util.ObjectSerialUtil;

/**
 * The tabs of one tab group, in the order they were added, and which of them is selected. It is
 * kept in a page cache between requests.
 *
 * @param <I> type of the tabs
 */
public class TabManager<I extends TabInfo> implements Serializable {

    private static final long serialVersionUID = 1L;

    private final List<I> tabs = new ArrayList<>(4);

    private String selectedKey;

    public List<I> getTabs() {
        return tabs;
    }

    /**
     * A tab with the same key is replaced in place.
     */
    public void addTabInfo(I tabInfo) {
        for (int i = 0; i < tabs.size(); i++) {
            if (tabs.get(i).getTabKey().equals(tabInfo.getTabKey())) {
                tabs.set(i, tabInfo);
                return;
            }
        }
        tabs.add(tabInfo);
    }

    public I getTabInfo(String tabKey) {
        for (I tab : tabs) {
            if (tab.getTabKey().equals(tabKey)) {
                return tab;
            }
        }
        return null;
    }

    /**
     * Selects the tab when the group has it.
     */
    public void selectTabInfo(String tabKey) {
        if (getTabInfo(tabKey) != null) {
            selectedKey = tabKey;
        }
    }

    /**
     * Null when no tab is selected.
     */
    public I getSelectedTabInfo() {
        return selectedKey == null ? null : getTabInfo(selectedKey);
    }

    public void releaseByKey(String tabKey) {
        tabs.removeIf(tab -> tab.getTabKey().equals(tabKey));
        if (tabKey.equals(selectedKey)) {
            selectedKey = null;
        }
    }

    public void releaseAll() {
        tabs.clear();
        selectedKey = null;
    }

    /**
     * Shows the selected tab on the page's tab control.
     */
    public void activeTab(Tab tab) {
        if (selectedKey != null) {
            tab.activeTab(selectedKey);
        }
    }

    public void cacheTabManager(IPageCache pageCache, String key) {
        pageCache.put(key, ObjectSerialUtil.toByteSerialized(this));
    }
}
