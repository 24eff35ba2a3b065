/*
 * Holds the inputs for one OLAP save: the cube identifier, the model id, the save command info and
 * the cell set being written, plus two opt-in flags and a trace parameter. Both constructors are
 * private, so instances come only from the two static of factories. There are no setters, so the
 * values are fixed once the object is built. The four-argument form leaves both flags false and
 * the trace parameter null, so callers of getTraceInfoParam must allow for null.
 */
package kd.epm.epbs.business.aspectservice.model;

import kd.bos.olap.common.CellSet;
import kd.bos.olap.dataSources.SaveCommandInfo;
import kd.epm.epbs.business.datatrace.model.TraceInfoParam;

public class OlapSaveParameter {

    /**
     * olap cube 的标识
     */
    private String cubeNumber;

    /**
     * 模型id
     */
    private long modelId;

    /**
     * olap保存命令信息
     */
    private SaveCommandInfo info;

    /**
     * 单元格集合, 当外界调用olap的save服务的时候传入的数据集
     */
    private CellSet cellSets;

    /**
     * 是否需要监听数据状态, 用于更新数据状态
     * 默认不监听
     */
    private boolean isNeedMonitorDataStatus = false;

    // 是否需要处理币种转换
    private boolean isNeedHandleCurrency = false;


    /**
     * Stays null when the four-argument factory is used.
     */
    private TraceInfoParam traceInfoParam;

    private OlapSaveParameter(String cubeNumber, long modelId, SaveCommandInfo info, CellSet cellSets) {
        this.cubeNumber = cubeNumber;
        this.modelId = modelId;
        this.info = info;
        this.cellSets = cellSets;
    }

    private OlapSaveParameter(String cubeNumber, long modelId, SaveCommandInfo info, CellSet cellSets,
                              boolean isNeedMonitorDataStatus, boolean isNeedHandleCurrency, TraceInfoParam traceInfoParam) {
        // Delegates the four core fields to the shorter constructor, then replaces the default
        // flag values and the null trace parameter.
        this(cubeNumber, modelId, info, cellSets);
        this.isNeedMonitorDataStatus = isNeedMonitorDataStatus;
        this.isNeedHandleCurrency = isNeedHandleCurrency;
        this.traceInfoParam = traceInfoParam;
    }

    /**
     * Leaves data-status monitoring and currency handling at false and the trace parameter null.
     */
    public static OlapSaveParameter of(String cubeNumber, long modelId, SaveCommandInfo info, CellSet cellSets) {
        return new OlapSaveParameter(cubeNumber, modelId, info, cellSets);
    }

    public static OlapSaveParameter of(String cubeNumber, long modelId, SaveCommandInfo info, CellSet cellSets
            , boolean isNeedMonitorDataStatus, boolean isNeedHandleCurrency, TraceInfoParam traceInfoParam) {
        return new OlapSaveParameter(cubeNumber, modelId, info, cellSets, isNeedMonitorDataStatus, isNeedHandleCurrency, traceInfoParam);
    }

    public boolean isNeedMonitorDataStatus() {
        return isNeedMonitorDataStatus;
    }

    public TraceInfoParam getTraceInfoParam() {
        return traceInfoParam;
    }

    public String getCubeNumber() {
        return cubeNumber;
    }

    public boolean isNeedHandleCurrency() {
        return isNeedHandleCurrency;
    }

    public long getModelId() {
        return modelId;
    }

    public SaveCommandInfo getInfo() {
        return info;
    }

    public CellSet getCellSets() {
        return cellSets;
    }
}
