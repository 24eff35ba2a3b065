/*
 * Holds settings keyed by a group id: parent tab key, auth type, model, permission tree and
 * business ids, a loaded flag, a row list and an AuthSetRowBean. diff compares only the model id
 * with another instance and builds a localized change message.
 */
package kd.epm.epbs.business.permission.bean;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.epm.epbs.business.permission.data.AuthSetRowBean;

public class TabManagerBean extends TabBaseBean {

    private static final long serialVersionUID = 4758189620777483414L;
    private long groupId;
    private String parentTabKey;
    private int authType;
    private long modelId;
    private long permTreeId;

    private long bizId;

    private boolean isLoaded;


    private List<TabRowBean> tabRowBeans;

    private AuthSetRowBean authSetRowBean;

    public TabManagerBean(long groupId) {
        this.groupId = groupId;
    }

    public long getPermTreeId() {
        return permTreeId;
    }

    public void setPermTreeId(long permTreeId) {
        this.permTreeId = permTreeId;
    }

    public long getModelId() {
        return modelId;
    }

    public void setModelId(long modelId) {
        this.modelId = modelId;
    }

    public long getGroupId() {
        return groupId;
    }

    public String getParentTabKey() {
        return parentTabKey;
    }

    public void setParentTabKey(String parentTabKey) {
        this.parentTabKey = parentTabKey;
    }

    public int getAuthType() {
        return authType;
    }

    public void setAuthType(int authType) {
        this.authType = authType;
    }

    public void setGroupId(long groupId) {
        this.groupId = groupId;
    }

    public long getBizId() {
        return bizId;
    }

    public void setBizId(long bizId) {
        this.bizId = bizId;
    }

    public List<TabRowBean> getTabRowBeans() {
        return tabRowBeans;
    }

    public void setTabRowBeans(List<TabRowBean> tabRowBeans) {
        this.tabRowBeans = tabRowBeans;
    }

    public void addTabRowBean(TabRowBean tabRowBean) {
        if (tabRowBeans == null) {
            // The row list is created lazily, so getTabRowBeans returns null until a row is added
            // or a list is set.
            tabRowBeans = new ArrayList<>();
        }
        tabRowBeans.add(tabRowBean);
    }

    public AuthSetRowBean getAuthSetRowBean() {
        return authSetRowBean;
    }

    public void setAuthSetRowBean(AuthSetRowBean authSetRowBean) {
        this.authSetRowBean = authSetRowBean;
    }

    /**
     * 比较差异，并返回差异信息
     */
    public String diff(TabManagerBean tabManagerBean) {

        // Only the model id is compared, so other differing fields still yield an empty string.
        // The argument is the before value: argument model 100 and this model 200 give a message
        // from 100 to 200, labelled by the resource TabManagerBean_1.
        if (tabManagerBean.getModelId() != this.getModelId()) {
            return diffMessage(ResManager.loadKDString("体系", "TabManagerBean_1", "epm-epbs-business", new Object[0]), tabManagerBean.getModelId(), this.getModelId());
        }

        // An empty string means no difference was found.
        return "";
    }

    private String diffMessage(String content, Object before, Object after) {

        // The pattern uses positional arguments %1$s to %3$s, so a translation can reorder the
        // label, before and after values.
        return String.format(ResManager.loadKDString("“%1$s”从“%2$s”修改为“%3$s”。", "TabManagerBean_2", "epm-epbs-business", new Object[0]),
                content, before.toString(), after.toString());
    }

    /**
     * Defaults to false until setLoaded is called.
     */
    public boolean isLoaded() {
        return isLoaded;
    }

    public void setLoaded(boolean aLoaded) {
        isLoaded = aLoaded;
    }
}
