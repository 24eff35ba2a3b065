package kd.epm.epbs.common.enums;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * System columns a business model's table gets besides its fields: the key, the accounting hub's
 * columns, the amount of a multi-dimensional table, and the audit and collection columns of a
 * relation table. toMap gives the column in the form the data-model service takes for a field.
 */
public enum ErTableColEnum {

    ID("fid", new MultiLangEnumBridge("主键", "ErTableColEnum_1", "epm-epbs-common"), DbFieldDateTypeEnum.LONG, 0),

    FTRANSDIRECTION("ftransdirection", new MultiLangEnumBridge("交易方向", "ErTableColEnum_2", "epm-epbs-common"), DbFieldDateTypeEnum.VARCHAR, 50),

    FBOOKEDDATE("fbookeddate", new MultiLangEnumBridge("记账日期", "ErTableColEnum_3", "epm-epbs-common"), DbFieldDateTypeEnum.DATETIME, 0),

    FRULEVERSION("fruleversion", new MultiLangEnumBridge("规则版本", "ErTableColEnum_4", "epm-epbs-common"), DbFieldDateTypeEnum.VARCHAR, 50),

    FCDCTASKID("fcdctaskid", new MultiLangEnumBridge("同步任务", "ErTableColEnum_5", "epm-epbs-common"), DbFieldDateTypeEnum.LONG, 0),

    FDELETED_FLAG_CK("fdeleted_flag_ck", new MultiLangEnumBridge("删除标识", "ErTableColEnum_6", "epm-epbs-common"), DbFieldDateTypeEnum.INTEGER, 0),

    FMONEY("fmoney", new MultiLangEnumBridge("金额", "ErTableColEnum_7", "epm-epbs-common"), DbFieldDateTypeEnum.DECIMAL, 0),

    CREATOR("fcreator", new MultiLangEnumBridge("创建人", "ErTableColEnum_8", "epm-epbs-common"), DbFieldDateTypeEnum.LONG, 0),

    CREATETIME("fcreatetime", new MultiLangEnumBridge("创建时间", "ErTableColEnum_9", "epm-epbs-common"), DbFieldDateTypeEnum.DATETIME, 0),

    MODIFIER("fmodifier", new MultiLangEnumBridge("修改人", "ErTableColEnum_10", "epm-epbs-common"), DbFieldDateTypeEnum.LONG, 0),

    MODIFYTIME("fmodifytime", new MultiLangEnumBridge("修改时间", "ErTableColEnum_11", "epm-epbs-common"), DbFieldDateTypeEnum.DATETIME, 0),

    SOURCETYPE("fsourcetype", new MultiLangEnumBridge("来源类型", "ErTableColEnum_12", "epm-epbs-common"), DbFieldDateTypeEnum.VARCHAR, 50),

    SOURCESYSTEM("fsourcesystem", new MultiLangEnumBridge("来源系统", "ErTableColEnum_13", "epm-epbs-common"), DbFieldDateTypeEnum.VARCHAR, 100),

    COLLECTTASK("fcollecttask", new MultiLangEnumBridge("采集任务", "ErTableColEnum_14", "epm-epbs-common"), DbFieldDateTypeEnum.VARCHAR, 100),

    BATCHNO("fbatchno", new MultiLangEnumBridge("批次号", "ErTableColEnum_15", "epm-epbs-common"), DbFieldDateTypeEnum.VARCHAR, 100),

    COLLECTTIME("fcollecttime", new MultiLangEnumBridge("采集时间", "ErTableColEnum_16", "epm-epbs-common"), DbFieldDateTypeEnum.DATETIME, 0);

    /**
     * Column kind the data-model service gets for a system column.
     */
    private static final String COL_TYPE = "System";

    /**
     * Labels of the data-model service: a measure column, and a plain attribute column.
     */
    private static final String LABEL_MEASURE = "3";

    private static final String LABEL_ATTRIBUTE = "1";

    private final String code;

    private final MultiLangEnumBridge name;

    private final DbFieldDateTypeEnum dataType;

    private final int size;

    ErTableColEnum(String code, MultiLangEnumBridge name, DbFieldDateTypeEnum dataType, int size) {
        this.code = code;
        this.name = name;
        this.dataType = dataType;
        this.size = size;
    }

    /**
     * The column name.
     */
    public String getCode() {
        return code;
    }

    /**
     * The column as a field of the data-model service: name, title, type (with the length of a
     * text column), label, whether it is required and whether it is the key.
     */
    public Map<String, Object> toMap() {
        Map<String, Object> detail = new HashMap<>(16);
        detail.put("field", code);
        detail.put("content", name.loadKDString());
        detail.put("datatype", dataType.getNumber());
        if (DbFieldDateTypeEnum.VARCHAR == dataType) {
            detail.put("datalen", size);
        }
        detail.put("label", this == FMONEY ? LABEL_MEASURE : LABEL_ATTRIBUTE);
        detail.put("required", this == ID);
        detail.put("isprimary", this == ID ? "Y" : "N");
        detail.put("type", COL_TYPE);
        detail.put("remark", name.loadKDString());
        return detail;
    }

    /**
     * The names of all system columns, which a field or dimension may not take.
     */
    public static Set<String> getAllFields() {
        Set<String> fields = new LinkedHashSet<>(values().length);
        for (ErTableColEnum e : values()) {
            fields.add(e.code);
        }
        return fields;
    }
}
