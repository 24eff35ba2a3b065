/*
 * Turns save and rule-run information into trace data in three ways: a short readable rule
 * description from an OLAP batch command, header maps in the key layout
 * DataTraceHelper.saveDataTraceLog reads, and a TraceInfoParam for DataTraceHelper.buildTraceInfo.
 */
package kd.epm.epbs.business.datatrace;

import com.google.common.base.Joiner;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;

import kd.bos.olap.dataSources.AbstractLambdaExpressionItem;
import kd.bos.olap.dataSources.BatchCommandInfo;
import kd.bos.olap.dataSources.CommandInfo;
import kd.bos.olap.dataSources.ComputingCommandInfo;
import kd.bos.olap.dataSources.DimensionFilterItem;
import kd.bos.olap.dataSources.IExpressionItem;
import kd.bos.olap.dataSources.Level;
import kd.bos.olap.dataSources.SaveCommandInfo;
import kd.epm.epbs.business.datatrace.model.RuleTraceDesc;
import kd.epm.epbs.business.datatrace.model.TraceInfoParam;
import kd.epm.epbs.business.mservice.EPDMCUDRequest;
import kd.epm.epbs.business.relation.model.RdSaveComInfo;
import kd.epm.epbs.common.util.JSONUtils;
import kd.epm.epbs.common.util.LongUtil;

public class DataTraceUtils {

    /**
     * Only a BatchCommandInfo fills the result, and only from its first level's first command,
     * which is cast to ComputingCommandInfo. Any other input returns an empty description. Each
     * expression item becomes "left=expression".
     */
    public static RuleTraceDesc getRuleTraceDesc(Object object) {
        RuleTraceDesc ruleTraceDesc = new RuleTraceDesc();
        if (object instanceof BatchCommandInfo) {
            BatchCommandInfo bci = (BatchCommandInfo) object;
            List<Level> levels = bci.getLevels();
            if (!levels.isEmpty()) {
                Level level = levels.get(0);
                List<CommandInfo> commands = level.getCommands();
                if (!commands.isEmpty()) {
                    ComputingCommandInfo commandInfo = (ComputingCommandInfo) commands.get(0);
                    List<DimensionFilterItem> filter = commandInfo.getFilter();
                    List<IExpressionItem> expressionItems = commandInfo.getExpressionItems();
                    String[] array = expressionItems.stream().map(item -> {
                        AbstractLambdaExpressionItem item1 = (AbstractLambdaExpressionItem) item;
                        return item1.getExpressLeft() + "=" + item1.getExpression();
                    }).toArray(String[]::new);
                    StringJoiner sj = new StringJoiner("\n");
                    // One scope line per filter that has values, showing at most the first five.
                    // For example, Entity with values [a,b,c,d,e,f] becomes
                    // "Entity.in(a,b,c,d,e)"; a filter with no values is left out.
                    for (DimensionFilterItem item : filter) {
                        List<String> values = item.getValues();
                        if (!values.isEmpty()) {
                            if (values.size() > 5) {
                                values = values.subList(0, 5);
                            }
                            String numStr = Joiner.on(",").join(values);
                            sj.add(item.getName() + ".in(" + numStr + ")");
                        }
                    }
                    ruleTraceDesc.setScope(sj.toString());
                    ruleTraceDesc.setExps(array);
                }
            }

        } else if (object instanceof SaveCommandInfo) {

        }
        return ruleTraceDesc;
    }


    /**
     * Yields at most one delete map and one create map, in the order their action first appears in
     * the request list, then one map carrying fieldsMap when the update map is non-empty. None of
     * the maps holds a user, trace id or olaptraceid, so the save step falls back to its defaults
     * for those.
     */
    public static List<Map<String, Object>> getTraceLogInfo(
            List<EPDMCUDRequest> request,
            RdSaveComInfo rdSaveComInfo) {

        List<Map<String, Object>> traceLogs = new ArrayList<>(10);
        boolean dleAction = false;
        boolean addAction = false;
        for (EPDMCUDRequest req : request) {
            if (!dleAction && "D".equals(req.getAction())) {
                Map<String, Object> valMap = getValMap(rdSaveComInfo);
                traceLogs.add(valMap);
                dleAction = true;
            }
            if (!addAction && "C".equals(req.getAction())) {
                Map<String, Object> valMap = getValMap(rdSaveComInfo);
                // The create map carries the log id, so the saved header takes that id instead of
                // a generated one.
                valMap.put("id", LongUtil.toLong(rdSaveComInfo.getLogId()));
                traceLogs.add(valMap);
                addAction = true;
            }

        }

        if (rdSaveComInfo.getUpdateFieldMap() != null && !rdSaveComInfo.getUpdateFieldMap().isEmpty()) {
            Map<String, Object> valMap1 = getValMap(rdSaveComInfo);
            valMap1.put("fieldsMap", rdSaveComInfo.getUpdateFieldMap());
            traceLogs.add(valMap1);
        }
        return traceLogs;
    }

    /**
     * Each call builds a fresh map with a new op date; opdesc is serialized to JSON only when
     * present.
     */
    private static Map<String, Object> getValMap(RdSaveComInfo rdSaveComInfo) {
        Map<String, Object> valMap = new HashMap<>(16);
        valMap.put("opname", rdSaveComInfo.getOpName());
        valMap.put("eventtype", rdSaveComInfo.getEventTypeEnum().getType());
        valMap.put("eventsourceid", rdSaveComInfo.getSourceId());
        valMap.put("opdate", new Date());
        if (rdSaveComInfo.getOpDesc() != null) {
            valMap.put("opdesc", JSONUtils.toJson(rdSaveComInfo.getOpDesc()));
        }
        return valMap;
    }

    /**
     * Returns null without an event type, because buildTraceInfo needs one; buildTraceInfoList
     * drops such nulls.
     */
    public static TraceInfoParam getTraceInfoParam(RdSaveComInfo saveComInfo) {
        if (saveComInfo.getEventTypeEnum() == null) {
            return null;
        }
        TraceInfoParam param = new TraceInfoParam(saveComInfo.getEventTypeEnum());
        param.setOpName(saveComInfo.getOpName());
        param.setUpdateFieldMap(saveComInfo.getUpdateFieldMap());
        param.setSourceId(saveComInfo.getSourceId());
        if (saveComInfo.getOpDesc() != null) {
            param.setOpDesc(saveComInfo.getOpDesc());
        }
        return param;
    }
}
