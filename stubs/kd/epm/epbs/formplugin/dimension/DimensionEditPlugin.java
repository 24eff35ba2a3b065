// Caller's stand-in: the plugin of the dimension page (epbs_dimension_edit), which hands itself (its
// view and the model it edits) to DimensionServiceHelper.checkAddData; it adds nothing of its own.
package kd.epm.epbs.formplugin.dimension;

import kd.bos.form.plugin.AbstractFormPlugin;

public class DimensionEditPlugin extends AbstractFormPlugin {
}
