/*
 * Opens the data model selection list as a modal lookup form. openF7 passes the call to one shared
 * DataModelF7 instance. Its open method validates the parameter, builds a ListShowParameter with a
 * page id that is new on each call, applies the shared settings, sets the form id from the
 * parameter and shows the form. The parameter reaches the opened form as a JSON custom parameter
 * together with its runtime class name. Preselected ids become the list's selected rows, and only
 * the first one is used when single select is on.
 */
package kd.epm.epbs.business.importscheme.f7;

import com.alibaba.fastjson.JSON;

import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.util.CollectionUtils;

import org.jetbrains.annotations.NotNull;

/**
 * 业务模型f7工具类，主要处理f7的弹出和数据回显等逻辑
 */
public abstract class NewDataModelF7Utils {

    private static final Log log = LogFactory.getLog(NewDataModelF7Utils.class);


    /**
     * Shared by every openF7 call. Subclasses of DataModelF7 can override getShowParameter and
     * getShowFormId.
     */
    protected static final DataModelF7 baseataF7 = new DataModelF7();




    public static void openF7(@NotNull IFormView view, @NotNull DataModelF7Parameter f7Param, CloseCallBack closeCallBack) {
        baseataF7.open(view, f7Param, closeCallBack);
    }

    public static class DataModelF7 {
        public void open(@NotNull IFormView view, @NotNull DataModelF7Parameter f7Param, CloseCallBack closeCallBack) {
            f7Param.check();
            ListShowParameter showParameter = getShowParameter();
            // Combines the view's page id, the model id and a generated id, for example
            // "P_100_<generated>", so repeated opens from one view get different pages.
            String pageId = view.getPageId() + "_" + f7Param.getModelId() + "_" + DBServiceHelper.genStringId();
            showParameter.setPageId(pageId);
            dealListShowParameter(showParameter, f7Param, closeCallBack);
            // The form id is set last, after the shared settings, and comes from getShowFormId.
            showParameter.setFormId(getShowFormId(f7Param));
            view.showForm(showParameter);
        }

        protected ListShowParameter getShowParameter() {
            return new ListShowParameter();
        }

        protected String getShowFormId(@NotNull DataModelF7Parameter f7Param) {
            return f7Param.getF7FormId();
        }
    }




    private static void dealListShowParameter(@NotNull FormShowParameter showParameter, @NotNull DataModelF7Parameter f7Param, CloseCallBack closeCallBack) {
        //列表数据回显 begin
        if (showParameter instanceof ListShowParameter) {
            // Selected rows are copied before the parameter is serialized. This only applies to
            // list parameters, which is the only kind open passes in.
            dealSelectRows((ListShowParameter) showParameter, f7Param);// 加载已选数据
        }
        //列表数据回显 end
        String _f7ParamStr = JSON.toJSONString(f7Param);
        log.info("f7Parameter-" + _f7ParamStr);
        //设置自定义参数，把参数传递给F7
        showParameter.setCustomParam("Datamodel_F7_Param", _f7ParamStr);
        // Sends the runtime class name, so a subclass of DataModelF7Parameter is named as itself
        // rather than as the base class.
        showParameter.setCustomParam("Datamodel_F7_Param_ClassName", f7Param.getClass().getTypeName());
        // 设置打开形式为模态打开
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setShowTitle(false);
        if (showParameter instanceof ListShowParameter) {
            ((ListShowParameter) showParameter).setLookUp(true);
            ((ListShowParameter) showParameter).setShowUsed(false);
            ((ListShowParameter) showParameter).setShowApproved(false);
            ((ListShowParameter) showParameter).setMultiSelect(f7Param.isMultiSelect());// 设置是否多选
        }
        // A null callback leaves the show parameter's existing callback untouched.
        if (closeCallBack != null) {
            showParameter.setCloseCallBack(closeCallBack);
        }

        StyleCss css = new StyleCss();
        css.setWidth("850px");
        css.setHeight("650px");
        showParameter.getOpenStyle().setInlineStyleCss(css);

    }

    /**
     * Clears any selection already on the show parameter before adding the preselected rows.
     */
    private static void dealSelectRows(ListShowParameter showParameter, DataModelF7Parameter f7Param) {
        ListSelectedRowCollection selectedRows = showParameter.getListSelectedRowCollection();
        selectedRows.clear();
        ListSelectedRowCollection listSelectedRows = f7Param.selectedListRows();
        if (CollectionUtils.isNotEmpty(listSelectedRows)) {
            if (f7Param.isMultiSelect()) {
                selectedRows.addAll(listSelectedRows);
            } else {
                // Which row comes first depends on the iteration order of the selectIds set.
                selectedRows.add(listSelectedRows.get(0));
            }
        }
    }


}
