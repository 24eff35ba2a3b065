/*
 * Saves relation-data rows through the data-model service in one batched call. saveCore splits the
 * incoming rows into create, update and delete groups, builds matching "C", "U" and "D" requests
 * tied to their row payloads by a generated pkey, sends them together through actionMult, and then
 * sums the returned counts per action. New rows get global ids that are recorded in the save
 * info's create-id set, and on failure those ids are reset to 0 on the rows. saveDataMultExt first
 * zeroes or defaults summary columns on non-deleted rows, then sends them and the deletions down
 * the same path.
 */
package kd.epm.epbs.business.relation;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.DBServiceHelper;
import kd.epm.epbs.business.datatrace.DataTraceHelper;
import kd.epm.epbs.business.datatrace.DataTraceUtils;
import kd.epm.epbs.business.ercal.utils.CalAlgorCheckUtils;
import kd.epm.epbs.business.ercal.utils.CalAlgorUtils;
import kd.epm.epbs.business.model.bizmodel.er.BizModelErInitHelper;
import kd.epm.epbs.business.mservice.DataModelMsHelper;
import kd.epm.epbs.business.mservice.EPDMCUDRequest;
import kd.epm.epbs.business.mservice.EPDMDataResponse;
import kd.epm.epbs.business.mservice.EPDMFilter;
import kd.epm.epbs.business.relation.model.RdResultBean;
import kd.epm.epbs.business.relation.model.RdResultSave;
import kd.epm.epbs.business.relation.model.RdResultSetMetaData;
import kd.epm.epbs.business.relation.model.RdRow;
import kd.epm.epbs.business.relation.model.RdSaveComInfo;
import kd.epm.epbs.common.database.EpbsDBException;
import kd.epm.epbs.common.enums.BizModelErDataTypeEnum;
import kd.epm.epbs.common.enums.ErTableColEnum;
import kd.epm.epbs.common.log.EpbsLogFactory;
import kd.epm.epbs.common.log.WatchLogger;
import kd.epm.epbs.common.model.bean.BizModelBean;
import kd.epm.epbs.common.model.bean.BizModelFieldBean;
import kd.epm.epbs.common.model.bean.relation.RelationTypeEnum;
import kd.epm.epbs.common.model.cache.EpbsModelCache;
import kd.epm.epbs.common.model.cache.EpbsModelCacheHelper;
import kd.epm.epbs.common.util.CollectionUtils;
import kd.epm.epbs.common.util.GlobalIdUtil;
import kd.epm.epbs.common.util.IDUtils;
import kd.epm.epbs.common.util.MapUtils;
import kd.epm.epbs.common.util.Tuple;

/**
 * Default relation-data save service; it keeps no instance state, so all per-call data lives in
 * the RdSaveComInfo passed in.
 */
public class RdSaveService implements IRdSaveService{
	
	protected final static WatchLogger LOG = EpbsLogFactory.getWatchLogInstance(RdSaveService.class);
	
	@Override
	public RdResultSave saveDataMult(RdSaveComInfo saveComInfo){
		// Any exception from saveCore is caught here; an EpbsDBException is rethrown unchanged and
		// anything else is wrapped in a KDBizException carrying the original message.
		try{
			return saveCore(saveComInfo);
		}catch(Exception e){
			// This runs before rethrowing so that rows do not keep the ids assigned during the
			// failed attempt.
			cleanCreateId(saveComInfo);
			LOG.error(e);
			if(e instanceof EpbsDBException){
				throw EpbsDBException.class.cast(e);
			}
			String errorMsg = ResManager.loadKDString("关系数据保存失败：%s。", "RdSaveService_1", "epm-epbs-business");
			throw new KDBizException(String.format(errorMsg, e.getMessage()));
		}
	}
	
