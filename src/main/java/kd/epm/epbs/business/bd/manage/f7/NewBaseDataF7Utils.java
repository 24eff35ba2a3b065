/*
 * Opens the selection dialog described by a BaseDataF7Parameter on a given view. openF7 delegates
 * to a shared BaseataF7, whose open validates the parameter, builds a ListShowParameter with a
 * page id and fills it through dealListShowParameter. It then sets the form id by type and shows
 * the form. dealListShowParameter copies in the preselected rows, the parameter's JSON and class
 * name, modal display, lookup and selection flags, the optional close callback and a size chosen
 * by type. Subclasses of BaseataF7 can override getShowParameter or getShowFormId.
 */
package kd.epm.epbs.business.bd.manage.f7;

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
public abstract class NewBaseDataF7Utils {

    private static final Log log = LogFactory.getLog(NewBaseDataF7Utils.class);

    /**
     * One shared instance without fields serves every openF7 call.
     */
    protected static final BaseataF7 baseataF7 = new BaseataF7();

    public NewBaseDataF7Utils() {
    }


    public static void openF7(@NotNull IFormView view, @NotNull BaseDataF7Parameter f7Param, CloseCallBack closeCallBack){
        baseataF7.open(view,f7Param,closeCallBack);
    }

    public static class BaseataF7{

        public void open(@NotNull IFormView view, @NotNull BaseDataF7Parameter f7Param, CloseCallBack closeCallBack){

            // check() runs first, so an invalid DATABASE parameter throws before any form state is
            // built or shown.
            f7Param.check();
            ListShowParameter showParameter = getShowParameter();

            BaseDataF7TypeEnum type=f7Param.getType();

            if (type.getCode().equals(BaseDataF7TypeEnum.DATABASE.getCode())) {//实体：需要调取原始的基础资料的F7弹窗
            }
            
            // Joins the view's page id, the object id and the string from
            // DBServiceHelper.genStringId; for example view page "p1", object 42 and generated "g"
            // give "p1_42_g".
            String pageId = view.getPageId() + '_' + f7Param.getObjectId() + '_' + DBServiceHelper.genStringId();
            showParameter.setPageId(pageId);
            
            dealListShowParameter(showParameter, f7Param, closeCallBack);
            // The DATABASE type gets getBaseDataF7FormId and every other type gets getF7FormId.
            showParameter.setFormId(getShowFormId(f7Param));
            view.showForm(showParameter);
        }


        /**
         * Hook for subclasses; the returned object is a ListShowParameter, so dealSelectRows and
         * the lookup flags in dealListShowParameter apply to it.
         */
        protected ListShowParameter getShowParameter() {
            return new ListShowParameter();
        }

        protected String getShowFormId(@NotNull BaseDataF7Parameter f7Param) {

            BaseDataF7TypeEnum type=f7Param.getType();

            if (type.getCode().equals(BaseDataF7TypeEnum.DATABASE.getCode())) {
                return f7Param.getBaseDataF7FormId();
            }else{
                return f7Param.getF7FormId();
            }

        }

    }

    /**
     * Fills showParameter in place; it runs after check() has passed, so the serialized settings
     * are the validated ones.
     */
    private static void dealListShowParameter(@NotNull FormShowParameter showParameter, @NotNull BaseDataF7Parameter f7Param, CloseCallBack closeCallBack) {

        if (showParameter instanceof ListShowParameter) {
            dealSelectRows((ListShowParameter) showParameter, f7Param);
        }

        // The whole bean goes as JSON under Basedata_F7_Param, and its runtime type name goes
        // under Basedata_F7_Param_ClassName, so a subclass of BaseDataF7Parameter is named beside
        // its data.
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

        // With no callback, none is set and the caller gets no close notification.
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
     * Rows already on showParameter are cleared first, so the preselection comes only from
     * f7Param. In single-select mode only the first row is kept; for example ids {5, 7} with
     * multiSelect false preselect just the row for whichever id the set yields first.
     */
    private static void dealSelectRows(ListShowParameter showParameter, BaseDataF7Parameter f7Param) {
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
