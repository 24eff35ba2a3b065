/*
 * Translates field numbers to model table names for outgoing rule queries and translates returned
 * columns back to numbers. buildTableField and buildQueryGroup record number-to-name pairs in the
 * request's fieldMapping. buildQueryResult inverts that map to rename the keys of each returned
 * row before populate turns the rows into the result set. getEdRow reads row values by lowercased
 * column name. buildQueryOrder passes caller orders through unchanged for cross-model (join)
 * queries. Every result set gets its metadata from the request through setMetaData2.
 */
package kd.epm.epbs.business.relation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.BiPredicate;
import java.util.stream.Collectors;

import kd.epm.epbs.business.model.bizmodel.er.BizModelErInitHelper;
import kd.epm.epbs.business.mservice.EPDMDataResponse;
import kd.epm.epbs.business.mservice.EPDMGroup;
import kd.epm.epbs.business.mservice.EPDMOrder;
import kd.epm.epbs.business.relation.model.RdColumn;
import kd.epm.epbs.business.relation.model.RdComInfo;
import kd.epm.epbs.business.relation.model.RdQueryComInfo;
import kd.epm.epbs.business.relation.model.RdResultSet;
import kd.epm.epbs.business.relation.model.RdRow;
import kd.epm.epbs.common.util.CollectionUtils;

public class RuleRdQueryService extends RdQueryService {
	@Override
	public RdResultSet queryData(RdQueryComInfo queryComInfo, int page, int bizPageSize) {
		RdResultSet rdResultSet = super.queryData(queryComInfo,page,bizPageSize);
		// The base query has already run, so this sets the result's metadata again from the
		// request.
		rdResultSet.setMetaData2(queryComInfo);
		return rdResultSet;
	}

	/**
	 * 由查询function查询出的数据生成双世界的一行数据
	 */
	@Override
	protected RdRow getEdRow(RdQueryComInfo queryComInfo, Map<String, Object> dbrow, BiPredicate<RdRow, String> defaultValue) {
		RdRow row = new RdRow(metaData);
		for (RdColumn edColumn : metaData.getColMetaDatas()) {
			// Values are matched by the column name lowercased with Locale.ROOT, so the row map's
			// keys must be lowercase; a column absent from dbrow gets a null value in its slot.
			row.addValue(dbrow.get(edColumn.getMdName().toLowerCase(Locale.ROOT)));
		}

		return row;
	}
	@Override
	protected RdResultSet buildQueryResult(EPDMDataResponse<Map<String, Object>> result, RdQueryComInfo queryComInfo) {
		RdResultSet re = new RdResultSet();
		re.setMetaData2(queryComInfo);
		// The inverse of fieldMapping (table name to field number). When two numbers map to the
		// same name, whichever comes last in HashMap iteration wins.
		Map<String, String> swappedMap = new HashMap<String,String>(8);
		if (null != queryComInfo.getFieldMapping())
			queryComInfo.getFieldMapping().forEach((key, value) -> swappedMap.put(value,key));
		// Rows are rebuilt only when a mapping exists and the payload is a list; otherwise the
		// data goes to populate as it came back.
		if (null != queryComInfo.getFieldMapping() && result.getData() instanceof List) {
			List<Map<String, Object>> rows = new ArrayList<>(8);
			for (Map<String, Object> r : (List<Map<String, Object>>) result.getData()) {
				Map<String, Object> row = new HashMap<>();
				// Keys with no recorded mapping keep their returned name. The inverse can only
				// restore names already recorded in fieldMapping, such as those that
				// buildTableField and buildQueryGroup add.
				r.forEach((key,value) -> row.put(swappedMap.getOrDefault(key, key), value));
				// 将 selects 中的字段塞到 row里面
				if (null != queryComInfo.getSelects() && !queryComInfo.getSelects().isEmpty()) {
					for (String key : queryComInfo.getSelects()) {
						// Each selected number is also copied under its lowercased form, read from
						// the raw row by its mapped name. With mapping {"A" -> "x"} and a raw row
						// {"x": 5}, selecting "A" yields {"A": 5, "a": 5}.
						String k = queryComInfo.getFieldMapping().getOrDefault(key, key);
						row.put(key.toLowerCase(Locale.ROOT), r.get(k));
					}
				}
				rows.add(row);
			}
			re.setRows(populate(queryComInfo, rows, re.getMetaData()));
		} else {
			re.setRows(populate(queryComInfo, (List<Map<String, Object>>) result.getData(), re.getMetaData()));
		}
		re.setPager(result.getPager());
		// Report queries log the group definition and the where clause the data service returned.
		if (queryComInfo.isReport()) {
			if (queryComInfo.getGroup() !=null)
				LOG.info("report_query_group:" + queryComInfo.getGroup().getFields() + "," + queryComInfo.getGroup().getAction() + "(" + queryComInfo.getGroup().getParam() + ")");
			LOG.info("report_query_where:" + result.getWhere());
		}
		return re;
	}
	@Override
	protected String buildTableField(String number, RdComInfo rdComInfo) {
		// 基础资料
		if (number.contains(".")){
			// Only the segment after the last dot is converted, and the prefix is kept. For
			// "org.number" the result is "org." followed by the converted "number".
			String field = number.substring(0, number.lastIndexOf(".") + 1) +
					BizModelErInitHelper.convertFieldName(number.substring(number.lastIndexOf(".") + 1));
			// The first conversion recorded for a number is kept. A null rdComInfo, as
			// buildQueryGroup passes for parameter fields, records nothing.
			if  (null != rdComInfo && null != rdComInfo.getFieldMapping() && !rdComInfo.getFieldMapping().containsKey(number))
				rdComInfo.getFieldMapping().put(number,field);
			return field;
		}
		return super.buildTableField(number, rdComInfo);
	}
	@Override
	protected List<EPDMOrder> buildQueryOrder(RdQueryComInfo queryComInfo) {
		// A join is signalled only by a non-empty joinFilter list. With no join or no orders,
		// ordering falls back to the base implementation.
		boolean isJoin = CollectionUtils.isNotEmpty(queryComInfo.getJoinFilter());
		// 跨模型时直接使用传入的排序字段
		if  (isJoin && CollectionUtils.isNotEmpty(queryComInfo.getOrders())) {
			// New EPDMOrder objects carrying the caller's field and value are returned without
			// converting the field names.
			List<EPDMOrder> orders = new ArrayList<EPDMOrder>(4);
			for (EPDMOrder ord :queryComInfo.getOrders()) {
				orders.add(new EPDMOrder(ord.getField(),ord.getValue()));
			}
			return orders;
		}
		return super.buildQueryOrder(queryComInfo);
	}

