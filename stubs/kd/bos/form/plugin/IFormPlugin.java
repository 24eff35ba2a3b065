// Stand-in for the platform's form plugin contract.
package kd.bos.form.plugin;

import kd.bos.form.IFormView;
import kd.bos.form.events.CustomEventArgs;

public interface IFormPlugin {
    void setView(IFormView formView);

    default void customEvent(CustomEventArgs e) {
    }
}
