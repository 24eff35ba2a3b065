/*
 * Turns spreadsheet rows into field maps for the model-field import. transDataList walks the rows
 * up to the context's limit and converts each one with toData. When the number matches a field in
 * the context's old-field map, it enforces the update rules before adding the map to the context's
 * Excel data list. toData validates number, name and description and maps choice-list cells back
 * to a data type and flags. An exception from any row is recorded against its sheet row number and
 * marks the result failed, while later rows are still processed.
 */
package kd.epm.epbs.business.model.bizmodel.impor.handler;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.StringUtils;
import kd.epm.epbs.business.model.bizmodel.BizModelServiceHelper;
import kd.epm.epbs.business.model.bizmodel.impor.context.RelationFieldImportContext;
import kd.epm.epbs.business.model.impor.ExcelImportHandler;
import kd.epm.epbs.business.model.view.bean.vo.WorkBookData;
import kd.epm.epbs.business.model.view.valid.ValidResult;
import kd.epm.epbs.common.enums.BizModelErDataTypeEnum;
import kd.epm.epbs.common.util.BizRequire;
import kd.epm.epbs.common.util.MetaUtils;

public class RelationFieldExcelImportHandler extends ExcelImportHandler<RelationFieldImportContext, Map<String, Object>> {

    public static final Log log = LogFactory.getLog(RelationFieldExcelImportHandler.class);

    /**
     * 表字段长度校验使用
     */
    MainEntityType dataEntityType
            = EntityMetadataCache.getDataEntityType(
            this.getContext().getModelCache().getMetaDataEntity("epbs_relationmodelentity"));

    /**
     * Field initializers such as dataEntityType run right after super(context) returns, so
     * getContext() is called only once the superclass constructor has finished.
     */
    public RelationFieldExcelImportHandler(RelationFieldImportContext context) {
        super(context);
    }

    @Override
    public void save(List<Map<String, Object>> data) {
    }

    @Override
    protected List<Map<String, Object>> transDataList(WorkBookData workBookData, ValidResult<String> workValid) {

        // Rows are appended to the context's own list, and that same list is returned.
        List<Map<String, Object>> excelDataList = this.getContext().getExcelDataList();

        List<Map<Integer, String>> rows = workBookData.getRows();
        Map<String, Integer> _headMap = workBookData.getHeadIndexMap();

        Map<String, Map<String, Object>> oldFieldMap = this.getContext().getOldFieldMap();

        for (int i = 0; i < rows.size(); i++) {
            Map<Integer, String> row = rows.get(i);

            // 超出行数上限不处理
            if (i >= this.getContext().getLimit()) {
                // The limit counts raw row positions, empty rows included, so with a limit of 100
                // the row at index 100 and every row after it are dropped.
                break;
            }

            //空行不处理
            if (row.isEmpty()) {
                continue;
            }

            //进行工作表数据转换处理
            int rowIndex = i + this.getContext().getHeaderRowIndex() + 2;//原行号

            // rowIndex turns the zero-based position into the sheet row shown to the user: with
            // header row index 0, the first data row (i = 0) is reported as row 2.
            try {
                Map<String, Object> data = toData(row, _headMap);
                if (data != null) {

                    //修改时 比对数据类型，若已启用时，不允许修改数据类型
                    Map<String, Object> oldField = oldFieldMap.get((String) data.get("dimnumber"));
                    // A matching number means the row updates an existing field rather than
                    // creating one.
                    if (oldField != null) {

                        // Only fields whose stored type is "4" may be updated, which is the same
                        // type toData gives every imported row.
                        if(!Objects.equals("4",oldField.get("type"))){
                            throw new KDBizException(ResManager.loadKDString("仅允许修改关联方式是无的字段。",
                                    "RelationFieldExcelImportHandler_1", "epm-epbs-business"));
                        }

                        Boolean isEnable = (Boolean) oldField.get("isenable");
                        // For enabled fields, the imported datatype code and metric flag must
                        // equal the stored values. Objects.equals also compares their types, so a
                        // stored value of another type counts as a change.
                        if(isEnable && !Objects.equals(data.get("datatype"),oldField.get("datatype"))){
                            throw new KDBizException(ResManager.loadKDString("已启用的字段不允许修改数据类型。",
                                    "RelationFieldExcelImportHandler_2", "epm-epbs-business"));
                        }
                        if(isEnable && !Objects.equals(data.get("ismetric"),oldField.get("ismetric"))){
                            throw new KDBizException(ResManager.loadKDString("已启用的字段不允许修改度量。",
                                    "RelationFieldExcelImportHandler_11", "epm-epbs-business"));
                        }
                    }

                    excelDataList.add(data);
                }

            } catch (Exception e) {
                // Catching here keeps one bad row from stopping the import. Messages are keyed by
                // row number, so each row keeps one message.
                workValid.setOk(false);

                workValid.getValidResultMap().put(String.valueOf(rowIndex), e.getMessage());
            }
        }
        return excelDataList;
    }