	@Override
	protected EPDMGroup buildQueryGroup(EPDMGroup epdmGroup, RdComInfo rdComInfo) {
		// Group fields are converted with rdComInfo, so their mappings are recorded for
		// buildQueryResult to reverse.
		String fieldsNew = Arrays.stream(epdmGroup.getFields().split(","))
				.map(v -> buildTableField(v, rdComInfo))
				.collect(Collectors.joining(","));
		Map<String, String> alias = new HashMap<>(4);
		Map<String, String> contents = new HashMap<>(4);
		String fieldsGroupNew  ;
		if (epdmGroup.getParam()!=null)
			fieldsGroupNew = Arrays.stream(epdmGroup.getParam().split(","))
					.map(v -> {
						// Parameter fields are converted without recording a mapping. Their alias
						// and content entries are re-keyed from the original number to the
						// converted field.
						String field = buildTableField(v, null);
						if (null != epdmGroup.getAlias() && epdmGroup.getAlias().containsKey(v))
							alias.put(field,epdmGroup.getAlias().get(v));
						// The result column names the SELECT function expects are handed on under the converted field.
						if (epdmGroup.getFieldContentMap().containsKey(v))
							contents.put(field, epdmGroup.getFieldContentMap().get(v));
						return field;
					}).collect(Collectors.joining(","));
		else
			fieldsGroupNew = null;
		// 因使用了 swappedMap 来使用newModelName去取值， 这里再将newModelName反写cache
		if (null != rdComInfo.getFieldMapping() &&  null != epdmGroup.getAlias() && !epdmGroup.getAlias().isEmpty()) {
			// Each alias is mapped to its lowercase form, so buildQueryResult's inverse renames a
			// lowercased alias column back to the alias itself.
			epdmGroup.getAlias().forEach((k,v)-> rdComInfo.getFieldMapping().put(v,v.toLowerCase(Locale.ROOT)));
		}
		// A new group is returned. Besides the fieldMapping entries added above, the incoming
		// group is left as it was.
		EPDMGroup group = new EPDMGroup(fieldsNew,fieldsGroupNew,epdmGroup.getAction(),alias);
		group.setFieldContentMap(contents);
		return group;
	}
}
