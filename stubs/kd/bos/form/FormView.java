// Stand-in for the platform's form view at run time: a plain in-process view that keeps the forms
// it shows, the client actions added through its IClientViewProxy and whether it was activated.
// Views are found by page id as the platform's page cache does.
package kd.bos.form;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.servicehelper.DBServiceHelper;

public class FormView implements IFormView {
    private static final Map<String, FormView> VIEWS = new ConcurrentHashMap<>();

    private final FormShowParameter formShowParameter;
    private IFormView mainView;
    private final List<FormShowParameter> shownForms = new ArrayList<>();
    private final ClientViewProxy clientViewProxy = new ClientViewProxy();
    private final FormViewPluginProxy pluginProxy = new FormViewPluginProxy();
    private int activateCount;

    public FormView(FormShowParameter formShowParameter) {
        this.formShowParameter = formShowParameter;
        if (formShowParameter.getPageId() == null || formShowParameter.getPageId().isEmpty()) {
            formShowParameter.setPageId(DBServiceHelper.genStringId());
        }
        VIEWS.put(formShowParameter.getPageId(), this);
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
