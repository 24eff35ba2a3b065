/*
 * Builds a join-style processing graph from a JSON job description. buildFromJson parses the JSON,
 * then buildInput creates an input node for each usable source entry and records its row meta
 * under the source's number. buildTransfer links every transfer to its parents and uses that
 * row-meta map to decide which transfers read straight from an input. buildOutput then wires the
 * outputs from the resulting transfer map. The entrance list read by getEntrances is filled only
 * by buildTransfer, so it is null until a build has run.
 */
package kd.epm.epbs.business.dataengine.schedule.dag;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.id.ID;
import kd.bos.util.StringUtils;
import kd.epm.epbs.business.dataengine.computing.FuncEnv;
import kd.epm.epbs.business.dataengine.enums.schedule.InputTypeEnum;
import kd.epm.epbs.business.dataengine.enums.schedule.TransferTypeEnum;
import kd.epm.epbs.business.dataengine.schedule.ScheduleUtils;

/**
 * Join类型流程
 */
public class JoinDAGTree extends DAGTree {

	// 入口流程
	private List<TransferNode> entrances;

	/**
	 * Untitled trees get "Join_" plus a generated string id as their title.
	 */
	public JoinDAGTree() {
		super("Join_" + ID.genStringId());
	}

	public JoinDAGTree(String title) {
		super(title);
	}

	/**
	 * The steps run in a fixed order: inputs first, because buildTransfer needs their row metas
	 * keyed by number, and the transferMap field is assigned before buildOutput reads it. Empty
	 * JSON marks a null job with a localized title and returns before anything is parsed.
	 */
	@Override
	public void buildFromJson(String json, final FuncEnv[] envs) {
        if (StringUtils.isEmpty(json)) {
            setNullJob(true);
            setTitle(ResManager.loadKDString("空任务","DAGTree_1","epm-epml-business",new Object[0]));
            return;
        }

        JSONObject jsonObject = JSON.parseObject(json);
        buildConfig(jsonObject);

        Map<String, RowMeta> rowMetaMap = buildInput(jsonObject, envs);

        // 转换计算
        this.transferMap = buildTransfer(jsonObject, rowMetaMap);

        // 输出计算
        buildOutput(jsonObject, transferMap);
    }

    /**
     * Fails when "transfers" is missing or empty. Each parent that is an input number sets the
     * transfer's input number and adds the transfer to entrances. Every parent, input or not, gets
     * setRelationship and extendsRowMeta. A transfer with two input parents is added to entrances
     * twice. Its input number ends up as the last such parent in HashSet order, which is
     * unspecified.
     */
    public Map<String, TransferNode> buildTransfer(JSONObject jsonObject, Map<String, RowMeta> inMetaMap) {
		JSONArray transArray = jsonObject.getJSONArray("transfers");

		if (null == transArray || transArray.isEmpty()) {
			throw new KDBizException(ResManager.loadKDString("创建转换流程失败：转换算子列表为空。", "QueryDAGTree_1", "epm-epml-business", new Object[0]));
		}

		// This local map, not the transferMap field, is filled and returned; buildFromJson stores
		// the result in the field.
		Map<String, TransferNode> TransferMap = toTransferMap(transArray);

		int size = transArray.size();
		// Each call replaces the entrance list; the capacity is only a sizing hint, since one
		// transfer may be added more than once.
		entrances = new ArrayList<>(size);
		for (int i = 0; i < size; ++i) {
			JSONObject obj = transArray.getJSONObject(i);
			String number = obj.getString("number");
			Set<String> parentSet = getParentSet(obj);

			if (!parentSet.isEmpty()) {
				for (String parent : parentSet) {
					if (inMetaMap.containsKey(parent)) {
						TransferMap.get(number).setInputNumber(parent);
						entrances.add(TransferMap.get(number));
					}

					// 通过父级算子关系，设置子级算子的上级引用
					setRelationship(number, TransferMap, parent);

					// When the parent is another transfer rather than an input, inMetaMap has no
					// entry and null is passed as the row meta.
					extendsRowMeta(number, TransferMap, parent, inMetaMap.get(parent));
				}
			} else if (TransferMap.get(number).getType() == TransferTypeEnum.JOIN) {
				entrances.add(TransferMap.get(number));
			}
		}

		return TransferMap;
	}

	/**
	 * Returns the internal list itself, which is null until buildTransfer has run.
	 */
	public List<TransferNode> getEntrances() {
		return entrances;
	}

