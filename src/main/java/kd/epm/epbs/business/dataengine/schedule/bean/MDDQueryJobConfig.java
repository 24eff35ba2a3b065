/*
 * Assembles a dataflow job description as a chain of input, transfer and output entities, where
 * each step names the step before it by that step's number. build reads a multidimensional model
 * query. An MDD stream input feeds a flatmap, then an R2C reduce, an optional filter and an
 * optional SUM reduce, and ends in a dataset output. buildUpsert joins caller-supplied rows
 * against rows streamed from a database table on the given keys, sums the result by those keys and
 * writes it to a data model. Every step is appended to the input sources, transfers and outputs
 * held by the inherited base, so one instance accumulates whatever each call adds.
 */
package kd.epm.epbs.business.dataengine.schedule.bean;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.epm.epbs.business.dataengine.enums.computing.JoinFuncTypeEnum;
import kd.epm.epbs.business.dataengine.enums.computing.JoinSelectTypeEnum;
import kd.epm.epbs.business.dataengine.enums.computing.MapFuncTypeEnum;
import kd.epm.epbs.business.dataengine.enums.computing.ReduceFuncTypeEnum;
import kd.epm.epbs.business.dataengine.enums.schedule.InputTypeEnum;
import kd.epm.epbs.business.dataengine.enums.schedule.OutputTypeEnum;
import kd.epm.epbs.business.dataengine.enums.schedule.TransferTypeEnum;
import kd.epm.epbs.business.dataengine.schedule.ScheduleUtils;
import kd.epm.epbs.business.dataengine.schedule.entity.MddStreamInputSourceEntity;
import kd.epm.epbs.business.dataengine.schedule.entity.OutputEntity;
import kd.epm.epbs.business.dataengine.schedule.entity.ParamEntity;
import kd.epm.epbs.business.dataengine.schedule.entity.RowInputSourceEntity;
import kd.epm.epbs.business.dataengine.schedule.entity.RowMetaEntity;
import kd.epm.epbs.business.dataengine.schedule.entity.TransferEntityV2;
import kd.epm.epbs.business.mservice.BizDataModelRequest;
import kd.epm.epbs.business.mservice.bean.MDDQueryParam;
import kd.epm.epbs.common.constant.DimConstant;
import kd.epm.epbs.common.database.EpdmWhere;
import kd.epm.epbs.common.database.QFilterUtil;
import kd.epm.epbs.common.model.bean.BizModelBean;
import kd.epm.epbs.common.model.bean.BizModelFieldBean;
import kd.epm.epbs.common.model.bean.IBizModelDim;
import kd.epm.epbs.common.model.cache.EpbsModelCacheHelper;
import kd.epm.epbs.common.util.CollectionUtils;
import kd.epm.epbs.common.util.StringUtils;
import kd.epm.epbs.common.util.epdm.DataSetRowUtil;

public class MDDQueryJobConfig extends AbsJobConfig {

