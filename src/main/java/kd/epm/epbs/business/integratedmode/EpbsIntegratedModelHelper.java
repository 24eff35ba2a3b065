/*
 * Opens either a data-model edit page or the integrated-model list from a form plugin, and maps
 * data-type names to algo `DataType` values. `openForm` calls `isCombo` to see whether the data
 * model record exists with the DataComb type. If it does, it reuses an already open child view or
 * opens a new right-hand main-tab page in edit status, built by `buildFormShowParameter`. Any
 * other case opens "epdm_im_list_add" modally with the catalog labels from `getCatalogParam`.
 * `showIMForm` reads three ids from a parameter map and calls `openForm` only when none of them is
 * null by `IDUtils.isNull`.
 */
package kd.epm.epbs.business.integratedmode;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import kd.bos.algo.DataType;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.common.enums.epdm.CataLogPresetEnum;
import kd.epm.epbs.common.enums.epdm.ResourceTypeEnum;
import kd.epm.epbs.common.enums.form.EpdmDatamodelEnum;
import kd.epm.epbs.common.form.FormOpener;
import kd.epm.epbs.common.util.IDUtils;
import kd.epm.epbs.common.util.OpenStyleUtil;
import kd.epm.epbs.common.util.StringUtils;

public class EpbsIntegratedModelHelper {

    //判断是否是综合建模
    public static boolean isCombo(Long modelId) {

        // Only the id and type of the one record with this id are read; when no record matches,
        // `app` is null and the method returns false.
        DynamicObject app = QueryServiceHelper.queryOne(EpdmDatamodelEnum.getFormId(), "id, type",
                new QFilter("id", "=", modelId).toArray());
        return !Objects.isNull(app) && ResourceTypeEnum.DataComb.getNumber().equals(app.getString("type"));
    }

    public static void openForm(AbstractFormPlugin plugin, Long dataModelId, Long modelId, Long domainId) {

        Map<String, Object> params = new HashMap<>(16);
        params.put("modelId", modelId);
        params.put("domainId", domainId);
        // Both conditions must hold for the edit-page branch; a null id or a non-DataComb model
        // falls to the list branch, which gets no "datamodel" parameter.
        if (IDUtils.isNotNull(dataModelId) && isCombo(dataModelId)) {
            params.put("datamodel", dataModelId);
            // The page id is the caller's page id followed by the data model id, so page "abc"
            // with model 100 gives "abc100". Opening the same model again from the same view finds
            // that page and activates it instead of opening a second tab.
            String pageId = plugin.getView().getPageId() + dataModelId;
            IFormView mainView = plugin.getView().getMainView();
            if (mainView != null && mainView.getView(pageId) != null) {
                IFormView childView = mainView.getView(pageId);
                childView.activate();
                return;
            }
            // The close key is empty, so no close callback is registered for the edit page.
            FormShowParameter formShowParameter = buildFormShowParameter(plugin, ResourceTypeEnum.DataComb.getEditFormId(),
                    "", params, pageId);
            plugin.getView().showForm(formShowParameter);
        } else {
            // The list branch carries `source_app` and the catalog labels in place of "datamodel".
            params.put("source_app", "epm");
            params.putAll(getCatalogParam());
            FormOpener.showForm(plugin, "epdm_im_list_add", null, params, "to_integrated_model",
                    ShowType.Modal);
        }
    }

    private static FormShowParameter buildFormShowParameter(AbstractFormPlugin plugin, String formId, String closeKey, Map<String, Object> params, String pageId) {

        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId(formId);
        formShowParameter.setPageId(pageId);
        OpenStyleUtil.setRightOpenStyle4MainNewTabPage(formShowParameter, plugin.getView(), plugin.getView().getFormShowParameter().getAppId());
        if (!StringUtils.isEmpty(closeKey)) {
            formShowParameter.setCloseCallBack(new CloseCallBack(plugin, closeKey));
        }
        formShowParameter.setCustomParams(params);
        formShowParameter.setStatus(OperationStatus.EDIT);
        return formShowParameter;
    }

    private static Map<String, String> getCatalogParam() {
        //模型集参数
        Map<String, String> catalogParamMap = new HashMap<>(16);
        // Each label is loaded by resource key through `ResManager`, with the Chinese text as the
        // default.
        catalogParamMap.put("catalog_alias", ResManager.loadKDString("模型集", "CatalogUtil_1", "epm-epml-common", new Object[0]));
        catalogParamMap.put("catalog_alias_parent", ResManager.loadKDString("上级模型集", "CatalogUtil_2", "epm-epml-common", new Object[0]));
        catalogParamMap.put("catalog_f7_title", ResManager.loadKDString("模型集选择", "CatalogUtil_3", "epm-epml-common", new Object[0]));
        // The EPM root's long number gets the "%" wildcard appended, forming a prefix pattern for
        // that root and everything under it.
        catalogParamMap.put("long_number_filter", CataLogPresetEnum.EPM_ROOT.getLongNumber() + "%");
        return catalogParamMap;
    }

    /**
     * 协议：
     * datamodel:     综合建模id
     * modelId        集成模型id
     * domainId       模型集块id
     * 以下情况直接返回 不打开别的页面
     * 1. datamodel为空
     * 2. modelId 或 domainId 有一个为空
     *
     * @param map 参数
     */
    public static void showIMForm(AbstractFormPlugin plugin, Map<String, Object> map) {
        // Missing keys default to 0L before conversion by `IDUtils.toLong`.
        Long dataModelId = IDUtils.toLong(map.getOrDefault("datamodel", 0L));
        Long modelId = IDUtils.toLong(map.getOrDefault("modelId", 0L));
        Long domainId = IDUtils.toLong(map.getOrDefault("domainId", 0L));
        if (IDUtils.isNull(dataModelId) || IDUtils.isNull(modelId) || IDUtils.isNull(domainId)) {
            return;
        }

        openForm(plugin, dataModelId, modelId, domainId);
    }


    public static String getParamTypeString(String dataType) {
        // The result is the mapped `DataType`'s name with "Type" appended; a null input goes
        // through `NullType`.
        return  getParamType(dataType).getName() + "Type";
    }

    public static DataType getParamType(String dataType) {
        // A null name gives `NullType` rather than the `StringType` fallback, so a missing type
        // stays distinct from an unknown one.
        if (dataType == null) {
            return DataType.NullType;
        }

        // Matching ignores case. "bigint" maps to LongType, like "long", and any unlisted name
        // falls back to StringType.
        switch (dataType.toLowerCase()) {
            case "boolean":
                return DataType.BooleanType;
            case "integer":
                return DataType.IntegerType;
            case "bigint":
            case "long":
                return DataType.LongType;
            case "decimal":
            case "bigdecimal":
                return DataType.BigDecimalType;
            // Only "datetime" maps to `DateType`; a plain "date" falls through to `StringType`.
            case "datetime":
                return DataType.DateType;
            case "double":
                return DataType.DoubleType;
            default:
                return DataType.StringType;
        }
    }

}
