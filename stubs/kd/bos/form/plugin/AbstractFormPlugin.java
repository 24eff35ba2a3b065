// Stand-in for the platform's base form plugin: holds the view it is bound to.
package kd.bos.form.plugin;

import kd.bos.form.control.Control;
import kd.bos.form.IPageCache;
import kd.bos.form.IFormView;

public abstract class AbstractFormPlugin implements IFormPlugin {
    private IFormView view;

    @Override
    public void setView(IFormView formView) {
        this.view = formView;
    }

    public IFormView getView() {
        return view;
    }

    public IPageCache getPageCache() {
        return view.getPageCache();
    }

    @SuppressWarnings("unchecked")
    public <T extends Control> T getControl(String key) {
        return (T) view.getControl(key);
    }
}
