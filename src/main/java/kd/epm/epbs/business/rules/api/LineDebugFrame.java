/*
 * Records which script lines produced each data change during a debug rule run. Rhino calls
 * onLineChange as execution reaches each new line, and all state lives in the thread cache:
 * debugId turns tracing on, debugLines holds the script source, RuleDataChanged marks a pending
 * change and debugLineNumber remembers the previous line. When a change is pending, the lines run
 * since that previous line become one trace entry appended to RuleDataValueMap. The other
 * callbacks do nothing.
 */
package kd.epm.epbs.business.rules.api;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;

import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.olap.dataSources.CommandInfo;
import kd.epm.epbs.business.datatrace.DataTraceUtils;
import kd.epm.epbs.business.datatrace.model.RuleTraceDesc;
import kd.epm.epbs.business.log.trace.OlapTraceServiceHelper;
import kd.epm.epbs.common.enums.EventTypeEnum;
import kd.epm.epbs.common.util.JSONUtils;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.debug.DebugFrame;

public class LineDebugFrame implements DebugFrame {

    private String sourceName;

    public LineDebugFrame(String sourceName) {
        this.sourceName = sourceName;
    }

    @Override
    public void onEnter(Context cx, Scriptable activation, Scriptable thisObj, Object[] args) {

    }

    @Override
    public void onLineChange(Context cx, int lineNumber) {
        // Nothing is recorded or remembered unless a debug id is in the thread cache; when a
        // change is pending, debugLines must also be present.
        if(ThreadCache.get("debugId") != null) {
            List<String> lines = (List) ThreadCache.get("debugLines");
            Object content = ThreadCache.get("RuleDataChanged");
            if (content != null){
                // With no previous line yet, the change stays pending until a later line, when a
                // start line exists.
                if (ThreadCache.get("debugLineNumber") != null) {
                    int last = (int) ThreadCache.get("debugLineNumber");
                    StringJoiner sj = new StringJoiner("\n");
                    for (int i = last; i < lineNumber; i++) {
                        String lineContent = lines.get(i - 1);
                        if (!lineContent.isEmpty() && !lineContent.trim().startsWith("//")) {
                            sj.add(lineContent);
                        }
                    }

                    // Clearing the flag means each change produces only one entry.
                    ThreadCache.remove("RuleDataChanged");

                    List<Map<String, Object>> list = (List<Map<String, Object>>) ThreadCache.get("RuleDataValueMap", () -> {
                        return new ArrayList<>(10);
                    });
                    Map<String, Object> valMap = new HashMap<>(16);
                    valMap.put("opname",EventTypeEnum.C1.getEventName());

                    RuleTraceDesc ruleTraceDesc = DataTraceUtils.getRuleTraceDesc(content);
                    ruleTraceDesc.setCode(sj.toString());
                    ruleTraceDesc.setRowNum(last);

                    valMap.put("opdesc", JSONUtils.toJson(ruleTraceDesc));
                    valMap.put("traceod",RequestContext.get().getTraceId());
                    valMap.put("eventtype",EventTypeEnum.C1.getType());
                    valMap.put("eventsourceid",OlapTraceServiceHelper.getRuleId());
                    valMap.put("opdate",new Date());
                    // OLAP commands with extension properties contribute their trace id; any other
                    // content is stored as the object itself.
                    if(content instanceof CommandInfo && ((CommandInfo) content).getExtProperties() != null){
                        valMap.put("olaptraceid", ((CommandInfo) content).getExtProperties().get("traceId"));
                    }else {
                        valMap.put("RuleDataObject",content);
                    }

                    valMap.put("bean", ThreadCache.get("RuleDataModelBean"));
                    ThreadCache.put("RuleDataValueMap",list);
                    list.add(valMap);

                }
            }
            // Runs on every line while debugging, so the next change is attributed starting from
            // this line.
            ThreadCache.put("debugLineNumber", lineNumber);
            // Only the first source name seen on this thread is kept.
            if (!ThreadCache.exists("sourceName")) {
                ThreadCache.put("sourceName", sourceName);
            }
        }
    }

    @Override
    public void onExceptionThrown(Context cx, Throwable ex) {

    }

    @Override
    public void onExit(Context cx, boolean byThrow, Object resultOrException) {

    }

    @Override
    public void onDebuggerStatement(Context cx) {

    }
}
