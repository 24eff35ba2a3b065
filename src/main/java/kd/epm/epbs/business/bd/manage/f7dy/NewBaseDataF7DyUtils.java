/*
 * Opens the dynamic-field selection dialog from a BaseDataF7DyParameter, following the same flow
 * as NewBaseDataF7Utils. The flow is: check, build a ListShowParameter with a page id, fill it in
 * dealListShowParameter, set the form id and show it. It differs in taking the object id from
 * getBaseDataInfo(). It also always opens getBaseDataF7FormId, with no choice of form by type.
 */
package kd.epm.epbs.business.bd.manage.f7dy;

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
import kd.epm.epbs.common.enums.BaseDataF7TypeEnum;

import org.jetbrains.annotations.NotNull;

/**
 * 主数据弹框工具类
 *
 */
public abstract class NewBaseDataF7DyUtils {

    private static final Log log = LogFactory.getLog(NewBaseDataF7DyUtils.class);

    /**
     * One shared instance without fields serves every openF7 call.
     */
    protected static final BaseataF7 baseataF7 = new BaseataF7();

    public NewBaseDataF7DyUtils() {
    }


    public static void openF7(@NotNull IFormView view, @NotNull BaseDataF7DyParameter f7Param, @NotNull CloseCallBack closeCallBack){
        baseataF7.open(view,f7Param,closeCallBack);
    }

    public static class BaseataF7{

        public void open(@NotNull IFormView view, @NotNull BaseDataF7DyParameter f7Param, @NotNull CloseCallBack closeCallBack){

            // check() runs before anything reads the parameter, so an invalid type or a DATABASE
            // type without baseDataInfo throws before a form is built.
            f7Param.check();
            ListShowParameter showParameter = getShowParameter();
            // For example, view page "p1", object 42 and generated "g" give "p1_42_g".
            String pageId = view.getPageId() + '_' + f7Param.getBaseDataInfo().getObjectId() + '_' + DBServiceHelper.genStringId();
            showParameter.setPageId(pageId);

            dealListShowParameter(showParameter, f7Param, closeCallBack);
            showParameter.setFormId(f7Param.getBaseDataF7FormId());
            view.showForm(showParameter);
        }


        protected ListShowParameter getShowParameter() {
            return new ListShowParameter();
        }

    }

    private static void dealListShowParameter(@NotNull FormShowParameter showParameter, @NotNull BaseDataF7DyParameter f7Param, CloseCallBack closeCallBack) {

        if (showParameter instanceof ListShowParameter) {
            dealSelectRows((ListShowParameter) showParameter, f7Param);
        }

        // The whole bean, including baseDataInfo and fieldF7DyInfo, goes as JSON under
        // Basedata_F7_Param. Its runtime type name goes under Basedata_F7_Param_ClassName.
        String _f7ParamStr = JSON.toJSONString(f7Param);
        log.debug("f7Parameter-" + _f7ParamStr);
        showParameter.setCustomParam("Basedata_F7_Param", _f7ParamStr);
        showParameter.setCustomParam("Basedata_F7_Param_ClassName", f7Param.getClass().getTypeName());

        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setShowTitle(false);

        // Opens in lookup mode with the used and approved filters off, and copies multi-selection
        // from the parameter.
        if (showParameter instanceof ListShowParameter) {
            ((ListShowParameter) showParameter).setLookUp(true);
            ((ListShowParameter) showParameter).setShowUsed(false);
            ((ListShowParameter) showParameter).setShowApproved(false);
            ((ListShowParameter) showParameter).setMultiSelect(f7Param.isMultiSelect());

        }

        // openF7 marks the callback @NotNull, yet a null one is still accepted here and simply not
        // set.
        if (closeCallBack != null) {
            showParameter.setCloseCallBack(closeCallBack);
        }

        BaseDataF7TypeEnum type=f7Param.getType();
        StyleCss css = new StyleCss();

        // DATABASE dialogs open at 850x650 pixels, all other types at 1200x750.
        if(type.getCode().equals(BaseDataF7TypeEnum.DATABASE.getCode())) {

            css.setWidth("850px");
            css.setHeight("650px");
        }else{
            css.setWidth("1200px");
            css.setHeight("750px");

        }

        showParameter.getOpenStyle().setInlineStyleCss(css);

    }


    /**
     * Existing rows are cleared first, so only f7Param's ids are preselected. Single-select keeps
     * just the first row; for example ids {5, 7} with multiSelect false preselect only the row for
     * whichever id the set yields first.
     */
    private static void dealSelectRows(ListShowParameter showParameter, BaseDataF7DyParameter f7Param) {
        ListSelectedRowCollection selectedRows = showParameter.getListSelectedRowCollection();
        selectedRows.clear();
        ListSelectedRowCollection listSelectedRows = f7Param.selectedListRows();
        if (CollectionUtils.isNotEmpty(listSelectedRows)) {
            if (f7Param.isMultiSelect()) {
                selectedRows.addAll(listSelectedRows);
            } else {
                selectedRows.add(listSelectedRows.get(0));
            }
        }
    }

}
