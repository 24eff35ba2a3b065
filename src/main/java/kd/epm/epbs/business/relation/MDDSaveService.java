/*
 * Writes relational rows into an OLAP cube: saveDataMult wraps saveCore, which groups the first
 * row's columns into normal dimensions, extended dimensions and measures using
 * MetaDataTransUtil.sortRdColumn, turns each row into one cell per measure keyed by its members
 * plus a Metric member, and submits everything in one olapSave call. Any throwable is logged and
 * rethrown as a KDBizException.
 */
package kd.epm.epbs.business.relation;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.olap.common.CellSet;
import kd.bos.olap.dataSources.SaveCommandInfo;
import kd.bos.util.StringUtils;
import kd.epm.epbs.business.aspectservice.model.OlapSaveParameter;
import kd.epm.epbs.business.datatrace.DataTraceUtils;
import kd.epm.epbs.business.olap.VerifyResult;
import kd.epm.epbs.business.relation.model.RdColumn;
import kd.epm.epbs.business.relation.model.RdResultSave;
import kd.epm.epbs.business.relation.model.RdResultSetMetaData;
import kd.epm.epbs.business.relation.model.RdRow;
import kd.epm.epbs.business.relation.model.RdSaveComInfo;
import kd.epm.epbs.common.constant.DimConstant;
import kd.epm.epbs.common.log.EpbsLogFactory;
import kd.epm.epbs.common.log.WatchLogger;
import kd.epm.epbs.common.util.OlapDateUtils;
import kd.epm.epbs.common.util.Tuple;

public class MDDSaveService implements IRdSaveService {

    protected static final WatchLogger LOG = EpbsLogFactory.getWatchLogInstance(MDDSaveService.class);


    @Override
    public RdResultSave saveDataMult(RdSaveComInfo saveComInfo) {
        try {
            RdResultSave rs = saveCore(saveComInfo);
            return rs;
        } catch (Throwable e) {
            LOG.error(e);
            String errorMsg =
                ResManager.loadKDString("数据保存失败：%s", "MDDSaveService_1", "epm-epbs-business");
            throw new KDBizException(String.format(errorMsg, e.getMessage()));
        }
    }

    private RdResultSave saveCore(RdSaveComInfo saveComInfo) {
        RdResultSave result = new RdResultSave();
        // With no rows nothing is sent to OLAP, and the result keeps its default code and message.
        if (saveComInfo.getRdRows().isEmpty()) {
            return result;
        }
        // 整理修改的数据
        Tuple<List<String>, List<String>, List<String>> metaSortTuple = MetaDataTransUtil.sortRdColumn(saveComInfo);
        ColumnAdapter cad = new ColumnAdapter(false,metaSortTuple);
        // Column metadata comes from the first row only, so all rows must share its layout; a
        // column in none of the three groups is not saved.
        RdResultSetMetaData metaData = saveComInfo.getRdRows().get(0).getMetaData();
        // 提取出普通维、扩展维和度量
        List<String> normalDims = new ArrayList<>(16);
        List<String> exdDims = new ArrayList<>(16);
        List<String> measureDims = new ArrayList<>(16);
        for(RdColumn colMetaData : metaData.getColMetaDatas()){

            if (cad.isNormalDim(colMetaData.getMdName())) {
                normalDims.add(colMetaData.getMdName());
            } else if (cad.isExdDim(colMetaData.getMdName())) {
                exdDims.add(colMetaData.getMdName());
            } else if (cad.isMeasureDim(colMetaData.getMdName())) {
                measureDims.add(colMetaData.getMdName());
            }
        }

        SaveCommandInfo info = new SaveCommandInfo();
        // Key order is normal dimensions, then extended dimensions, then Metric, matching how each
        // row fills crossDims; e.g. normal [Entity], extended [Ext1] and measures [Amt, Qty] give
        // keys [Entity, Ext1, Metric] and two cells per row.
        List<String> crossDimensions = new ArrayList<>(normalDims);
        crossDimensions.addAll(exdDims);
        crossDimensions.add("Metric");

        info.addDimensions(crossDimensions.toArray(new String[0]));
        info.setMeasures(new String[] {DimConstant.MEASURE_KEY});
        CellSet cellSets = new CellSet(crossDimensions.toArray(new String[0]),
            new String[] {DimConstant.MEASURE_KEY});
        for (RdRow row : saveComInfo.getRdRows()) {
            String[] crossDims = new String[crossDimensions.size()];
            int idx = 0;
            for (String normalDim : normalDims) {
                crossDims[idx++] = row.getString(normalDim);
            }
            for (String exdDim : exdDims) {
                crossDims[idx++] = handleExtDimMember(row, exdDim);
            }
            boolean isFirstMeasure = true;
            for (String measure : measureDims) {
                // From the second measure on, the key array is copied before the Metric slot at
                // idx is overwritten, so the array already passed to cellSets.set for the previous
                // measure stays unchanged.
                if (!isFirstMeasure) {
                    String[] copyCrossDims = new String[crossDims.length];
                    System.arraycopy(crossDims, 0, copyCrossDims, 0, copyCrossDims.length);
                    crossDims = copyCrossDims;
                }
                isFirstMeasure = false;
                crossDims[idx] = measure;
                // Date values go through OlapDateUtils.parseOlapDate; any other value, null
                // included, is passed on as is.
                cellSets.set(crossDims,
                    row.getOriginalValue(measure) instanceof Date ?
                        OlapDateUtils.parseOlapDate((Date) row.getOriginalValue(measure))
                        : row.getOriginalValue(measure));
            }
        }
        VerifyResult vr = RdServiceFactory.olapSave(OlapSaveParameter.of(saveComInfo.getModelCube(),
            saveComInfo.getModelId(), info, cellSets, true, true, DataTraceUtils.getTraceInfoParam(saveComInfo)));

        // Code 200 is set once olapSave returns without throwing; the verify result is carried
        // only as text.
        result.setCode(200);
        result.setMessage(vr.toString());

        return result;
    }

    private String handleExtDimMember(RdRow row, String exdDim) {
        Object original = row.getOriginalValue(exdDim);
        // Null or empty members become the literal NULL; BigDecimal members drop trailing zeros,
        // so 1.500 becomes 1.5 while 100 stays 100 through toPlainString.
        if (original == null) {
            return "NULL";
        }
        if (original instanceof Date) {
            return OlapDateUtils.parseOlapDate((Date) original);
        }
        if (original instanceof BigDecimal) {
            return ((BigDecimal) original).stripTrailingZeros().toPlainString();
        }
        return StringUtils.isEmpty(original.toString()) ? "NULL" :
            row.getString(exdDim);
    }



    @Override
    public RdResultSave saveDataMultExt(RdSaveComInfo saveComInfo) {
        // Delegates unchanged, so both entry points share one save path and its error handling.
        return saveDataMult(saveComInfo);
    }
}
