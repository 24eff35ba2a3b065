/*
 * Fetches query rows for an MDDRequest along one of two paths and drops any row that holds an
 * excluded member. queryData asks BizModelServiceHelper whether the model and business model store
 * by MDD. If so, it pages through MDDQueryService. If not, it builds an OLAP SQLBuilder from the
 * request and runs it through OlapServiceHelper. Either way each kept row comes back as an
 * Object[], and the exclude map (dimension name to member values) is checked column by column.
 */
package kd.epm.epbs.business.dataengine;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.epbs.business.model.bizmodel.BizModelServiceHelper;
import kd.epm.epbs.business.olap.FacTabFieldDefEnum;
import kd.epm.epbs.business.olap.OlapServiceHelper;
import kd.epm.epbs.business.olap.SQLBuilder;
import kd.epm.epbs.business.olap.bean.MDColumn;
import kd.epm.epbs.business.olap.bean.MDResultSet;
import kd.epm.epbs.business.olap.bean.Row;
import kd.epm.epbs.business.relation.MDDQueryService;
import kd.epm.epbs.business.relation.model.RdColumn;
import kd.epm.epbs.business.relation.model.RdComInfo;
import kd.epm.epbs.business.relation.model.RdResultSet;
import kd.epm.epbs.business.relation.model.RdRow;
import kd.epm.epbs.common.constant.DimConstant;
import kd.epm.epbs.common.util.CollectionUtils;
import kd.epm.epbs.common.util.MapUtils;

@Deprecated
public class EPDMMDDQueryService {

	private static final Log log = LogFactory.getLog(EPDMMDDQueryService.class);

	/**
	 * Private constructor; callers obtain instances through get(), which hands out a new stateless
	 * object on each call.
	 */
	private EPDMMDDQueryService() {
	}

	public static EPDMMDDQueryService get() {
		return new EPDMMDDQueryService();
	}

	public List<Object[]> queryData(MDDRequest mddRequest) {
		List<Object[]> rows;
		if (isMDDMode(mddRequest.getQueryComInfo())) {
			rows = queryDataMDD(mddRequest);
		} else {
			rows = queryDataCommon(mddRequest);
		}
		return rows;
	}

	/**
	 * The page and pageSize go straight to MDDQueryService. Each surviving row's values are copied
	 * to an array in the row's own column order.
	 */
	private List<Object[]> queryDataMDD(MDDRequest mddRequest) {
		List<Object[]> rows = new ArrayList<>(16);
		MDDQueryService queryService = new MDDQueryService();
		RdResultSet resultSet = queryService.queryData(mddRequest.getQueryComInfo(), mddRequest.getPage(), mddRequest.getPageSize());
		for (RdRow row : resultSet.getRows()) {
			if (hasExcludeMember(row, mddRequest.getExcludeMembers())) {
				continue;
			}
			rows.add(row.getValues().toArray());
		}

		return rows;
	}

	/**
	 * Returns true at the first column whose dimension name maps to a non-empty set containing
	 * that column's value. For example, with {"Entity": {"E01"}}, a row whose Entity column is E01
	 * is excluded. A null or empty map excludes nothing.
	 */
	private boolean hasExcludeMember(RdRow row, Map<String, Set<String>> excludeMembers) {
		if (MapUtils.isEmpty(excludeMembers)) {
			return false;
		}

		boolean has = false;
		for (RdColumn column : row.getMetaData().getColMetaDatas()) {
			Set<String> extMembers = excludeMembers.get(column.getMdName());
			if (CollectionUtils.isNotEmpty(extMembers) && extMembers.contains(row.getValue(column.getColIndex()))) {
				has = true;
				break;
			}
		}

		return has;
	}

	private boolean isMDDMode(RdComInfo comInfo) {
		return BizModelServiceHelper.isRdModelAndStoreByMDD(comInfo.getModelId(), comInfo.getBizModelId());
	}

	/**
	 * The arrays are sized by the requested selects. Only result columns whose dimension name is
	 * in those selects are copied, each at its own column index.
	 */
	private List<Object[]> queryDataCommon(MDDRequest mddRequest) {

		List<Object[]> rows = new ArrayList<>(16);

		List<String> selects = mddRequest.getQueryComInfo().getSelects();
		Set<String> selectExist = new HashSet<>(selects);

		Map<String, Set<String>> excludeMembers = mddRequest.getExcludeMembers();

		MDResultSet resultSet = OlapServiceHelper.queryData(getSqlBuilder(mddRequest));
		for (Row row : resultSet.getRows()) {
			Object[] objs = new Object[selects.size()];
			boolean hasExt = false;
			for (MDColumn column : resultSet.getMetaData().getMetaDatas()) {
				Object value = row.getValue(column.getColIndex());
				if (!selectExist.contains(column.getMdName())) {
					continue;
				}

				// When the exclude map is null or empty, an empty set stands in, so the contains
				// check is never reached.
				Set<String> extMembers = MapUtils.isNotEmpty(excludeMembers) ?
						excludeMembers.get(column.getMdName()) : Collections.EMPTY_SET;

				if (CollectionUtils.isNotEmpty(extMembers)
						&& extMembers.contains(value)) {
					hasExt = true;
					// Breaking leaves objs partly filled, but hasExt stops it from being added.
					break;
				} else {
					objs[column.getColIndex()] = value;
				}
			}
			if (!hasExt) {
				rows.add(objs);
			}
		}

		return rows;
	}

	/**
	 * One filter is added per map entry. Each Object[] is copied into a String[], so a non-String
	 * element fails with ArrayStoreException. The measure key is always added on top of the select
	 * fields.
	 */
	private SQLBuilder getSqlBuilder(Long modelId, String cube, String[] selects, Map<String, Object[]> filter, int top) {
		SQLBuilder sqlBuilder = new SQLBuilder(cube);
		sqlBuilder.setModelId(modelId);
		sqlBuilder.setTop(top);
		sqlBuilder.addSelectField(selects);
		sqlBuilder.addMeasures(DimConstant.MEASURE_KEY);

		for (Map.Entry<String, Object[]> entry : filter.entrySet()) {
			sqlBuilder.addFilter(entry.getKey(), Arrays.stream(entry.getValue()).toArray(String[]::new));
		}

		return sqlBuilder;
	}

	private SQLBuilder getSqlBuilder(MDDRequest mddRequest) {
		// The money field is removed from the select list passed to the builder, while
		// queryDataCommon still sizes its arrays by the full list.
		String[] selects = mddRequest.getQueryComInfo().getSelects().stream().filter(e -> !FacTabFieldDefEnum.FIELD_MONEY.getField().equals(e)).collect(Collectors.toList()).toArray(new String[0]);
		// pageSize becomes the builder's top row limit.
		return getSqlBuilder(mddRequest.getQueryComInfo().getModelId(), mddRequest.getQueryComInfo().getModelCube(),
				selects, mddRequest.getQueryComInfo().getFilter(), mddRequest.getPageSize());
	}
}