	@Override
	public Map<String, TransferNode> buildTransfer(final JSONObject jsonObject, final RowMeta inMeta) {
		// Join类型DAG不使用该方法创建转换
		return null;
	}

    /**
     * Reads input.sources and, for each entry, resolves its type and converts "params" into the
     * matching node class. It then validates the node, takes its number from the entry and builds
     * its row meta. The node is added to the inherited inputs list, and the returned map is keyed
     * by node number.
     */
    private Map<String, RowMeta> buildInput(JSONObject jsonObject, final FuncEnv[] envs) {
		// 创建输入流程
		JSONObject inputObj = jsonObject.getJSONObject("input");
		JSONArray srcObj = inputObj.getJSONArray("sources");
		InputTypeEnum inputType;
        DbInputNode dbInput;
        JdbcInputNode jdbcInput;
        OrmInputNode ormInput;
        OlapInputNode olapInput;
        ModelInputNode modelInput;
        MDDStreamInputNode mddStreamInput;
        DBStreamInputNode dbStreamInput;
        RandomStreamInputNode randomStreamInput;
        RowInputNode rowInput;
        Map<String, RowMeta> rowMetaMap = new HashMap<>();

        // Stays null when no envs are given (null or empty), so parameter resolution then gets a
        // null map.
        Map<String, FuncEnv> FuncEnvMap = null;
        // Later keys overwrite earlier ones if two envs share a key.
        if (null != envs && envs.length > 0) {
            FuncEnvMap = new HashMap<>(envs.length);
            for (FuncEnv env : envs) {
                FuncEnvMap.put(env.getKey(), env);
            }
        }

        // With no sources, an empty map is returned and setInputs is not called, so the inherited
        // inputs list is left as it was.
        if (null == srcObj || srcObj.isEmpty()) {
            return rowMetaMap;
		}

		int size = srcObj.size();
		setInputs(new ArrayList<>(size));
		for (int i = 0; i < size; ++i) {
			JSONObject obj = srcObj.getJSONObject(i);
			// Types with no case below fall to default and are skipped: they add no input and no
			// row meta.
			inputType = InputTypeEnum.getBy(obj.getString("type"));
			switch (inputType) {
				case ORM:
					// 创建Orm输入节点
					ormInput = ScheduleUtils.getFromJSONObjectProperty(obj, "params", OrmInputNode.class);
					// A null result from the params conversion skips the entry without error.
					if (null != ormInput) {
						ormInput.setNumber(obj.getString("number"));
						ormInput.setFilters(ScheduleUtils.jsonObjectToQFilters(obj.getJSONObject("params"), "filters", null, null));
						rowMetaMap.put(ormInput.getNumber(), ormInput.buildRowMeta(obj));
						getInputs().add(ormInput);
					}
					break;

				case DB:
					// 创建DbInput输入节点
					dbInput = ScheduleUtils.getFromJSONObjectProperty(obj, "params", DbInputNode.class);
					if (null != dbInput) {
						// The prefix check needs a lowercase "select " with a trailing space at
						// position 0, so "  select a from t" or "select\na" is rejected.
						// Locale.ROOT keeps the lowering independent of the default locale.
						if (StringUtils.isEmpty(dbInput.getSql())) {
                                throw new KDBizException(ResManager.loadKDString("DbInput类似算子的SQL配置不能为空。", "DAGTree_4", "epm-epml-business", new Object[0]));
                        } else if (!dbInput.getSql().toLowerCase(Locale.ROOT).startsWith("select ")) {
                            throw new KDBizException(ResManager.loadKDString("DbInput类似算子的只支持SELECT查询。", "DAGTree_5", "epm-epml-business", new Object[0]));
                        }

                        dbInput.setNumber(obj.getString("number"));

                          // Positional query parameters come from params.params; each entry is
                          // resolved against the env map in order, so two entries give an
                          // Object[2] with matching indices.
                          JSONArray jsonArray = obj.getJSONObject("params").getJSONArray("params");
                            if (null != jsonArray && !jsonArray.isEmpty()) {
                                int pSize = jsonArray.size();
                                Object[] params = new Object[pSize];
                                for (int j = 0; j < pSize; j++) {
                                    params[j] = ScheduleUtils.getParamValue(jsonArray.getJSONObject(j), FuncEnvMap);
                                }
                                dbInput.setParams(params);
                            }

						rowMetaMap.put(dbInput.getNumber(), dbInput.buildRowMeta(obj));
						getInputs().add(dbInput);
					}
					break;

				case JDBC:
					// 创建JdbcInput输入节点
					jdbcInput = ScheduleUtils.getFromJSONObjectProperty(obj, "params", JdbcInputNode.class);
					if (null != jdbcInput) {
                        if (StringUtils.isEmpty(jdbcInput.getSql())) {
                                throw new KDBizException(ResManager.loadKDString("JdbcInput类似算子的SQL配置不能为空。", "DAGTree_6", "epm-epml-business", new Object[0]));
                            } else if (!jdbcInput.getSql().toLowerCase(Locale.ROOT).startsWith("select ")) {
                                throw new KDBizException(ResManager.loadKDString("JdbcInput类似算子的只支持SELECT查询。", "DAGTree_7", "epm-epml-business", new Object[0]));
                            }

                            jdbcInput.setNumber(obj.getString("number"));

                            JSONArray jsonArray = obj.getJSONObject("params").getJSONArray("params");
                            if (null != jsonArray && !jsonArray.isEmpty()) {
                                int pSize = jsonArray.size();
                                Object[] params = new Object[pSize];
                                for (int j = 0; j < pSize; j++) {
                                    params[j] = ScheduleUtils.getParamValue(jsonArray.getJSONObject(j),FuncEnvMap);
                                }
                            jdbcInput.setParams(params);
                        }

                            JSONObject config = obj.getJSONObject("config");
                            if (null != config) {
                                // The entry's "config" object is copied into a new map as the link
                                // configuration.
                                jdbcInput.setLinkCfg(new HashMap<>(config));
                            }

                            rowMetaMap.put(jdbcInput.getNumber(), jdbcInput.buildRowMeta(obj));
						getInputs().add(jdbcInput);
					}
					break;

				case MODEL:
					// 创建ModelInput输入节点
					modelInput = ScheduleUtils.getFromJSONObjectProperty(obj, "params", ModelInputNode.class);
					if (null != modelInput) {
                        // The model value must be at least 1, so an unset 0 or any negative value
                        // is rejected.
                        if (modelInput.getModel() < 1) {
                                throw new KDBizException(ResManager.loadKDString("ModelInput类似算子的model配置不能为空。", "DAGTree_8", "epm-epml-business", new Object[0]));
                            }

                            modelInput.setNumber(obj.getString("number"));

                            JSONArray jsonArray = obj.getJSONObject("params").getJSONArray("params");
                            if (null != jsonArray && !jsonArray.isEmpty()) {
                                int pSize = jsonArray.size();
                                Object[] params = new Object[pSize];
                                for (int j = 0; j < pSize; j++) {
                                    params[j] = ScheduleUtils.getParamValue(jsonArray.getJSONObject(j),FuncEnvMap);
                                }
                            modelInput.setParams(params);
                        }

                            JSONObject config = obj.getJSONObject("config");
                            if (null != config) {
                                modelInput.setLinkCfg(new HashMap<>(config));
                                // The SQL is built only when a config is present, and after the
                                // params have been set.
                                modelInput.buildSql();
                            }

                            rowMetaMap.put(modelInput.getNumber(), modelInput.buildRowMeta(obj));
						getInputs().add(modelInput);
					}
					break;

				case OLAP:
					// 创建OLAP输入节点
					olapInput = ScheduleUtils.getFromJSONObjectProperty(obj, "params", OlapInputNode.class);
					if (null != olapInput) {
						olapInput.setNumber(obj.getString("number"));
						rowMetaMap.put(olapInput.getNumber(), olapInput.buildRowMeta(obj));
						getInputs().add(olapInput);
					}
					break;

                case MDD_STREAM:
                    // 创建MDDStream输入节点
                    mddStreamInput = ScheduleUtils.getFromJSONObjectProperty(obj, "params", MDDStreamInputNode.class);
                    if (null != mddStreamInput) {
                        mddStreamInput.setNumber(obj.getString("number"));
                        // The stream inputs use the no-argument buildRowMeta, so their schema does
                        // not depend on the entry JSON.
                        rowMetaMap.put(mddStreamInput.getNumber(), mddStreamInput.buildRowMeta());
                        getInputs().add(mddStreamInput);
                    }
                    break;

                case DB_STREAM:
                    // 创建DBStream输入节点
                    dbStreamInput = ScheduleUtils.getFromJSONObjectProperty(obj, "params", DBStreamInputNode.class);
                    if (null != dbStreamInput) {
						// Route, table and condition are checked in that order, and only the first
						// missing one is reported.
						if (StringUtils.isEmpty(dbStreamInput.getRoute())) {
							throw new KDBizException(ResManager.loadKDString("请设置分库标识。", "JoinDAGTree_1", "epm-epml-business", new Object[0]));
						} else if (StringUtils.isEmpty(dbStreamInput.getTable())) {
							throw new KDBizException(ResManager.loadKDString("请设置数据表名称。", "JoinDAGTree_2", "epm-epml-business", new Object[0]));
						} else if (StringUtils.isEmpty(dbStreamInput.getCondition())) {
							throw new KDBizException(ResManager.loadKDString("请设置查询条件。", "JoinDAGTree_3", "epm-epml-business", new Object[0]));
                        }

                        dbStreamInput.setNumber(obj.getString("number"));

                        JSONArray jsonArray = obj.getJSONObject("params").getJSONArray("params");
                        if (null != jsonArray && !jsonArray.isEmpty()) {
                            int pSize = jsonArray.size();
                            Object[] params = new Object[pSize];
                            for (int j = 0; j < pSize; j++) {
                                params[j] = ScheduleUtils.getParamValue(jsonArray.getJSONObject(j), FuncEnvMap);
                            }
                            dbStreamInput.setParams(params);
                        }

                        rowMetaMap.put(dbStreamInput.getNumber(), dbStreamInput.buildRowMeta());
                        getInputs().add(dbStreamInput);
                    }
                    break;

                case RANDOM_STREAM:
                    // 创建 RandomStream 输入节点
                    randomStreamInput = ScheduleUtils.getFromJSONObjectProperty(obj, "params", RandomStreamInputNode.class);
                    if (null != randomStreamInput) {
                        randomStreamInput.setNumber(obj.getString("number"));

                        // Each key of params.values must hold a JSON array, which becomes an
                        // Object[]: {"a":[1,2]} maps "a" to [1, 2].
                        JSONObject jsonObj = obj.getJSONObject("params").getJSONObject("values");
                        if (null != jsonObj && !jsonObj.isEmpty()) {
                            Map<String, Object[]> values = new HashMap<>(jsonObj.size());
                            jsonObj.forEach((k, v) -> {
                                JSONArray arr = (JSONArray) v;
                                values.put(k, arr.toArray());
                            });

                            randomStreamInput.setValues(values);
                        }

                        rowMetaMap.put(randomStreamInput.getNumber(), randomStreamInput.buildRowMeta(obj));
                        getInputs().add(randomStreamInput);
                    }
                    break;

                case ROW:
                    // 创建Row输入节点
                    rowInput = ScheduleUtils.getFromJSONObjectProperty(obj, "params", RowInputNode.class);
                    if (null != rowInput) {
                        rowInput.setNumber(obj.getString("number"));
                        List<Row> rows = null;
                        // Rows come from an env whose key is ROW_INPUT_KEY and whose value is a
                        // List. If several match, the last one wins; if none match, the rows stay
                        // null.
                        for (FuncEnv env : null == envs ? new FuncEnv[0] : envs) {
                            if (FuncEnv.ROW_INPUT_KEY.equals(env.getKey()) && env.getValue() instanceof List) {
                                rows = (List<Row>) env.getValue();
                            }
                        }

                        rowInput.setRows(rows);
                        rowMetaMap.put(rowInput.getNumber(), rowInput.buildRowMeta(obj));

                        getInputs().add(rowInput);
                    }
                    break;

                default:
                    break;
            }
        }

        return rowMetaMap;
    }

	/**
	 * Accepts "parent" either as a JSON array of numbers or as a single string. When reading it as
	 * an array throws, the catch adds the raw string value instead. A missing parent gives an
	 * empty set, and repeated parents collapse into one.
	 */
	private Set<String> getParentSet(JSONObject obj) {
		Set<String> rs = new HashSet<>(4);

		try {
			// 转换算子的父级算子列表
			JSONArray array = obj.getJSONArray("parent");

			if (null != array && !array.isEmpty()) {
				for (Object o : array) {
					rs.add((String) o);
				}
			}
		} catch (Exception e) {
			rs.add(obj.getString("parent"));
		}
		return rs;
	}
}