    /**
     * Empty dims in config are replaced by every enabled non-metric field key and empty measures
     * by every enabled metric key, and both are written back into config so the caller sees the
     * resolved lists. The pipeline's row layouts are built from all enabled fields, not from
     * config's dims or measures.
     */
    public void build(Long modelId, Long bizModelId, MDDQueryParam config) {
        BizModelBean bizModel = EpbsModelCacheHelper.get(modelId).getBizModelById(bizModelId);
        // Passed unchanged to every olapFieldsToRowMeta call below as the metric-type flag.
        boolean isStringMetric = true;

        bizModel.isMultiModel();
        // These params carry modelId and cubeCatalog to the MDD stream input built on the next
        // line.
        Map<String, Object> params = new HashMap<>(8);
        params.put("modelId", modelId);
        params.put("cubeCatalog", bizModel.getCube());
        MddStreamInputSourceEntity inputEntity = buildInputSource(params);
        // The input is registered first, and the flatmap below takes the input's number as its
        // parent.
        this.getInput().getSources().add(inputEntity);
        params.put("cfg", config);
        Set<String> dims = config.getDims();
        List<String> measures = config.getMeasures();
        List<String> allDims = new ArrayList<>(8);
        List<String> allMeasures = new ArrayList<>(8);
        Map<String, IBizModelDim> bizModelDimMap = bizModel.getBizModelDimMap();
        // Splits the biz model's enabled fields by map key into measures (isMetric) and
        // dimensions. Disabled fields land in neither list, so they are absent from every row
        // layout below. Each map value must be a BizModelFieldBean or the cast throws.
        for (Map.Entry<String, IBizModelDim> entry : bizModelDimMap.entrySet()) {
            BizModelFieldBean fieldBean = (BizModelFieldBean) entry.getValue();
            if (!fieldBean.getEnable()) {
                continue;
            }
            if (fieldBean.isMetric()) {
                allMeasures.add(entry.getKey());
            } else {
                allDims.add(entry.getKey());
            }
        }
        // An extended multi-model gets a Metric dimension added once if it is absent, so stream
        // rows carry it. The R2C step later leaves it out of its grouping.
        if (bizModel.isExtMultiModel() && !QFilterUtil.contains(allDims, "Metric")) {
            allDims.add("Metric");
        }
        if (CollectionUtils.isEmpty(dims) || CollectionUtils.isEmpty(measures)) {
            if (CollectionUtils.isEmpty(dims)) {
                dims = new HashSet<>(allDims);
                config.setDims(dims);
            }
            if (CollectionUtils.isEmpty(measures)) {
                measures = new ArrayList<>(allMeasures);
                config.setMeasures(measures);
            }
        }

        // An MDDX model streams one column per enabled measure, otherwise a single column named by
        // MEASURE_KEY holds the value. Example: measures A and B give metrics {A, B} for MDDX,
        // else just the measure key.
        String[] metrics = bizModel.isMddx() ? allMeasures.toArray(new String[0]) : new String[]{DimConstant.MEASURE_KEY};
        // The stream row layout is all dimensions followed by the metric columns chosen above.
        RowMetaEntity[] streamRowMetas = ScheduleUtils.olapFieldsToRowMeta(allDims.toArray(new String[0]),
                metrics, isStringMetric
        );
        TransferEntityV2 mddStreamFlatmap = this
                .buildTransfer(TransferTypeEnum.FLATMAP, MapFuncTypeEnum.MDD_STREAM.name(), null,
                        inputEntity.getNumber(), streamRowMetas
                );
        mddStreamFlatmap.setExpress(new HashMap<>(1));
        this.getTransfers().add(mddStreamFlatmap);

        // The R2C reduce reads the flatmap output, and its row layout has one column per enabled
        // measure instead of the streamed metric columns.
        String[] groupByR2C = allDims.toArray(new String[0]);
        RowMetaEntity[] rowMetas = ScheduleUtils.olapFieldsToRowMeta(groupByR2C, allMeasures.toArray(new String[0]),
                isStringMetric
        );
        TransferEntityV2 mddR2C = this.buildTransfer(TransferTypeEnum.REDUCE, ReduceFuncTypeEnum.R2C.name(), null,
                mddStreamFlatmap.getNumber(), rowMetas
        );
        Map<String, Object> r2cExpress = new HashMap<>(4);
        List<String> groups = new ArrayList<>(groupByR2C.length);
        // Groups by every dimension except Metric. Example: dims [Entity, Period, Metric] give
        // groupby [Entity, Period], so rows that differ only in Metric fall into one group.
        for (String dim : groupByR2C) {
            if ("Metric".equals(dim)) {
                continue;
            }
            groups.add(dim);
        }
        r2cExpress.put("groupby", groups.toArray(new String[0]));
        mddR2C.setExpress(r2cExpress);
        this.getTransfers().add(mddR2C);
        // parent always holds the number of the latest step, so the optional filter, sum and final
        // output chain in that order.
        String parent = mddR2C.getNumber();
        // A filter is added only when the where condition is non-empty. Each where var becomes a
        // ParamEntity typed from its runtime value. When vars is null, no params key is put.
        if (null != config.getWhere() && StringUtils.isNotEmpty(config.getWhere().getCondition())) {
            Map<String, Object> express = new HashMap<>(4);
            express.put("condition", config.getWhere().getCondition());
            if (null != config.getWhere().getVars()) {
                List<ParamEntity> paramEntities = new ArrayList<>(4);
                for (Object whereVar : config.getWhere().getVars()) {
                    ParamEntity entity = new ParamEntity();
                    entity.setValue(whereVar);
                    entity.setByDataType(ScheduleUtils.getObjectDataType(whereVar));
                    paramEntities.add(entity);
                }
                express.put("params", paramEntities);
            }
            // The filter keeps a copy of the R2C row layout, since filtering does not change
            // columns.
            TransferEntityV2 filter = this
                    .buildFilterTransfer("normal", express, parent,
                            ScheduleUtils.copyRowMeta(rowMetas)
                    );
            this.getTransfers().add(filter);
            parent = filter.getNumber();
        }
        // SUM runs only when config has group fields. Duplicates are removed through a HashSet, so
        // the groupby order need not match the caller's order.
        if (CollectionUtils.isNotEmpty(config.getGroup())) {
            TransferEntityV2 sysSum = this
                    .buildTransfer(TransferTypeEnum.REDUCE, ReduceFuncTypeEnum.SUM.name(), null, parent,
                            ScheduleUtils.copyRowMeta(rowMetas)
                    );
            Map<String, Object> sumExpress = new HashMap<>(4);
            Set<String> groupSet = new HashSet<>(config.getGroup());
            String[] groupBy = groupSet.toArray(new String[0]);
            sumExpress.put("groupby", groupBy);
            List<Map<String, String>> sumParam = new ArrayList<>(4);
            // measureSelects stays null when there are no selects, which means every measure is
            // summed. When selects are given, only measures named by a select with a non-empty
            // func are summed, so selects with no func at all sum nothing.
            Map<String, BizDataModelRequest.SelectField> measureSelects = null;
            if (null != config.getSelects()) {
                measureSelects = new HashMap<>(8);
                for (BizDataModelRequest.SelectField f : config.getSelects()) {
                    if (StringUtils.isNotEmpty(f.getFunc())) {
                        measureSelects.put(f.getName(), f);
                    }
                }
            }
            for (String metric : allMeasures) {
                if (null != measureSelects && !measureSelects.containsKey(metric)) {
                    continue;
                }
                // Each sum parameter reads the measure from ROWX as BigDecimalType, using the
                // measure name for both field and value.
                Map<String, String> map = new HashMap<>(4);
                map.put("type", "BigDecimalType");
                map.put("ref", "ROWX");
                map.put("field", metric);
                map.put("value", metric);
                sumParam.add(map);
            }
            sumExpress.put("params", sumParam);
            sysSum.setExpress(sumExpress);
            this.getTransfers().add(sysSum);
            parent = sysSum.getNumber();
        }

        // The output's parent is the last of R2C, filter or SUM that was added, and it reuses the
        // R2C row layout.
        this.getOutputs().add(buildOutput(OutputTypeEnum.DATASET, null, parent, ScheduleUtils.copyRowMeta(rowMetas)));
    }

