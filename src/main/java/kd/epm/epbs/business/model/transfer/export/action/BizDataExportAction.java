/*
 * Exports the business data of each enabled business model in the export context to a UTF-8 text
 * file named data@<number>.txt in the context's generated-data directory. Each line is a JSON
 * array: first a header of column names, then one line of values per record. Relation models are
 * read as a stream from the business-model query service, and multi-dimensional models are read
 * with an OLAP select command. The file is created before the model type is checked, so a model of
 * neither kind still leaves an empty file. A read or write failure is rethrown as a
 * RuntimeException, which stops the remaining models.
 */
package kd.epm.epbs.business.model.transfer.export.action;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.dataset.AbstractRow;
import kd.bos.olap.dataSources.OlapCommand;
import kd.bos.olap.dataSources.OlapDataReader;
import kd.bos.olap.dataSources.SelectCommandInfo;
import kd.bos.olap.metadata.StringMetadataBuilder;
import kd.epm.epbs.business.model.member.BaseDataMemberService;
import kd.epm.epbs.business.model.transfer.context.ModelExportContext;
import kd.epm.epbs.business.mservice.BizDataModelRequest;
import kd.epm.epbs.business.mservice.BizDataModelResponse;
import kd.epm.epbs.business.mservice.BizResultDataSet;
import kd.epm.epbs.business.mservice.helper.BizModelQueryServiceHelper;
import kd.epm.epbs.business.olap.FacTabFieldDefEnum;
import kd.epm.epbs.common.enums.DataSourceTypeEnum;
import kd.epm.epbs.common.log.EpbsLogFactory;
import kd.epm.epbs.common.log.WatchLogger;
import kd.epm.epbs.common.model.bean.BizModelBean;
import kd.epm.epbs.common.model.bean.IBizModelDim;
import kd.epm.epbs.common.model.cache.EpbsModelCache;
import kd.epm.epbs.common.model.cache.EpbsModelCacheHelper;
import kd.epm.epbs.common.util.JSONUtils;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;

public class BizDataExportAction {

    private static final WatchLogger log = EpbsLogFactory.getWatchLogInstance(BaseDataMemberService.class);
    /**
     * Supplies the model id, the business model ids to export and the output directory.
     */
    private final ModelExportContext exportContext;

    public BizDataExportAction(ModelExportContext modelContext) {
        this.exportContext = modelContext;
    }

