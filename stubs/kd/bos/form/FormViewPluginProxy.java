// Stand-in for the platform's holder of a view's form plug-ins.
package kd.bos.form;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.plugin.IFormPlugin;

public class FormViewPluginProxy {
    private final List<IFormPlugin> plugIns = new ArrayList<>();

    public List<IFormPlugin> getPlugIns() {
        return plugIns;
    }

    public void registerPlugIn(IFormPlugin plugIn) {
        plugIns.add(plugIn);
    }
}