    /**
     * Rows described by rowMeta enter through a ROW input and table rows through a DB stream input
     * selected by where. They meet in a LEFT join of type UPSERT on keys, then pass through a SUM
     * grouped by keys into a data-model output tagged with taskNumber, dataModelId and sourcetype.
     */
    public void buildUpsert(String taskNumber, Long dataModelId, String sourcetype, String table, EpdmWhere where,
            String route, RowMeta rowMeta, Set<String> keys, String sysPk, List<String> cols) {
        Map<String, Object> params = new HashMap<>(8);
        StringJoiner selects = new StringJoiner(",");
        String id = "fid";
        Field field;
        // Selects every rowMeta field except fid and sysPk, compared case-insensitively. It then
        // appends one id column: fid if cols contains it, else sysPk if cols contains that, else
        // none. Example: fields [fid, org, amount] with fid in cols give "org,amount,fid".
        for (int i = 0; i < rowMeta.getFieldCount(); i++) {
            field = rowMeta.getField(i);
            if (id.equalsIgnoreCase(field.getName()) || field.getName().equalsIgnoreCase(sysPk)) {
                continue;
            }
            selects.add(field.getName());
        }
        if (cols.contains(id)) {
            selects.add(id);
        } else if (cols.contains(sysPk)) {
            selects.add(sysPk);
        }
        params.put("selects", selects.toString());
        params.put("condition", where.getCondition());
        params.put("table", table);
        params.put("route", route);
        params.put("algoKey", table + "@" + route);
        List<Map<String, Object>> sqlParams = new ArrayList<>(where.getVars().length);
        params.put("params", sqlParams);
        // Each where var becomes a typed SQL parameter whose type is the detected DataType name
        // with "Type" appended.
        for (Object whereVar : where.getVars()) {
            Map<String, Object> p = new HashMap<>(4);
            p.put("type", DataSetRowUtil.getObjectDataType(whereVar).getName() + "Type");
            p.put("value", whereVar);
            sqlParams.add(p);
        }
        MddStreamInputSourceEntity inputEntity = this.buildRDSInputSource(params);
        RowInputSourceEntity rowInputEntity = this.buildRowInputSource(rowMeta);
        this.getInput().getSources().add(inputEntity);
        this.getInput().getSources().add(rowInputEntity);
        TransferEntityV2 emptyMap = this
                .buildTransfer(TransferTypeEnum.MAP, MapFuncTypeEnum.EMPTY.name(), null, rowInputEntity.getNumber(),
                        ScheduleUtils.copyRowMeta(rowInputEntity.getRowMeta())
                );
        emptyMap.setExpress(new HashMap<>(1));


        // The DB stream layout is the row input layout plus the id column chosen for the selects:
        // fid as Long, or sysPk as String.
        RowMetaEntity[] rowMetaStreamFlatmap = ScheduleUtils.copyRowMeta(rowInputEntity.getRowMeta());
        if (cols.contains(id)) {
            rowMetaStreamFlatmap = ScheduleUtils
                    .addRowMeta(rowMetaStreamFlatmap, new RowMetaEntity(id, DataType.LongType));
        } else if (cols.contains(sysPk)) {
            rowMetaStreamFlatmap = ScheduleUtils
                    .addRowMeta(rowMetaStreamFlatmap, new RowMetaEntity(sysPk, DataType.StringType));
        }
        TransferEntityV2 dbStreamFlatmap = this
                .buildTransfer(TransferTypeEnum.FLATMAP, MapFuncTypeEnum.DB_STREAM.name(), null,
                        inputEntity.getNumber(), ScheduleUtils.copyRowMeta(rowMetaStreamFlatmap)
                );
        dbStreamFlatmap.setExpress(new HashMap<>(1));
        this.getTransfers().add(dbStreamFlatmap);
        // Both sides must be built before the join, because the join refers to them only by their
        // numbers.
        this.getTransfers().add(emptyMap);
        String parent = dbStreamFlatmap.getNumber();
        int len = rowMetaStreamFlatmap.length;
        // The join layout is the stream layout plus two string columns, F_SYS_PKV and
        // F_KEYS_FIELD. Example: 4 stream columns give 6.
        RowMetaEntity[] upsertJoinRowMeta = new RowMetaEntity[len + 2];
        System.arraycopy(ScheduleUtils.copyRowMeta(rowMetaStreamFlatmap), 0, upsertJoinRowMeta, 0, len);
        upsertJoinRowMeta[len] = new RowMetaEntity("F_SYS_PKV", DataType.StringType);
        upsertJoinRowMeta[len + 1] = new RowMetaEntity("F_KEYS_FIELD", DataType.StringType);
        // Built with a null parent, so it has no parent entry and no longnumber. Its left and
        // right inputs are named only through the numbers map in express.
        TransferEntityV2 upsertJoin = buildTransfer(TransferTypeEnum.JOIN, JoinFuncTypeEnum.LEFT.name(),
                null, null, upsertJoinRowMeta
        );
        upsertJoin.setExpress(new HashMap<>(4));
        Map<String, String> numbers = new HashMap<>(2);
        numbers.put("left", emptyMap.getNumber());
        numbers.put("right", parent);
        upsertJoin.getExpress().put("numbers", numbers);
        List<Map<String, String>> joinOn = new ArrayList<>(4);
        // One on-pair per key, using the same column name on both sides. An empty keys set gives
        // an empty on list.
        for (String key : keys) {
            Map<String, String> on = new HashMap<>(2);
            on.put("left", key);
            on.put("right", key);
            joinOn.add(on);
        }
        upsertJoin.getExpress().put("on", joinOn);
        upsertJoin.getExpress().put("selectType", JoinSelectTypeEnum.UPSERT.name());
        upsertJoin.getExpress().put("pk", sysPk);
        this.getTransfers().add(upsertJoin);
        // A SUM reduce grouped by keys, with the keys Set itself placed into express as groupby.
        TransferEntityV2 distinct = buildTransfer(TransferTypeEnum.REDUCE, ReduceFuncTypeEnum.SUM.name(),
                null, upsertJoin.getNumber(), ScheduleUtils.copyRowMeta(upsertJoinRowMeta)
        );
        distinct.setExpress(new HashMap<>(4));
        distinct.getExpress().put("groupby", keys);
        this.getTransfers().add(distinct);

        Map<String, Object> outParams = new HashMap<>(4);
        outParams.put("task", taskNumber);
        outParams.put("model", dataModelId);
        outParams.put("sourcetype", sourcetype);
        this.getOutputs().add(this.buildOutput(OutputTypeEnum.DATA_MODEL,
                outParams, distinct.getNumber(), ScheduleUtils.copyRowMeta(upsertJoinRowMeta)
        ));

    }