    public void doAction() {
        Set<Long> bizModelIds = exportContext.getBizModelIds();
        long modelId = exportContext.getModelId();
        EpbsModelCache modelCache = EpbsModelCacheHelper.get(modelId);
        for (Long bizModelId : bizModelIds) {
            BizModelBean bizModel = modelCache.getBizModelById(bizModelId);

            // Disabled models are skipped before any file is created for them.
            if (!bizModel.isEnable()) {
                continue;
            }
            // Row cap for the query, reset on each pass of the loop so that the multi-model
            // scaling below never compounds across models.
            int top = 10000000;
            File file = new File(exportContext.getGenDataDir(), FilenameUtils.getName(String.format("data@%1$s.txt", bizModel.getNumber())));

            // Resources close in reverse order, so the BufferedWriter is flushed before the stream
            // closes, including when a continue below leaves the block.
            try (FileOutputStream out = FileUtils.openOutputStream(file);
                OutputStreamWriter outputStreamWriter = new OutputStreamWriter(out, StandardCharsets.UTF_8);
                 BufferedWriter bufferedWriter = new BufferedWriter(outputStreamWriter)) {

                ObjectMapper mapper = JSONUtils.getMapper();

                if (bizModel.isRelationModel()) {
                    BizDataModelRequest request = new BizDataModelRequest(modelId, bizModelId);
                    // One select field per enabled dimension, built from that dimension's number.
                    List<BizDataModelRequest.SelectField> fields = bizModel.getBizModelDimCollection().stream().filter(IBizModelDim::getEnable)
                            .map(o -> new BizDataModelRequest.SelectField(o.getNumber(), o.getNumber()))
                            .collect(Collectors.toList());
                    request.setSelects(fields);
                    request.setTop(top);
                    request.setIgnoreId(true);
                    BizDataModelResponse response = BizModelQueryServiceHelper.queryStream(request);
                    // An unsuccessful response writes nothing and raises no error, leaving the
                    // model's file empty.
                    if (response.isSuccess()) {
                        try (BizResultDataSet dataSet = response.getData()) {
                            // A null data set moves on to the next model; try-with-resources skips
                            // closing a null resource.
                            if (dataSet == null) {
                                continue;
                            }
                            // The header row lists the data set's field names in row-meta order,
                            // matching the order of the values written below.
                            this.writeData(bufferedWriter, mapper.writeValueAsString(Arrays.stream(dataSet.getRowMeta().getFields()).map(Field::getName).collect(Collectors.toList())));

                            while (dataSet.hasNext()) {
                                Row row = dataSet.next();
                                // Rows that are not AbstractRow have no values() accessor here and
                                // are silently dropped.
                                if (row instanceof AbstractRow) {
                                    Object[] values = ((AbstractRow) row).values();
                                    this.writeData(bufferedWriter, mapper.writeValueAsString(values));
                                }
                            }
                        } catch (Exception ex) {
                            // Wrapping in RuntimeException lets the error pass the outer
                            // IOException catch and abort the whole export.
                            log.error("export data:" + ex);
                            throw new RuntimeException(ex);
                        }
                    }
                } else if (bizModel.isMultiModel()) {
                    SelectCommandInfo selectInfo = new SelectCommandInfo();
                    // Only enabled non-metric dimensions become OLAP dimensions; metrics are
                    // handled as measures below.
                    selectInfo.setDimensions(bizModel.getBizModelDimCollection().stream()
                            .filter(o -> !o.isMetric() && o.getEnable())
                            .map(IBizModelDim::getNumber)
                            .collect(Collectors.toList()));
                    // An MDD source stores every metric in the single money measure. For an
                    // extended multi model, the metric is added as an extra Metric dimension,
                    // which produces one row per metric. The cap is therefore multiplied: with 3
                    // metric fields, 10,000,000 becomes 30,000,000.
                    if (bizModel.getDataSourceTypeEnum() == DataSourceTypeEnum.MDD) {
                        selectInfo.addMeasures(new String[]{FacTabFieldDefEnum.FIELD_MONEY.getField()});
                        if (bizModel.isExtMultiModel()) {
                            top = top * bizModel.getMetricFields().size();
                            selectInfo.addDims(new String[]{"Metric"});
                        }
                    } else {
                        // Other sources read each enabled metric field as its own measure.
                        List<String> measures = bizModel.getMetricFields().stream().filter(IBizModelDim::getEnable)
                                .map(IBizModelDim::getNumber).collect(Collectors.toList());
                        selectInfo.setMeasures(measures);
                    }
                    selectInfo.setExcludeNull(true);
                    selectInfo.setExcludeDynamicCalcResult(true);
                    selectInfo.setTop(top);

                    OlapCommand queryCmd = new OlapCommand(bizModel.getOlapConnection(), selectInfo);
                    try (OlapDataReader olapDataReader = queryCmd.executeReader(StringMetadataBuilder.INSTANCE)) {
                        // The header lists measures before dimensions, so the reader must return
                        // the values of each row in that same order.
                        List<String>  headers = new ArrayList<>(selectInfo.getMeasures());
                        headers.addAll(selectInfo.getDimensions());
                        this.writeData(bufferedWriter, mapper.writeValueAsString(headers)); // 写入表头
                        while (olapDataReader.next()) {
                            // A fresh array sized to the reader's field count is filled for each
                            // row.
                            Object[] values = new Object[olapDataReader.getFieldCount()];
                            olapDataReader.getValues(values);
                            this.writeData(bufferedWriter, mapper.writeValueAsString(values));
                        }
                    } catch (Exception ex) {
                        log.error("export data:" + ex);
                        throw new RuntimeException(ex);
                    }
                }

            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * Writes one already-serialized line and then the platform line separator; subclasses can
     * override this to change the output format.
     */
    protected void writeData(BufferedWriter bufferedWriter, String values) throws IOException {
        bufferedWriter.write(values);
        bufferedWriter.newLine();
    }
}