	protected RdResultSave saveCore(RdSaveComInfo saveComInfo){
		RdResultSave result = new RdResultSave();
		
		// With no rows nothing is sent and a default result with no beans is returned.
		if(CollectionUtils.isEmpty(saveComInfo.getRdRows())){
			return result;
		}
		
		Tuple<List<RdRow>, List<RdRow>, List<RdRow>> tuple = splitRows(saveComInfo.getRdRows());
		List<EPDMCUDRequest> requests = Lists.newArrayList();
		Map<String, Object> requestRows = Maps.newHashMap();
		Map<String, String> requestActions = Maps.newHashMap();
		EPDMCUDRequest request;
		
		// The log id is set before buildCreateRows because buildDefaultFieldByCreate stamps it
		// into the SOURCETYPE column of every created row; it is generated only when there are new
		// rows.
		if(CollectionUtils.isNotEmpty(tuple.p1)){//新增
			saveComInfo.setLogId(String.valueOf(GlobalIdUtil.genGlobalLongId()));
			request = buildSaveRequest(saveComInfo,"C");
			request.setPkey(DBServiceHelper.genStringId());
			requests.add(request);
			requestRows.put(request.getPkey(),buildCreateRows(tuple.p1, saveComInfo));
			requestActions.put(request.getPkey(), request.getAction());
		}
		
		// Each updated row gets its own request because its filter matches a single id; the
		// optional custom filter is appended to every one of these requests.
		if(CollectionUtils.isNotEmpty(tuple.p2)){//更新
			for(RdRow row : tuple.p2){
				request = buildSaveRequest(saveComInfo,"U");
				request.setPkey(DBServiceHelper.genStringId());
				request.setFilters(buildUpdateFilter(row));
				if(null != saveComInfo.getCustomFilter()) {
					request.getFilters().add(saveComInfo.toEPDMFilter(saveComInfo.getCustomFilter()));
				}
				requests.add(request);
				requestRows.put(request.getPkey(),buildUpdateRow(row,saveComInfo));
				requestActions.put(request.getPkey(), request.getAction());
			}
		}
		
		// The delete request carries only an id "in" filter and gets no entry in requestRows.
		if(CollectionUtils.isNotEmpty(tuple.p3)){//删除
			request = buildSaveRequest(saveComInfo,"D");
			request.setPkey(DBServiceHelper.genStringId());
			request.setFilters(buildDeleteFilter(tuple.p3));
			requests.add(request);
			requestActions.put(request.getPkey(), request.getAction());
		}
		
		EPDMDataResponse<Map<String, Object>> resultEpdm = new DataModelMsHelper().actionMult(requests, requestRows);
		
		// Each response item gives a pkey and a count; the pkey maps back to its action, and items
		// with the same action merge into one bean through inc, so several "U" requests end up as
		// a single update result. If data is not a List, no beans are added, but the code and
		// message are still copied.
		Map<String, RdResultBean> uniqueAction = new HashMap<>(3);
		RdResultBean bean;
		if(resultEpdm.getData() instanceof List) {
			for(Map<String, Object> map : (List<Map<String, Object>>)resultEpdm.getData()){
				if(MapUtils.isEmpty(map)){
					continue;
				}
				int count = (int) map.get("count");
				String pkey = (String) map.get("pkey");
				String action = requestActions.get(pkey);
				
				bean = uniqueAction.get(action);
				if(null == bean){
					bean = new RdResultBean(action, resultEpdm.getCode(), null, count);
					result.getBeans().add(bean);
					uniqueAction.put(action, bean);
				}else{
					bean.inc(count);
				}
			}
		}
		result.setCode(resultEpdm.getCode());
		result.setMessage(resultEpdm.getMessage());
		
		// The trace log is written only for response code 200 and only when an event type is set.
		if(resultEpdm.getCode() == 200  && saveComInfo.getEventTypeEnum() != null){
			DataTraceHelper.saveDataTraceLog(DataTraceUtils.getTraceLogInfo(requests,saveComInfo));
		}

		return result;
	}
	
	protected 	EPDMCUDRequest buildSaveRequest(RdSaveComInfo saveComInfo, String action){
		EPDMCUDRequest request= new EPDMCUDRequest();
		request.setApp(saveComInfo.getAppId());
		request.setModel(IDUtils.toString(saveComInfo.getDataModelId()));
		request.setAction(action);
		return request;
	}
	
	/**
	 * The order of checks matters: a row without a primary key is treated as a create even if it
	 * is flagged as deleted.
	 */
	public static Tuple<List<RdRow>,List<RdRow>,List<RdRow>> splitRows(List<RdRow> rows){
		List<RdRow> createRows = Lists.newArrayList();
		List<RdRow> updateRows = Lists.newArrayList();
		List<RdRow> deleteRows = Lists.newArrayList();
		for(RdRow row : rows){
			if(isCreateRow(row)){
				createRows.add(row);
			}else if(!row.isDelete()){
				updateRows.add(row);
			}else{
				deleteRows.add(row);
			}
		}
		return Tuple.create(createRows, updateRows, deleteRows);
	}
	
	public static boolean isCreateRow(RdRow row){
		return IDUtils.isNull(row.getPkId());
	}
	
