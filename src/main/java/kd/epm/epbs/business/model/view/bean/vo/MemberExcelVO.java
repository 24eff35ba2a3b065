/*
 * Holds one imported spreadsheet row for a member, with its row index and error text, and turns
 * raw cell text into member codes. The trans methods look for markers such as "(1)" or keywords
 * inside the cell. transDataType should run before transAggoprt and transStorageType, because both
 * read the data type it sets. checkAddNewOrUpdate marks the row as new when no existing member was
 * found, and isAddNew and isUpdate read that mark.
 */
package kd.epm.epbs.business.model.view.bean.vo;

import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.util.StringUtils;
import kd.epm.epbs.business.model.view.bean.utils.MemberVoUtils;
import kd.epm.epbs.business.model.view.context.MemberContext;
import kd.epm.epbs.common.enums.MemberDataTypeEnum;
import kd.epm.epbs.common.enums.model.AggoprtEnum;
import kd.epm.epbs.common.enums.model.MemberStorageTypeEnum;
import kd.epm.epbs.common.model.bean.MemberBean;

public class MemberExcelVO extends MemberVO {
    /**
     * Defaults to 0 rather than null.
     */
    private Long enumId = 0L;


    /**
     * 获得 枚举ID
     * @return enumId
     */
    public Long getEnumId() {
        return enumId;
    }

    /**
     * 设置 枚举ID
     * @param enumId
     */
    public void setEnumId(Long enumId) {
        this.enumId = enumId;
    }

    private int rowIndex;

    public void setRowIndex(int i) {
        this.rowIndex = i;
    }

    public int getRowIndex() {
        return this.rowIndex;
    }
    /**
     * Stays null until a row error is recorded through setErrMsg.
     */
    private String errMsg = null;

    public void setErrMsg(String errMsg) {
        this.errMsg = errMsg;
    }

    public String getErrMsg() {
        return errMsg;
    }

    private boolean addNew = false;
    public boolean isAddNew() {return addNew;}

    /**
     * A row is an update only when it is not new and its parent is absent or not shared. A row
     * that is not new but sits under a shared parent is therefore neither new nor an update.
     */
    public boolean isUpdate() {return !addNew && (getParent() == null || !getParent().isShare());}

    /**
     * Only a null memberBean changes state. Once addNew is true, nothing here sets it back to
     * false.
     */
    public void checkAddNewOrUpdate(MemberVoUtils memberVoUtils, MemberBean memberBean) {
        // 当前成员不存在时视为新增
        if (memberBean == null) {
            this.addNew = true;
        }
    }

    /**
     * 聚合运算
     */
    public void transAggoprt(String aggoprtStr){

        // Only data types accepted by isDyCalc look at the cell; all other types always skip.
        // Checks run in order add, subtract, ignore, so a cell holding both "+" and "-" becomes
        // add. Empty or unrecognised text also becomes add.
        if (MemberDataTypeEnum.isDyCalc(getDataType())) {
            if (StringUtils.isEmpty(aggoprtStr) ||  aggoprtStr.contains(ResManager.loadKDString("加","MemberExcelVO_1","epm-epbs-business", new Object[0])) || aggoprtStr.contains("+")) {

                setAggoprt(AggoprtEnum.ADD.getValue());
            } else if(aggoprtStr.contains(ResManager.loadKDString("减","MemberExcelVO_2","epm-epbs-business", new Object[0])) || aggoprtStr.contains("-")) {
                setAggoprt(AggoprtEnum.SUB.getValue());
            } else if(aggoprtStr.contains(ResManager.loadKDString("忽略","MemberExcelVO_3","epm-epbs-business", new Object[0])) || aggoprtStr.contains("~")) {
                setAggoprt(AggoprtEnum.SKIP.getValue());
            } else {
                setAggoprt(AggoprtEnum.ADD.getValue());
            }
        }else{
            setAggoprt(AggoprtEnum.SKIP.getValue());
        }

    }

    /**
     * 引用类型
     */
    public void transRefType(String refTypeStr){
        // The member is shared only when the text contains "(1)". An empty cell or any other text
        // gives not shared.
        if (StringUtils.isEmpty(refTypeStr)) {
            setShare(false);
        }else{
            if (refTypeStr.contains("(1)")) {
                setShare(true);
            }else{
                setShare(false);
            }
        }
    }

    /**
     * 存储类型
     */
    public void transStorageType(String storageTypeStr){
        // For isDyCalc types, "(1)" gives label and "(5)" gives dynamic calc; anything else,
        // including empty, gives stored. "(1)" is tested first, so a cell with both markers
        // becomes label. All other data types are always stored.
        if (MemberDataTypeEnum.isDyCalc(getDataType())) {
            if (StringUtils.isEmpty(storageTypeStr)) {
                setStorageType(MemberStorageTypeEnum.STORED.getValue());
            }else{
                if (storageTypeStr.contains("(1)")) {
                    setStorageType(MemberStorageTypeEnum.LABEL.getValue());
                }else if(storageTypeStr.contains("(5)")){
                    setStorageType(MemberStorageTypeEnum.DYNAMIC_CALC.getValue());
                } else{
                    setStorageType(MemberStorageTypeEnum.STORED.getValue());
                }
            }
        }else{
            setStorageType(MemberStorageTypeEnum.STORED.getValue());
        }
    }

    /**
     * Starts from DEFAULT and scans the context's type-to-code map for a "(code)" marker. If
     * several entries match, the last one the map yields wins, so the outcome then depends on the
     * map's iteration order. A null cell keeps DEFAULT.
     */
    public void transDataType(MemberContext memberContext, String dataTypeStr) {

        String dataType = MemberDataTypeEnum.DEFAULT.getCode();

        if (dataTypeStr != null) {

            Map<MemberDataTypeEnum, String> memberDataTypeEnumMap = memberContext.getMemberDataTypeEnumMap();
            for (Map.Entry<MemberDataTypeEnum, String> entry: memberDataTypeEnumMap.entrySet()) {
                if (dataTypeStr.contains("(" + entry.getValue() + ")")) {
                    dataType = entry.getKey().getCode();
                }

            }
        }

        this.setDataType(dataType);
    }
}