    /**
     * Same as buildInputSource but typed DB_STREAM. Both methods set algoKey to "INPUT_" plus the
     * new number directly in the caller's map.
     */
    public MddStreamInputSourceEntity buildRDSInputSource(Map<String, Object> params) {
        String number = randomNumber();
        MddStreamInputSourceEntity MDDStreamInput = new MddStreamInputSourceEntity();
        MDDStreamInput.setNumber(number);
        MDDStreamInput.setType(InputTypeEnum.DB_STREAM);
        params.put("algoKey", "INPUT_" + number);
        MDDStreamInput.setParams(params);
        return MDDStreamInput;
    }

    @Override
    public MddStreamInputSourceEntity buildInputSource(Map<String, Object> params) {
        String number = randomNumber();
        MddStreamInputSourceEntity MDDStreamInput = new MddStreamInputSourceEntity();
        MDDStreamInput.setNumber(number);
        MDDStreamInput.setType(InputTypeEnum.MDD_STREAM);
        params.put("algoKey", "INPUT_" + number);
        MDDStreamInput.setParams(params);
        return MDDStreamInput;
    }

    @Override
    public TransferEntityV2 buildTransfer(TransferTypeEnum type, String funcType, Map<String, Object> params,
            String parent, RowMetaEntity[] rowMetas) {
        TransferEntityV2 entity = new TransferEntityV2();
        entity.setNumber(randomNumber());
        entity.setParent(new HashSet<>(4));
        if (null != parent) {
            entity.getParent().add(parent);
            entity.setLongnumber(parent + "," + entity.getNumber());
        }
        entity.setType(type);
        entity.setFunc(funcType);
        entity.setRowMeta(rowMetas);
        return entity;
    }

