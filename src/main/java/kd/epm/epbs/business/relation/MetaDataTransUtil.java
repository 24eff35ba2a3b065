/*
 * Converts business model metadata and filter values into the shapes OLAP access uses.
 * sortRdColumn reads the cached business model for the given model and groups its enabled
 * dimension numbers by dimension type, which MDDSaveService uses to classify columns.
 * transFilterValue2StringArr flattens a single value, array or collection into member strings,
 * formatting dates and decimals and mapping empty values to the literal NULL.
 */
package kd.epm.epbs.business.relation;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import kd.bos.util.StringUtils;
import kd.epm.epbs.business.relation.model.RdComInfo;
import kd.epm.epbs.common.enums.BizModelErDataTypeEnum;
import kd.epm.epbs.common.enums.model.MDDimTypeEnum;
import kd.epm.epbs.common.model.bean.BizModelBean;
import kd.epm.epbs.common.model.bean.IBizModelDim;
import kd.epm.epbs.common.model.cache.EpbsModelCache;
import kd.epm.epbs.common.model.cache.EpbsModelCacheHelper;
import kd.epm.epbs.common.util.OlapDateUtils;
import kd.epm.epbs.common.util.Tuple;

/**
 * 元数据转换的工具类
 */

public final class MetaDataTransUtil {

    //按启用的业务模型维度类型分组,返回普通维、扩展维、度量的编码列表
    public static Tuple<List<String>,List<String>,List<String>> sortRdColumn(RdComInfo comInfo){
        EpbsModelCache modelCache = EpbsModelCacheHelper.get(comInfo.getModelId());
        BizModelBean bizModel = modelCache.getBizModelById(comInfo.getBizModelId());
        List<String> normalList =new ArrayList<>(10);
        List<String> exdendList =new ArrayList<>(10);
        List<String> measureList =new ArrayList<>(10);

        Collection<IBizModelDim> bizModelDims = bizModel.getBizModelDimCollection();
        for(IBizModelDim bizModelDim:bizModelDims){
            // Disabled dimensions are skipped, and dimensions of any other type land in none of
            // the lists.
            if(!bizModelDim.getEnable()){
                continue;
            }
            MDDimTypeEnum mdDimType = bizModelDim.getMdDimType();
             if(mdDimType== MDDimTypeEnum.NORMAL){
                 normalList.add(bizModelDim.getNumber());
             }else if(mdDimType== MDDimTypeEnum.EXDEND){
                 exdendList.add(bizModelDim.getNumber());
             }else if(mdDimType== MDDimTypeEnum.MEASURE){
                 measureList.add(bizModelDim.getNumber());
             }
        }
        // Each list keeps the iteration order of the business model's dimension collection.
        return new Tuple<>(normalList, exdendList,measureList);
    }

    public static String[] transFilterValue2StringArr(Object value, BizModelErDataTypeEnum dataTypeEnum) {
        // The date check comes first, so for a date type a string is formatted as an OLAP date
        // even when empty instead of becoming NULL.
        if (dataTypeEnum.isDate() && value instanceof String) {
            return new String[] {OlapDateUtils.getOlapDateString(value.toString())};
        } else if (value instanceof String) {
            return new String[] {handleNullString(value.toString())};
        } else if (value instanceof String[]) {
            String[] copy = new String[((String[]) value).length];
            int i = 0;
            for (String v : (String[]) value) {
                // In arrays, a null entry of a date type becomes NULL, while a non-null one is
                // formatted as an OLAP date.
                copy[i++] = dataTypeEnum.isDate() && v != null ?
                    OlapDateUtils.getOlapDateString(v)
                    : handleNullString(v);
            }
            return copy;
        } else if (value instanceof Collection) {
            Object[] arr = ((Collection) value).toArray();
            String[] values = new String[arr.length];
            for (int i = 0; i < arr.length; i++) {
                if (arr[i] instanceof Date) {
                    values[i] = OlapDateUtils.parseOlapDate((Date) arr[i]);
                } else if (dataTypeEnum.isDate() && arr[i] instanceof String
                    && !"NULL".equals(arr[i])) {
                    values[i] = OlapDateUtils.getOlapDateString(arr[i].toString());
                } else if (arr[i] instanceof BigDecimal) {
                    values[i] = ((BigDecimal) arr[i]).stripTrailingZeros().toPlainString();
                } else {
                    values[i] = handleNullString(arr[i] == null ? null : arr[i].toString());
                }
            }
            return values;
        } else if (value instanceof BigDecimal) {
            // A single BigDecimal keeps its scale, so 1.50 gives "1.50", whereas inside a
            // collection it would give "1.5".
            return new String[] {((BigDecimal) value).toPlainString()};
        } else if (value instanceof Date) {
            return new String[] {OlapDateUtils.parseOlapDate((Date) value)};
        } else {
            // A null value yields a one-element array holding NULL.
            return new String[] {value == null ? "NULL" : value.toString()};
        }
    }

    private static String handleNullString(String givenStr) {
        // Maps any string that StringUtils.isEmpty reports as empty to the literal NULL member.
        return StringUtils.isEmpty(givenStr) ? "NULL" : givenStr;
    }
}