	/**
	 * Ids are allocated in one batch and written back onto each RdRow, so the caller sees the new
	 * keys; they are also added to createIds so cleanCreateId can undo them on failure.
	 */
	protected <T> List<Map<String, Object>> buildCreateRows(List<RdRow> createRows, RdSaveComInfo saveComInfo){
		if(CollectionUtils.isEmpty(createRows)) return Lists.newArrayList();
		
		List<Map<String, Object>> rows = new ArrayList<>(createRows.size());
		long[] ids = DB.genGlobalLongIds(createRows.size());
		int i=0;
		for(RdRow row : createRows){
			row.setPkId(ids[i++]);
			rows.add(rowToMap(row, saveComInfo, true));
		}
		buildDefaultFieldByCreate(rows, saveComInfo.getLogId());
		Arrays.stream(ids).forEach(e -> saveComInfo.getCreateIds().add(e));
		return rows;
	}
	
	/**
	 * Values are paired with metadata columns by index, keys pass through convertNumber, and nulls
	 * become the column type's default. For creates, once any insert column is present in the row,
	 * the missing insert columns are added with defaults. For example, with insert columns a, b, c
	 * and a row holding a and b, c is added with its type's default value, or null if its type is
	 * unknown.
	 */
	protected Map<String, Object> rowToMap(RdRow row, RdSaveComInfo saveComInfo, boolean create) {
		Map<String,Object> map = new HashMap<>(row.getValues().size());
		Set<String> existCols = Sets.newHashSet();
		for(int i=0; i< row.getValues().size(); i++){
			String colName = row.getMetaData().getColMetaDatas().get(i).getMdName();
			map.put(saveComInfo.convertNumber(colName), getValueByDefault(row.getValues().get(i), saveComInfo.getFieldType(colName)));
			// getInsertColumns is checked for null before getInsertColumSet is used.
			if(!(null == saveComInfo.getInsertColumns()) && saveComInfo.getInsertColumSet().contains(colName)){
				existCols.add(colName);
			}
		}
		//补全列，需要存默认值的列
		if(create && CollectionUtils.isNotEmpty(existCols)){
		    saveComInfo.getInsertColumns().stream().filter(e->!existCols.contains(e)).forEach(colName ->
		    		map.put(saveComInfo.convertNumber(colName), getValueByDefault(null, saveComInfo.getFieldType(colName))));
		}
		
		// Creates carry the new id, while updates drop ID so the key column is never part of the
		// written values.
		if(create){
			map.put(ErTableColEnum.ID.getCode(), row.getPkId());
		}else{
			map.remove(ErTableColEnum.ID.getCode());
		}
		return map;
	}
	
	/**
	 * A null value is replaced only when a type is known; otherwise the value, including null,
	 * passes through.
	 */
	protected Object getValueByDefault(Object value, BizModelErDataTypeEnum type){
		if(null == value && null != type){
			return type.getDefValue();
		}
		return value;
	}
	
	protected Map<String, Object> buildUpdateRow(RdRow updateRow, RdSaveComInfo saveComInfo) {
		Map<String, Object> row = rowToMap(updateRow,saveComInfo, false);
		buildDefaultFieldByUpdate(row);
		return row;
	}
	
	/**
	 * All rows in one batch share the same user and timestamp, and creator and modifier are set
	 * equal.
	 */
	protected void buildDefaultFieldByCreate(List<Map<String, Object>> rows, String logId){
		if(CollectionUtils.isEmpty(rows)) return;
		long userId = RequestContext.get().getCurrUserId();
		Date now = new Date();
		for(int i=0; i< rows.size(); i++){
			rows.get(i).put(ErTableColEnum.CREATOR.getCode(), userId);
			rows.get(i).put(ErTableColEnum.CREATETIME.getCode(), now);
			rows.get(i).put(ErTableColEnum.MODIFIER.getCode(), userId);
			rows.get(i).put(ErTableColEnum.MODIFYTIME.getCode(), now);
			rows.get(i).put(ErTableColEnum.SOURCETYPE.getCode(), logId);
		}
	}
	
	/**
	 * Updates refresh only the modifier fields and leave the creator, create time and source type
	 * untouched.
	 */
	protected void buildDefaultFieldByUpdate(Map<String, Object> row){
		if(MapUtils.isEmpty(row)) return;
		long userId = RequestContext.get().getCurrUserId();
		Date now = new Date();
		row.put(ErTableColEnum.MODIFIER.getCode(), userId);
		row.put(ErTableColEnum.MODIFYTIME.getCode(), now);
	}
	