    private Map<String, Object> toData(Map<Integer, String> rowData, Map<String, Integer> headMap) {
        if (rowData == null) {
            return null;
        }
        // Keys are renamed on the way in: number, name and description become dimnumber, dimname
        // and dimdescription, and the dynamic-calc column becomes dynamic_calc. transDataList
        // looks up old fields by dimnumber.
        Map<String, Object> data = new HashMap<>(16);

        //编码
        String number = rowData.get(headMap.get("number"));
        // The number checks run in this order: empty, contains a space or line break, longer than
        // 25 characters, then the shared field-number check, which also depends on multi-cube
        // mode.
        BizRequire.isFalse(StringUtils.isEmpty(number),
                () -> ResManager.loadKDString("编码为空，或不是文本内容。", "RelationFieldExcelImportHandler_3", "epm-epbs-business"));
        BizRequire.isFalse(org.apache.commons.lang3.StringUtils.containsAny(number, "\r", "\n", " "),
                () -> ResManager.loadKDString("请重新输入编码，避免使用换行符或空格。", "RelationFieldExcelImportHandler_4", "epm-epbs-business"));
        BizRequire.isFalse(number.length() > 25,
                () -> ResManager.loadKDString("编码过长，最大可输入25个字符。", "RelationFieldExcelImportHandler_5", "epm-epbs-business"));
        BizModelServiceHelper.checkFieldNumber(getContext().isUseMultiCube(), number);

        data.put("dimnumber", number);

        //名称
        String name = rowData.get(headMap.get("name"));
        BizRequire.isFalse(StringUtils.isEmpty(name),
                () -> ResManager.loadKDString("名称为空，或不是文本内容。", "RelationFieldExcelImportHandler_6", "epm-epbs-business"));
        BizRequire.isFalse(org.apache.commons.lang3.StringUtils.containsAny(name, "\r", "\n"),
                () -> ResManager.loadKDString("名称存在换行符。", "RelationFieldExcelImportHandler_7", "epm-epbs-business"));
        BizRequire.isTrue(MetaUtils.verifyMetaLength(dataEntityType, "name", name),
                () -> ResManager.loadKDString("名称过长。","RelationFieldExcelImportHandler_8","epm-epbs-business"));

        data.put("dimname", name);

        //说明
        String description = rowData.get(headMap.get("description"));
        // Description is optional, and commons-lang3 containsAny returns false for null, so an
        // empty cell passes the line-break check.
        BizRequire.isFalse(org.apache.commons.lang3.StringUtils.containsAny(description, "\r", "\n"),
                () -> ResManager.loadKDString("说明存在换行符。","RelationFieldExcelImportHandler_9","epm-epbs-business"));
        BizRequire.isTrue(MetaUtils.verifyMetaLength(dataEntityType, "description", description),
                () -> ResManager.loadKDString("说明过长。","RelationFieldExcelImportHandler_10","epm-epbs-business"));
        data.put("dimdescription", description);

        //数据类型
        BizModelErDataTypeEnum modelErTypeEnum = transDataType(rowData.get(headMap.get("datatype")));
        data.put("datatype", modelErTypeEnum.getCode());
        //动态算度量值
        data.put("dynamic_calc", transDynamicCalc(modelErTypeEnum, rowData.get(headMap.get("metric_dynamic_calc"))));
        //是否必录
        data.put("ismustinput", transBoolean(rowData.get(headMap.get("ismustinput"))));
        //是否度量
        data.put("ismetric", transBoolean(rowData.get(headMap.get("ismetric"))));

        // Every imported row is stored with type "4", the only stored type the update check
        // accepts, and with isconnect false.
        data.put("type","4");
        data.put("isconnect",false);

        return data;
    }

    /**
     * 转换数据类型，数据格式 文本(2)，根据括号里的编码获取枚举，默认数值
     */
    private BizModelErDataTypeEnum transDataType(String data) {
        // A blank cell falls back to NUMBER, the default the template note gives for this column.
        if (data == null) {
            return BizModelErDataTypeEnum.NUMBER;
        }

        // 匹配括号内的编码
        Pattern pattern = Pattern.compile("\\((.*?)\\)");
        Matcher matcher = pattern.matcher(data);

        // The lazy pattern takes the first parenthesized part, so "A(B)(C)" yields B. When no enum
        // code equals that part, or there are no parentheses, the result is NUMBER.
        if (matcher.find()) {
            String group = matcher.group(1);
            for (BizModelErDataTypeEnum typeEnum : BizModelErDataTypeEnum.values()) {
                if (typeEnum.getCode().equals(group)) {
                    return typeEnum;
                }
            }
        }

        return BizModelErDataTypeEnum.NUMBER;
    }

    private boolean transDynamicCalc(BizModelErDataTypeEnum dataTypeEnum, String data) {
        // Only number and currency types default to true on an empty cell; every other type is
        // forced to false whatever the cell says.
        if (dataTypeEnum.isNumberOrCurrency()) {
            if (data == null) {
                return true;
            }
            return transBoolean(data);
        } else {
            return false;
        }
    }

    // 含 (1) 视为是
    private boolean transBoolean(String data) {
        // Any text containing "(1)" counts as yes, so "X(1)" is true, while "X(0)" or an empty
        // cell is false.
        if (data == null) {
            return false;
        }
        return data.contains("(1)");
    }
}
