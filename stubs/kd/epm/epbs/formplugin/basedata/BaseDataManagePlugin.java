// Caller's stand-in: the plugin of the base-data management screen, which hands itself (its view,
// page cache and tree control) to ManageTreeHelper; it adds nothing of its own.
package kd.epm.epbs.formplugin.basedata;

import kd.bos.form.plugin.AbstractFormPlugin;

public class BaseDataManagePlugin extends AbstractFormPlugin {
}