	protected List<EPDMFilter> buildUpdateFilter(RdRow row){
		Long id = row.getPkId();
		EPDMFilter filter = new EPDMFilter(BizModelErInitHelper.convertFieldName(IRdQueryService.ID_FIELD), "=", id);
		return Lists.newArrayList(filter);
	}
	
	/**
	 * The ids are collected into a set, so duplicate delete rows collapse into one id. This
	 * returns null for an empty list, although saveCore calls it only with a non-empty one.
	 */
	protected <T> List<EPDMFilter> buildDeleteFilter(List<RdRow> deleteRows){
		if(CollectionUtils.isEmpty(deleteRows)) return null;
		Set<Long> ids = deleteRows.stream().map(e -> e.getPkId()).collect(Collectors.toSet());
		EPDMFilter filter = new EPDMFilter(BizModelErInitHelper.convertFieldName(IRdQueryService.ID_FIELD), "in", ids);
		return Lists.newArrayList(filter);
	}
	
	/**
	 * Every row whose current id is in createIds is reset to 0, and then the set is cleared.
	 */
	protected void cleanCreateId(RdSaveComInfo saveComInfo){
		List<RdRow> list = saveComInfo.getRdRows();
		list.forEach(row -> {
			Long id = row.getPkId();
			if(saveComInfo.getCreateIds().contains(id)){
				row.setPkId(0L);
			}
		});
		saveComInfo.getCreateIds().clear();
	}

	/**
	 * Unlike saveDataMult, this wraps every exception, including an EpbsDBException thrown by the
	 * inner save, into a KDBizException.
	 */
	@Override
	public RdResultSave saveDataMultExt(RdSaveComInfo saveComInfo){
		try{
			List<RdRow> rdRows = CalAlgorUtils.getNoDeleteRows(saveComInfo.getRdRows());
			//对于删除操作，还是按原来逻辑，不走下面通用逻辑。
			if(CollectionUtils.isEmpty(rdRows)){
				// When every row is a deletion, the plain save path is used unchanged.
				return saveDataMult(saveComInfo);
			}
			Long modelId = saveComInfo.getModelId();
			Long bizModelId = saveComInfo.getBizModelId();
			EpbsModelCache epbsModelCache = EpbsModelCacheHelper.get(modelId);
			BizModelBean bizModelById = epbsModelCache.getBizModelById(bizModelId);
			Map<Long, BizModelFieldBean> relationFieldMap = bizModelById.getBizModelFieldMap();
			List<RdRow> rdRows1 = new ArrayList<>(32);
			List<RdRow> rdRows2 = new ArrayList<>(32);
			// CalAlgorUtils fills the two lists; only the first list goes through the
			// summary-column reset, and the second is saved as it is.
			CalAlgorUtils.splitRows(rdRows, modelId, bizModelId, rdRows1, rdRows2);
			//设置汇总行的值为0
			List<String> needRemoveCols = CalAlgorUtils.getNeedSumCols(rdRows, relationFieldMap);
			List<RdRow> rdRowNews1 = setSumRdRowsToZero(rdRows1, needRemoveCols, modelId, bizModelId, relationFieldMap);
			RdResultSave rdResultSave1 = null;
			RdResultSave rdResultSave2 = null;
			List<RdRow> deleteRows = CalAlgorUtils.getDeleteRows(saveComInfo.getRdRows());
			rdRowNews1.addAll(rdRows2);
			rdResultSave1 = saveDataMult(saveComInfo, rdRowNews1, deleteRows);
			return rdResultSave1;
		}catch(Exception e){
			cleanCreateId(saveComInfo);
			LOG.error(e);
			String errorMsg = ResManager.loadKDString("关系数据保存失败：%s", "RdSaveService_1", "epm-epbs-business");
			throw new KDBizException(String.format(errorMsg, e.getMessage()));
		}
	}