    /**
     * Unlike buildTransfer, the parent is always added and longnumber always set, so callers pass
     * a non-null parent. The express map is stored as given.
     */
    public TransferEntityV2 buildFilterTransfer(String funcType, Map<String, Object> express, String parent,
            RowMetaEntity[] rowMetas) {
        TransferEntityV2 entity = new TransferEntityV2();
        entity.setNumber(randomNumber());
        entity.setParent(new HashSet<>(4));
        entity.getParent().add(parent);
        entity.setType(TransferTypeEnum.FILTER);
        entity.setFunc(funcType);
        entity.setLongnumber(parent + "," + entity.getNumber());
        entity.setRowMeta(rowMetas);
        entity.setExpress(express);
        return entity;
    }

    @Override
    public OutputEntity buildOutput(
            OutputTypeEnum type,
            Map<String, Object> params,
            String parent,
            RowMetaEntity[] rowMetas) {
        OutputEntity entity = new OutputEntity();
        entity.setNumber(randomNumber());
        entity.setType(type);
        entity.setParent(parent);
        entity.setRowMeta(rowMetas);
        entity.setParams(params);
        return entity;
    }


    /**
     * Converts each rowMeta field into a RowMetaEntity keeping its name, alias and data type, in
     * field order. The input gets its own params map holding only algoKey.
     */
    public RowInputSourceEntity buildRowInputSource(RowMeta rowMeta) {
        String number = randomNumber();
        RowInputSourceEntity rowInput = new RowInputSourceEntity();
        rowInput.setNumber(number);
        Map<String, Object> params = new HashMap<>(2);
        params.put("algoKey", "INPUT_" + number);
        rowInput.setParams(params);
        rowInput.setType(InputTypeEnum.ROW);
        RowMetaEntity[] rowMetas = new RowMetaEntity[rowMeta.getFieldCount()];
        Field field;
        for (int i = 0; i < rowMeta.getFieldCount(); i++) {
            field = rowMeta.getField(i);
            rowMetas[i] = new RowMetaEntity(field.getName(), field.getAlias(),
                    field.getDataType()
            );
        }
        rowInput.setRowMeta(rowMetas);
        return rowInput;
    }
}
