// Stand-in for the platform's form view at run time: a plain in-process view that keeps the forms
// it shows, the client actions added through its IClientViewProxy, whether it was activated, its
// page cache, its controls, the notifications shown, the data returned to the parent and the views
// whose actions were sent (the messages and tips shown are also logged at INFO, as a run's user
// would see them). Its data model edits a new data object of the form's entity. Views are
// found by page id as the platform's page cache does. A view creates its form's plug-ins, as
// host/formplugins.properties lists them by form id, and registers them on itself.
package kd.bos.form;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.Control;
import kd.bos.servicehelper.DBServiceHelper;

public class FormView implements IFormView {
    private static final Map<String, FormView> VIEWS = new ConcurrentHashMap<>();
    private static final kd.bos.logging.Log log = kd.bos.logging.LogFactory.getLog(FormView.class);
    private static final java.util.Properties FORM_PLUGINS = new java.util.Properties();

    static {
        try (java.io.InputStream in = FormView.class.getClassLoader().getResourceAsStream("host/formplugins.properties")) {
            if (in != null) {
                FORM_PLUGINS.load(in);
            }
        } catch (java.io.IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
    }

    private final FormShowParameter formShowParameter;
    private IFormView mainView;
    private final List<FormShowParameter> shownForms = new ArrayList<>();
    private final ClientViewProxy clientViewProxy = new ClientViewProxy();
    private final FormViewPluginProxy pluginProxy = new FormViewPluginProxy();
    private int activateCount;
    private final PageCache pageCache;
    private IDataModel model;
    private final Map<String, Control> controls = new LinkedHashMap<>();
    private final Map<String, Boolean> enabled = new LinkedHashMap<>();
    private final List<String> messages = new ArrayList<>();
    private final Map<String, kd.bos.entity.operate.result.OperationResult> operationResults = new LinkedHashMap<>();
    private final List<String> tipNotifications = new ArrayList<>();
    private final List<String> successNotifications = new ArrayList<>();
    private Object returnedData;
    private final List<String> sentFormActionPageIds = new ArrayList<>();

    public FormView(FormShowParameter formShowParameter) {
        this.formShowParameter = formShowParameter;
        if (formShowParameter.getPageId() == null || formShowParameter.getPageId().isEmpty()) {
            formShowParameter.setPageId(DBServiceHelper.genStringId());
            this.pageCache = new PageCache();
        } else {
            // A page named by the caller keeps its cache between requests (runs).
            this.pageCache = new PageCache(formShowParameter.getPageId());
        }
        VIEWS.put(formShowParameter.getPageId(), this);
        // The form's plug-ins, as its design lists them (host/formplugins.properties), bound to this view.
        for (String name : FORM_PLUGINS.getProperty(String.valueOf(formShowParameter.getFormId()), "").split(",")) {
            if (!name.trim().isEmpty()) {
                try {
                    kd.bos.form.plugin.IFormPlugin plugIn = (kd.bos.form.plugin.IFormPlugin) Class.forName(name.trim()).getDeclaredConstructor().newInstance();
                    plugIn.setView(this);
                    pluginProxy.registerPlugIn(plugIn);
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
    }

    @Override
    public String getPageId() {
        return formShowParameter.getPageId();
    }

    @Override
    public String getEntityId() {
        return formShowParameter.getFormId();
    }

    @Override
    public FormShowParameter getFormShowParameter() {
        return formShowParameter;
    }

    @Override
    public IFormView getParentView() {
        String parentPageId = formShowParameter.getParentPageId();
        return parentPageId == null ? null : VIEWS.get(parentPageId);
    }

    @Override
    public IFormView getMainView() {
        return mainView;
    }

    public void setMainView(IFormView mainView) {
        this.mainView = mainView;
    }

    @Override
    public IFormView getView(String pageId) {
        return pageId == null ? null : VIEWS.get(pageId);
    }

    @Override
    public IFormView getViewNoPlugin(String pageId) {
        return getView(pageId);
    }

    /**
     * Records the parameter and opens a child view for it under this page, so it can later be
     * found by its page id.
     */
    @Override
    public void showForm(FormShowParameter parameter) {
        if (parameter.getParentPageId() == null) {
            parameter.setParentPageId(getPageId());
        }
        FormView child = new FormView(parameter);
        child.setMainView(mainView);
        shownForms.add(parameter);
    }

    @Override
    public void activate() {
        activateCount++;
    }

    public int getActivateCount() {
        return activateCount;
    }

    public List<FormShowParameter> getShownForms() {
        return shownForms;
    }

    public List<ClientAction> getClientActions() {
        return clientViewProxy.actions;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T getService(Class<T> serviceClass) {
        if (serviceClass == IClientViewProxy.class) {
            return (T) clientViewProxy;
        }
        if (serviceClass == FormViewPluginProxy.class) {
            return (T) pluginProxy;
        }
        return null;
    }

    @Override
    public IPageCache getPageCache() {
        return pageCache;
    }

    @Override
    public IDataModel getModel() {
        if (model == null) {
            model = new DataModel(new DynamicObject(EntityMetadataCache.getDataEntityType(getEntityId())));
        }
        return model;
    }

    @Override
    public Control getControl(String key) {
        return controls.get(key);
    }

    /** Places a control on this view. */
    public void addControl(Control control) {
        control.setView(this);
        controls.put(control.getKey(), control);
    }

    /** The form's root: a container of the controls placed on this view. */
    @Override
    public Control getRootControl() {
        kd.bos.form.container.FormRoot root = new kd.bos.form.container.FormRoot(getEntityId());
        root.setView(this);
        root.getItems().addAll(controls.values());
        return root;
    }

    /** Keeps the enabled state of the fields, by row (-1 for the header) and key. */
    @Override
    public void setEnable(Boolean enable, int rowIndex, String... keys) {
        for (String key : keys) {
            enabled.put(rowIndex + ":" + key, enable);
        }
    }

    public Boolean getEnable(int rowIndex, String key) {
        return enabled.get(rowIndex + ":" + key);
    }

    /** Keeps the operation results shown, with the operation's name. */
    @Override
    public void showOperationResult(kd.bos.entity.operate.result.OperationResult result, String opName) {
        operationResults.put(opName, result);
    }

    public Map<String, kd.bos.entity.operate.result.OperationResult> getOperationResults() {
        return operationResults;
    }

    @Override
    public void showMessage(String message) {
        log.info("message: " + message);
        messages.add(message);
    }

    public List<String> getMessages() {
        return messages;
    }

    @Override
    public void showTipNotification(String message) {
        log.info("tip: " + message);
        tipNotifications.add(message);
    }

    @Override
    public void showSuccessNotification(String message) {
        successNotifications.add(message);
    }

    public List<String> getTipNotifications() {
        return tipNotifications;
    }

    public List<String> getSuccessNotifications() {
        return successNotifications;
    }

    @Override
    public void returnDataToParent(Object data) {
        this.returnedData = data;
    }

    public Object getReturnedData() {
        return returnedData;
    }

    @Override
    public void sendFormAction(IFormView view) {
        sentFormActionPageIds.add(view.getPageId());
    }

    public List<String> getSentFormActionPageIds() {
        return sentFormActionPageIds;
    }

    private static class DataModel implements IDataModel {
        private final DynamicObject dataEntity;

        DataModel(DynamicObject dataEntity) {
            this.dataEntity = dataEntity;
        }

        @Override
        public Object getValue(String name) {
            return dataEntity.get(name);
        }

        @Override
        public DynamicObject getDataEntity() {
            return dataEntity;
        }

        @Override
        public kd.bos.entity.MainEntityType getDataEntityType() {
            return (kd.bos.entity.MainEntityType) dataEntity.getDynamicObjectType();
        }

        @Override
        public kd.bos.dataentity.entity.DynamicObjectCollection getEntryEntity(String entryName) {
            return dataEntity.getDynamicObjectCollection(entryName);
        }

        @Override
        public void setValue(String name, Object value) {
            dataEntity.set(name, value);
        }
    }

    private static class ClientViewProxy implements IClientViewProxy {
        private final List<ClientAction> actions = new ArrayList<>();

        @Override
        public void addAction(String actionName, Object param) {
            actions.add(new ClientAction(actionName, param));
        }
    }

    public static class ClientAction {
        private final String actionName;
        private final Object param;

        ClientAction(String actionName, Object param) {
            this.actionName = actionName;
            this.param = param;
        }

        public String getActionName() {
            return actionName;
        }

        public Object getParam() {
            return param;
        }
    }
}