	/**
	 * This works on a copy of the save info whose insert columns come from the rows' metadata. The
	 * deletions are appended to the given list, so the caller's list is modified. An empty list
	 * returns code 0 without calling the service.
	 */
	private RdResultSave saveDataMult(RdSaveComInfo saveComInfo, List<RdRow> rdRows, List<RdRow> deleteRows) {
		RdResultSave result = new RdResultSave();
		result.setCode(-1);
		if(CollectionUtils.isEmpty(rdRows)){
			result.setCode(0);
			return result;
		}	
		// 构建公共数据
		RdSaveComInfo saveComInfoNew = RdSaveComInfo.copySimpleRdSaveComInfo(saveComInfo);
		saveComInfoNew.setInsertColumns(CalAlgorUtils.convertMetaDataToNames(rdRows));
		if(deleteRows!=null){
			rdRows.addAll(deleteRows);
		}
		saveComInfoNew.setRdRows(rdRows);
		RdResultSave save = saveDataMult(saveComInfoNew);
		result.setCode(save.getCode());
		result.setMessage(save.getMessage());
		return save;
	}

	/**
	 * Rows are changed in place and the same list is returned. For label rows, each column from
	 * getNeedAllNothingCols whose field has the NOTHING relation type is set to its data type's
	 * default; every other row gets BigDecimal.ZERO in each needCols column.
	 */
	public static List<RdRow> setSumRdRowsToZero(List<RdRow> rdRows, List<String> needCols, Long modelId,Long bizModelId,
												 Map<Long, BizModelFieldBean> relationFieldMap) {
		for (RdRow rdRow : rdRows) {
			if (CalAlgorCheckUtils.checkIsLabelRow(rdRow, modelId, bizModelId)) {
				// This list is recomputed from the whole row list for every label row.
				List<String> needAllNothingCols = CalAlgorUtils.getNeedAllNothingCols(rdRows, relationFieldMap);
				needAllNothingCols.forEach(needCol -> {
					Optional<BizModelFieldBean> dimOptional = relationFieldMap.values().stream()
							.filter(relationFieldBean -> needCol.equals(relationFieldBean.getNumber())).findFirst();
					if (dimOptional.isPresent()) {
						BizModelFieldBean relationFieldBean = dimOptional.get();
						if (RelationTypeEnum.NOTHING.getType().equals(relationFieldBean.getType())) {
							BizModelErDataTypeEnum typeEnum = BizModelErDataTypeEnum.getBizModelErTypeEnum(relationFieldBean.getDataTye());
							if (typeEnum != null) {
								int colIndex = rdRow.getMetaData().getColIndex(needCol);
								rdRow.setValue(colIndex, typeEnum.getDefValue());
							}
						}
					}
				});
			} else {
				needCols.forEach(needCol -> {
					int colIndex = rdRow.getMetaData().getColIndex(needCol);
					rdRow.setValue(colIndex, BigDecimal.ZERO);
				});
			}
		}
		return rdRows;
	}


	/**
	 * 移除掉指定字段的数据，生成一个新的rdRows
	 */
	public static List<RdRow> removeRdRows(List<RdRow> rdRows, List<String> needCols) {
		// An empty input returns null rather than an empty list.
		if (rdRows.isEmpty()) {
			return null;
		}
		// The column names come from the first row's metadata, and every row is read with that
		// same column order.
		RdResultSetMetaData colMetaData = rdRows.get(0).getMetaData();
		// 新的RdRowNews
		List<RdRow> rdRowNews = new ArrayList<>(rdRows.size());
		List<Map<String, Object>> rdRowMaps = new ArrayList<>(rdRows.size());
		Map<Integer,Long> pkMap=new HashMap<>(rdRows.size());
		int size = colMetaData.getColMetaDatas().size();
		List<String> oldCols = new ArrayList<>(size);
		colMetaData.getColMetaDatas().forEach(q -> oldCols.add(q.getMdName()));
		int index=0;
		for (RdRow rdRow : rdRows) {
			Map<String, Object> map = new HashMap<>(16);
			for (int i = 0; i < size; i++) {
				if (!needCols.contains(oldCols.get(i))) {
					String mdName = oldCols.get(i);
					Object value = null;
					// A row with no values still produces every kept column, each mapped to null.
					if (!rdRow.getValues().isEmpty()) {
						value = rdRow.getValue(i);
					}
					map.put(mdName, value);
				}
			}
			rdRowMaps.add(map);
			// pkMap records each row's key by position so the rebuilt rows, created with the same
			// index, get their original primary keys back.
			pkMap.put(index++,rdRow.getPkId());
		}
		for (int i = 0; i < rdRowMaps.size(); i++) {
			RdRow rdRowNew = RdRow.buildRow(rdRowMaps.get(i), i);
			rdRowNew.setPkId(pkMap.get(i).longValue());
			rdRowNews.add(rdRowNew);
		}
		return rdRowNews;
	}

}
