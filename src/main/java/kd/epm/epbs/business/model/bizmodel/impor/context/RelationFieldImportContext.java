/*
 * Holds the settings and template layout for importing model fields from a spreadsheet. Building
 * the template takes the parent's template, adds a sheet note, then fills the column choice lists.
 * Those lists are keyed by the column positions found in the header map, and getDefaultHeaderData
 * supplies the columns in order. Both the header builder and the choice-list step read the
 * multi-cube flag, so setUseMultiCube should be called before a template is built. The map of
 * existing fields is carried here so the import handler can check each row against the stored
 * field with the same number.
 */
package kd.epm.epbs.business.model.bizmodel.impor.context;

import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.epm.epbs.business.model.impor.ImportContext;
import kd.epm.epbs.common.enums.BizModelErDataTypeEnum;
import kd.epm.epbs.common.fileImport.entity.Header;
import kd.epm.epbs.common.fileImport.entity.ImportEntity;
import kd.epm.epbs.common.model.cache.EpbsModelCache;

public class RelationFieldImportContext extends ImportContext<Map<String, Object>> {

    /**
     * The import handler reads this cache to look up the metadata entity it uses for length
     * checks.
     */
    private final EpbsModelCache modelCache;

    public EpbsModelCache getModelCache() {
        return modelCache;
    }

    /**是否使用多Cube*/
    private boolean isUseMultiCube =false;

    public RelationFieldImportContext(EpbsModelCache modelCache) {
        this.modelCache = modelCache;
    }

    public boolean isUseMultiCube() {
        return isUseMultiCube;
    }

    /**
     * When true, the template gets an extra dynamic-calc column and choice list, and the handler
     * passes this flag to the field-number check.
     */
    public void setUseMultiCube(boolean useMultiCube) {
        isUseMultiCube = useMultiCube;
    }

    @Override
    protected ImportEntity createTemplateData(boolean isImport) {
        ImportEntity importEntity = super.createTemplateData(isImport);

        importEntity.setSheetNotes(ResManager.loadKDString("请将鼠标移到灰色标题行，查看字段录入要求。更新时，编码不可更改。仅支持导入字段关联方式为“无”的字段。",
                "RelationFieldImportContext_1", "epm-epbs-business"));

        //模板处理
        dealDimImportEntity(importEntity);
        return importEntity;
    }

    protected void dealDimImportEntity( ImportEntity importData){
        // Choice lists are keyed by column index, looked up from the header map by field key, so a
        // column missing from the header gets no list.
        Map<Integer, String[]> comboBoxList = importData.getComboBoxList();

        //字段数据类型
        Map<String, Integer> headerMap = getHeaderMap(importData);
        Integer index = headerMap.get("datatype");
        if(index != null) {
            // Each choice is written as description(code): description D with code C becomes
            // "D(C)", the form transDataType in the handler reads back by the code in parentheses.
            BizModelErDataTypeEnum[] bizModelErTypeEnums = new BizModelErDataTypeEnum[]{
                    BizModelErDataTypeEnum.NUMBER
                    , BizModelErDataTypeEnum.STRING
                    , BizModelErDataTypeEnum.DATETIME
                    , BizModelErDataTypeEnum.CURRENCY
                    , BizModelErDataTypeEnum.RATIO
            };
            //  过滤掉 整型,长整型
            comboBoxList.put(index, Arrays.stream(bizModelErTypeEnums)
                    .filter(o -> o != BizModelErDataTypeEnum.LONG && o != BizModelErDataTypeEnum.INTEGER)
                    .map(o -> String.format("%1$s(%2$s)", o.getDesc().getDescription(), o.getCode()))
                    .toArray(String[]::new));
        }

        //是否是度量
        inputYesAndNo(comboBoxList, headerMap, "ismetric");

        //是否动态算度量值
        if(isUseMultiCube){
            // This list is added only in multi-cube mode, matching the column that
            // getDefaultHeaderData adds under the same flag.
            inputYesAndNo(comboBoxList, headerMap, "metric_dynamic_calc");
        }

        //必填
        inputYesAndNo(comboBoxList, headerMap, "ismustinput");
    }

    @Override
    protected Map<String, Header> getDefaultHeaderData() {

        Map<String, Header> headerData = new LinkedHashMap<>(32);
        // Keys are the running column position as strings, taken with post-increment so the first
        // column is "0", and the LinkedHashMap keeps that order. With multi-cube off, ismustinput
        // lands at "5"; with it on, the dynamic-calc column takes "5" and ismustinput moves to
        // "6".
        int size = 0;

        headerData.put(String.valueOf(size++), new Header("number",
                ResManager.loadKDString("*编码", "RelationFieldImportContext_4", "epm-epbs-business"),
                ResManager.loadKDString("必填项。", "RelationFieldImportContext_5", "epm-epbs-business")));

        headerData.put(String.valueOf(size++), new Header("name",
                ResManager.loadKDString("*名称", "RelationFieldImportContext_6", "epm-epbs-business"),
                ResManager.loadKDString("必填项。", "RelationFieldImportContext_5", "epm-epbs-business")));

        headerData.put(String.valueOf(size++), new Header("description",
                ResManager.loadKDString("说明", "RelationFieldImportContext_7", "epm-epbs-business"),
                ResManager.loadKDString("非必填项，默认无。", "RelationFieldImportContext_8", "epm-epbs-business")));

        headerData.put(String.valueOf(size++), new Header("datatype",
                ResManager.loadKDString("数据类型", "RelationFieldImportContext_9", "epm-epbs-business"),
                ResManager.loadKDString("非必填项，默认为“数值”。", "RelationFieldImportContext_10", "epm-epbs-business")));

        headerData.put(String.valueOf(size++), new Header("ismetric",
                ResManager.loadKDString("度量", "RelationFieldImportContext_16", "epm-epbs-business"),
                ResManager.loadKDString("非必填项，默认为“否”。", "RelationFieldImportContext_14", "epm-epbs-business")));


        if(isUseMultiCube) {
            headerData.put(String.valueOf(size++), new Header("metric_dynamic_calc",
                    ResManager.loadKDString("度量值动态计算", "RelationFieldImportContext_11", "epm-epbs-business"),
                    ResManager.loadKDString("非必填项，数据类型是“数值、货币”，默认为“是”；其它数据类型只能选“否”且不可修改。",
                            "RelationFieldImportContext_12", "epm-epbs-business")));
        }

        headerData.put(String.valueOf(size++), new Header("ismustinput",
                ResManager.loadKDString("必录", "RelationFieldImportContext_13", "epm-epbs-business"),
                ResManager.loadKDString("非必填项，默认为“否”。", "RelationFieldImportContext_14", "epm-epbs-business")));

        return headerData;
    }

    @Override
    public String getTemplateName() {
        return ResManager.loadKDString("模型字段","RelationFieldImportContext_15","epm-epbs-business");
    }

    /**
     * Existing fields are keyed by field number, and the handler reads type, isenable, datatype
     * and ismetric from each one. The map must be filled before rows are converted, or no row is
     * checked as an update.
     */
    private Map<String, Map<String, Object>> oldFieldMap = new HashMap<>(16);

    public Map<String, Map<String, Object>> getOldFieldMap() {
        return oldFieldMap;
    }

    public void setOldFieldMap(Map<String, Map<String, Object>> oldFieldMap) {
        this.oldFieldMap = oldFieldMap;
    }
}
