/*
 * Streams a UTF-8 file of JSON arrays into one business model's data store. The first line is a
 * header of field names, which is resolved against the model into row fields plus dimension and
 * measure lists. Each later line is one row, in header order. Relation models collect rows into a
 * CUD request saved through BizModelSaveServiceHelper. Multi models write rows through an OLAP
 * command. Both paths flush every 5000 rows. Any exception aborts the import and is rethrown as a
 * KDBizException carrying the cause's message.
 */
package kd.epm.epbs.business.model.transfer.impor.action;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.olap.dataSources.OlapCommand;
import kd.bos.olap.dataSources.OlapDataWriter;
import kd.bos.olap.dataSources.SaveCommandInfo;
import kd.epm.epbs.business.model.transfer.context.ModelImportContext;
import kd.epm.epbs.business.mservice.BizDataModelCUDRequest;
import kd.epm.epbs.business.mservice.BizDataModelCUDResponse;
import kd.epm.epbs.business.mservice.helper.BizModelSaveServiceHelper;
import kd.epm.epbs.business.olap.FacTabFieldDefEnum;
import kd.epm.epbs.common.model.bean.BizModelBean;
import kd.epm.epbs.common.model.bean.IBizModelDim;
import kd.epm.epbs.common.model.cache.EpbsModelCache;
import kd.epm.epbs.common.model.cache.EpbsModelCacheHelper;
import kd.epm.epbs.common.util.JSONUtils;

public class BizDataImportAction {

	private static final Log log = LogFactory.getLog(BizDataImportAction.class);
	private final ModelImportContext context;
	private final long bizModelId;
	private final File file;

	public BizDataImportAction(ModelImportContext context, long bizModelId, File file) {
		this.context = context;
		this.bizModelId = bizModelId;
		this.file = file;
	}

	public void doAction() {

		// The nested try-with-resources closes the reader chain on every exit, including the early
		// return.
		try (InputStream inputStream = Files.newInputStream( file.toPath())) {
			try (InputStreamReader inputStreamReader = new InputStreamReader(inputStream, StandardCharsets.UTF_8)) {
				try (BufferedReader bufferedReader = new BufferedReader(inputStreamReader)) {
					EpbsModelCache modelCache = EpbsModelCacheHelper.get(context.getModelId());
					BizModelBean bizModel = modelCache.getBizModelById(bizModelId);
					String headLine = bufferedReader.readLine();
					// An empty file imports nothing and raises no error.
					if (headLine == null) {
						return;
					}
					Object[] headers = JSONUtils.parse(headLine, Object[].class);
					if (headers == null) {
						throw new KDBizException(ResManager.loadKDString("导入业务数据文件格式有误，没找到字段行。",
								"BizDataImportAction_1", "epm-epbs-business",
								new Object[0]));
					}
					List<String> dims = new ArrayList<>(16);
					List<String> measures = new ArrayList<>(16);
					List<Field> fields = new ArrayList<>(16);
					// Header order fixes column order. For example, a header of one model
					// dimension, the money field and "id" yields three fields: the dimension goes
					// to dims, the money column to measures, and "id" only to fields.
					for (Object header : headers) {
						IBizModelDim bizModelDim = bizModel.getBizModelDim(header.toString());
						if (bizModelDim != null) {
							if (!bizModelDim.isMetric()) {
								dims.add(header.toString());
							} else {
								measures.add(header.toString());
							}
							fields.add(bizModelDim.getField());
						} else if (FacTabFieldDefEnum.FIELD_MONEY.getField().equals(header)) {
							fields.add(bizModel.getFMoneyField());
							measures.add(header.toString());
						} else if ("Metric".equals(header)) {
							fields.add(new Field("Metric", DataType.AnyType));
							dims.add(header.toString());
						} else if ("id".equals(header)) {
							fields.add(new Field("id", DataType.LongType));
						} else {
							// An unknown header aborts the whole import before any row is written.
							throw new KDBizException(String.format(ResManager.loadKDString("模型“%1$s”不存在字段“%2$s”。",
									"BizDataImportAction_3", "epm-epbs-business",
									new Object[0]), bizModel.getNumber(), header));
						}
					}

					int batchSize = 5000;
					String line;
					// A model that is neither relational nor multi-dimensional reads no rows and
					// saves nothing.
					if (bizModel.isRelationModel()) {
						BizDataModelCUDRequest request = new BizDataModelCUDRequest(context.getModelId(), bizModelId);
						RowMeta rowMeta = new RowMeta(fields.toArray(new Field[0]));
						while ((line = bufferedReader.readLine()) != null) {
							request.add(rowMeta, JSONUtils.parse(line, Object[].class));
							// The equality test works because rows are cleared after each save.
							// For example, 12,000 rows save as 5000, 5000 and then 2000 in the
							// final flush.
							if (request.getRows().size() == batchSize) {
								save(bizModel, request);
								request.getRows().clear();
							}
						}
						if (!request.getRows().isEmpty()) {

							save(bizModel, request);
						}
					} else if (bizModel.isMultiModel()) {
						// Dimensions and measures are passed in header order, matching the value
						// order in each row array.
						SaveCommandInfo saveCommandInfo = new SaveCommandInfo();
						saveCommandInfo.setDimensions(dims);
						saveCommandInfo.setMeasures(measures);
						OlapCommand saveCmd = new OlapCommand(bizModel.getOlapConnection(), saveCommandInfo);
						List<Object[]> newValuesList = new ArrayList<>(5000);
						while ((line = bufferedReader.readLine()) != null) {
							newValuesList.add(JSONUtils.parse(line, Object[].class));
							if (newValuesList.size() == batchSize) {
								save(saveCmd, newValuesList);
								newValuesList.clear();
							}
						}
						if (!newValuesList.isEmpty()) {
							save(saveCmd, newValuesList);
						}
					}
				}
			}
		} catch (Exception e) {
			throw new KDBizException(
					String.format(ResManager.loadKDString("导入业务数据失败：%s", "BizDataImportAction_2", "epm-epbs-business",
							new Object[0]), e.getMessage()));
		}
	}

	/**
	 * A failed batch does not stop the import. The model number and the response message are
	 * appended to the context's error list and logged, and later batches still run.
	 */
	protected void save(BizModelBean bizModelBean, BizDataModelCUDRequest request) {
		BizDataModelCUDResponse res = BizModelSaveServiceHelper.save(request);
		if (!res.isSuccess()) {
			String msg = bizModelBean.getNumber() + " import bizModel data error:" + res.getMessage();
			this.context.getErrorMsg().add(msg);
			log.error(msg);
		}
	}

	/**
	 * The writer is closed by try-with-resources. Any failure is only logged, so later batches
	 * continue and the context gets no error entry.
	 */
	protected void save(OlapCommand cmd, List<Object[]> rows) {
		try (OlapDataWriter writer = cmd.CreateWriter()) {
			for (Object[] row : rows) {
				writer.setValues(row);
			}
			writer.flush();
		} catch (Exception e) {
			log.error(e);
		}
	}
}
