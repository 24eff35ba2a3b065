/*
 * Copies a base data object in two steps. openWindow opens a modal copy dialog that carries the
 * source id. copyData then checks the number and name the user entered and prepares a new id.
 * copyData saves nothing; it returns a CopyFormResult, or null after showing a tip when a check
 * fails.
 */
package kd.epm.epbs.business.bd.manage;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.epm.epbs.common.util.GlobalIdUtil;
import kd.epm.epbs.common.util.NumberRuleUtils;

/**
 * @desc 复制工具类
 */
public class ManageCopyHepler {
    /**
     * Suffix constant offered to callers; copyData does not add it to the new number.
     */
    public static final String COPY_POSTFIX="_copy";
    /**
     * 打开复制信息模态框
     * @param view
     * @param plugin
     * @param sourceId
     * @param title
     */
	public static void openWindow(IFormView view, IFormPlugin plugin, Long sourceId,String title) {
		String formId="epbs_basedataobject_copy";
		FormShowParameter formShowParameter = new FormShowParameter();
		formShowParameter.setCustomParam("sourceId", sourceId);
		formShowParameter.setFormId(formId);
		formShowParameter.setParentPageId(view.getPageId());
		formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
		formShowParameter.setCaption(title);
		// The close callback uses the dialog form id as its action id, so the calling plugin's
		// close handler can tell this dialog apart from other closed forms.
		CloseCallBack closeCallBack = new CloseCallBack(plugin,formId);
		formShowParameter.setCloseCallBack(closeCallBack);
		view.showForm(formShowParameter);
	}

    /**
     * 复制表
     * @param view
     * @param soucreId
     * @param newNumber
     * @param newName
     * @return
     */
	public static CopyFormResult copyData(IFormView view, Long soucreId, String newNumber, Object newName) {
        // Checks run in a fixed order and stop at the first failure: a null or zero source id, an
        // empty number or name, the number format rule, then an existing object with the same
        // number. Each failure shows a tip and returns null; for example a source id of 0 never
        // reaches the database.
        if (soucreId==null || soucreId==0) {
            view.showTipNotification(ResManager.loadKDString("输入参数为空，请重新操作。", "ManageCopyHepler_1",
                "epm-epbs-business", new Object[0]));
            return null;
        }
        if (StringUtils.isEmpty(newNumber)|| StringUtils.isEmpty(newName.toString())) {
            view.showTipNotification(ResManager.loadKDString("请输入编码和名称。", "ManageCopyHepler_2",
                "epm-epbs-business", new Object[0]));
            return null;
        }
        if (!NumberRuleUtils.checkNumberV2(newNumber)) {
            view.showTipNotification(NumberRuleUtils.getMessageV2());
            return null;
        }
        CopyFormResult formResult = new CopyFormResult();
        formResult.setSoucreId(soucreId);
        QFilter qf = new QFilter("number", "=", newNumber);
        // The duplicate check compares the number against every epbs_basedataobject record, not
        // only those under the source object's catalog.
        boolean exists = QueryServiceHelper.exists("epbs_basedataobject", qf.toArray());
        if (exists) {
            view.showTipNotification(ResManager.loadKDString("已存在相同编码的数据，请修改。", "ManageCopyHepler_3",
                "epm-epbs-business", new Object[0]));
            return null;
        }
        DynamicObject templateDy = BusinessDataServiceHelper.loadSingle(soucreId,
                                                                        "epbs_basedataobject");
        // When the source object cannot be loaded, the result is still non-null but carries only
        // the source id, with no new id, number or name set.
        if (templateDy != null) {
            Long newId = GlobalIdUtil.genGlobalLongId();
            formResult.setNewId(newId);
            formResult.setNewNumber(newNumber);
            formResult.setNewName(newName);
        }
        return formResult;
	}
}
