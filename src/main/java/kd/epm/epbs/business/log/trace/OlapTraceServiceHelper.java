/*
 * Keeps per-request trace state in OlapTraceLogCache, under keys made of a prefix plus the current
 * request's trace id. "toc" holds an OlapTraceLog with a unique id, extension info and caller
 * stack. "topc" holds a TraceOpLog that collects UI operation names, and "tooic" holds operation
 * type, target and record number. setTraceLog(CommandInfo) stamps an OLAP command with a trace id
 * and records the matching log, and the getters read these entries back for the current
 * RequestContext. The rule id uses the fixed key "ruleid", without a trace id.
 */
package kd.epm.epbs.business.log.trace;

import java.util.HashMap;
import java.util.List;
import java.util.Objects;

import kd.bos.context.RequestContext;
import kd.bos.log.api.AppLogInfo;
import kd.bos.olap.dataSources.CommandInfo;
import kd.bos.trace.util.TraceIdUtil;
import kd.bos.util.StringUtils;
import kd.epm.epbs.business.log.IOlapOpTarget;
import kd.epm.epbs.business.log.IOlapOpType;
import kd.epm.epbs.business.paramsetting.ParamSettingServiceHelper;
import kd.epm.epbs.business.rules.trace.TraceLogCache;
import kd.epm.epbs.common.apitest.ApiTest;
import kd.epm.epbs.common.apitest.ApiTestMethod;
import kd.epm.epbs.common.apitest.ApiTestParam;
import kd.epm.epbs.common.apitest.enums.ApiTestFeatureEnum;
import kd.epm.epbs.common.util.CollectionUtils;
import kd.epm.epbs.common.util.GlobalIdUtil;
import kd.epm.epbs.common.util.IDUtils;
import kd.epm.epbs.common.util.OperationLogUtil;

@ApiTest(value = "多维追溯日志接口", feature = ApiTestFeatureEnum.LOG)
public class OlapTraceServiceHelper {

    /* 缓存数据库操作日志 */
    public static final String TraceOlapCache = "toc";
    /**
     * Prefix for the accumulated UI operation log of a request.
     */
    public static final String TraceOpCache = "topc";
    public static final String TraceId = "traceId";
    public static final String ComCommand = "00000000";
    /**
     * Used as the whole key, so it is not scoped to a request's trace id.
     */
    public static final String RuleId = "ruleid";
    public static final String Uniqueid = "uniqueid";

    /**
     * Prefix for the operation type, target and record number of a request.
     */
    public static final String TraceOlapOpInfoCache="tooic";


    /**
     * 缓存操作类型等信息
     */
    @ApiTestMethod(value = "缓存操作类型等信息（操作、操作对象、操作对象记录编码）", test = false)
    public static void setTraceOpInfo(
            @ApiTestParam("操作") IOlapOpType opType,
            @ApiTestParam("操作对象") IOlapOpTarget opTarget,
            @ApiTestParam("操作对象记录编码") String opTargetNum){

        // The first call creates the entry; later calls merge into it, e.g. setTraceOpInfo(type,
        // target) followed by setTraceOpInfo("A01") keeps type and target and adds the number.
        String key = getOlapOpInfoCacheKey(RequestContext.get());
        if(!OlapTraceLogCache.exists(key)) {
            OlapTraceLogCache.put(key, new OlapTraceLog(opType, opTarget, opTargetNum));
        }else{
            OlapTraceLog traceLog=(OlapTraceLog)OlapTraceLogCache.get(key);
            // Only non-null type and target and a non-empty number overwrite stored values; if the
            // log has no op info yet, a new one is attached.
            if(null!=traceLog.getOlapOpInfo()){
                if(null!=opType) traceLog.getOlapOpInfo().setOpType(opType);
                if(null!=opTarget) traceLog.getOlapOpInfo().setOpTarget(opTarget);
                if(StringUtils.isNotEmpty(opTargetNum)) traceLog.getOlapOpInfo().setOpTargetNum(opTargetNum);
            }else{
                traceLog.setOlapOpInfo(new OlapOpInfo(opType, opTarget, opTargetNum));
            }

        }

    }


    /**
     * 缓存操作类型等信息（操作、操作对象）
     */
    @ApiTestMethod(value = "缓存操作类型等信息（操作、操作对象）", test = false)
    public static void setTraceOpInfo(
            @ApiTestParam("操作") IOlapOpType opType,
            @ApiTestParam("操作对象") IOlapOpTarget opTarget){
        setTraceOpInfo(opType, opTarget,null);
    }


    /**
     * 缓存操作类型等信息（操作对象记录编码）
     */
    @ApiTestMethod(value = "缓存操作类型等信息（操作对象记录编码）", test = false)
    public static void setTraceOpInfo(@ApiTestParam("操作对象记录编码") String opTargetNum){
        // Passing nulls keeps any type and target already stored.
        setTraceOpInfo(null, null,opTargetNum);
    }

    /**
     * 缓存追溯日志唯一标识
     * @param uniqueId 唯一ID
     * @param extInfo 扩展信息
     */
    @ApiTestMethod(value = "缓存追溯日志唯一标识", test = false)
    public static void setTraceLog(@ApiTestParam("日志唯一标识") Long uniqueId,
                                   @ApiTestParam("日志业务扩展信息") String extInfo){

        OlapTraceLog traceLog=new OlapTraceLog();
        traceLog.setUniqueId(uniqueId);
        traceLog.setExtInfo(extInfo);
        // Records a short form of the calling stack for later display.
        traceLog.setThreadTrace(getThreadTrace());

        // Cached only if the request has no log yet, so the first caller's id and extInfo are
        // kept.
        cacheOlapTraceLog(traceLog);

    }


    /**
     * 缓存并替换追溯日志唯一标识
     * @param uniqueId 唯一ID
     * @param extInfo 扩展信息
     */
    @ApiTestMethod(value = "缓存并替换追溯日志唯一标识", test = false)
    public static void setAndReplaceTraceLog(@ApiTestParam("日志唯一标识") Long uniqueId,
                                   @ApiTestParam("日志业务扩展信息") String extInfo) {

        // Unlike setTraceLog, this replaces the unique id on an existing entry; an existing
        // entry's extInfo is left unchanged.
        String key = getOlapCacheKey(RequestContext.get());
        OlapTraceLog traceLog=(OlapTraceLog)OlapTraceLogCache.get(key);
        if (traceLog==null) {
            traceLog=new OlapTraceLog();
            traceLog.setExtInfo(extInfo);
            traceLog.setThreadTrace(getThreadTrace());
        }
        // A missing id falls back to the request trace id converted by TraceIdUtil.hexToId.
        if (IDUtils.isNull(uniqueId)){
            uniqueId = TraceIdUtil.hexToId(RequestContext.get().getTraceId());
        }
        // The cache is written only when the id actually changes.
        if (!Objects.equals(traceLog.getUniqueId(),uniqueId)) {
            traceLog.setUniqueId(uniqueId);
            OlapTraceLogCache.put(key, traceLog);
        }
    }

    public static void setTraceLog(@ApiTestParam(value = "多维指令") CommandInfo commandInfo){

        if(commandInfo.getExtProperties()==null){
            commandInfo.setExtProperties(new HashMap<>());
        }

        Long ruleId=getRuleId();
        // Looks up the unique id under "uniqueid" in TraceLogCache, with a supplier that generates
        // a global long id.
        String uniqueid=TraceLogCache.get(Uniqueid,()->String.valueOf(GlobalIdUtil.genGlobalLongId()));
        // The command carries the id in its ext properties under "traceId".
        commandInfo.getExtProperties().put(TraceId, uniqueid);
        // The current rule id, as text, becomes the log's extInfo; an existing log for the request
        // is not overwritten.
        OlapTraceServiceHelper.setTraceLog(Long.parseLong(uniqueid), null!=ruleId?ruleId.toString():null);
    }

    /**
     * 缓存界面操作日志集合
     */
    @ApiTestMethod(value = "缓存界面操作日志集合", test = false)
    public static void setTraceLog(@ApiTestParam("操作日志集合") List<AppLogInfo> applogInfos){
        // A null or empty list records nothing.
        if(CollectionUtils.isEmpty(applogInfos)){
            return;
        }
        applogInfos.forEach(e->{
            setTraceLog(e);
        });
    }

    /**
     * 缓存界面操作日志
     */
    @ApiTestMethod(value = "缓存界面操作日志", test = false)
    public static void setTraceLog(@ApiTestParam("操作日志") AppLogInfo applogInfo){
        if(null==applogInfo){
            return;
        }
        String key = getOpCacheKey(RequestContext.get());
        TraceOpLog log=new TraceOpLog();

        // The first operation of a request sets name, description and date; each later one appends
        // ";" plus its name, e.g. "desc-of-Save;Submit".
        if(OlapTraceLogCache.exists(key)){
            TraceOpLog info= (TraceOpLog)OlapTraceLogCache.get(key);
            info.setOpdesc(info.getOpdesc()+";"+ applogInfo.getOpName());
            log=info;
        }else{
            String opDescription= OperationLogUtil.getOpDescription(applogInfo);
            log.setOpname(applogInfo.getOpName());
            log.setOpdesc(opDescription);
            log.setOpdate(applogInfo.getOpTime());
        }

        // Written back in both cases.
        OlapTraceLogCache.put(key, log);

    }

    /**
     * Does nothing if the request already has a log; a null log is replaced by an empty one, and a
     * missing id is filled from the request trace id.
     */
    private static void cacheOlapTraceLog(OlapTraceLog traceLog){
        String key = getOlapCacheKey(RequestContext.get());
        if(!OlapTraceLogCache.exists(key)) {
            if (null == traceLog) {
                traceLog = new OlapTraceLog();
            }
            if (IDUtils.isNull(traceLog.getUniqueId())){
                traceLog.setUniqueId(TraceIdUtil.hexToId(RequestContext.get().getTraceId()));
            }
            OlapTraceLogCache.put(key, traceLog);
        }
    }

    /**
     * E.g. trace id "abc" gives the key "tocabc".
     */
    static String getOlapCacheKey(RequestContext ctx){
        return TraceOlapCache + ctx.getTraceId();
    }

    static String getOpCacheKey(RequestContext ctx){
        return TraceOpCache + ctx.getTraceId();
    }

    static String getOlapOpInfoCacheKey(RequestContext ctx){
        return TraceOlapOpInfoCache + ctx.getTraceId();
    }


    /**
     * Frames start at index 2 to skip getStackTrace and this method itself, and frames of this
     * class are also skipped.
     */
    private static String getThreadTrace(){
        StringBuilder traceInfo = new StringBuilder(500);
        StackTraceElement[] lvStacks = Thread.currentThread().getStackTrace();
        String appPackagePath = "";

        int size = lvStacks.length;
        for(int i=2;i<size;i++) {
            String msg = lvStacks[i].toString();
            if (!msg.contains(OlapTraceServiceHelper.class.getSimpleName())){
                if (StringUtils.isEmpty(appPackagePath)) {
                    // The package prefix runs to the first "." after index 3, e.g.
                    // "kd.epm.x.Foo.bar(Foo.java:10)" gives "kd.epm.", and only frames with that
                    // prefix are kept.
                    appPackagePath = msg.substring(0, msg.indexOf(".",3) + 1);
                }
                if (msg.contains(appPackagePath)) {
                    String[] ss = msg.split("\\.");
                    // Keeps the last two dot-separated parts, e.g. "kd.epm.x.Foo.bar(Foo.java:10)"
                    // becomes "bar(Foo.java:10)".
                    msg=ss[ss.length-2]+"."+ss[ss.length-1];
                    traceInfo.append(i== 0 ? msg : "  " + msg);
                    if (i<(size-1)){
                        traceInfo.append("\n");
                    }
                    // Checked after appending, so the text can run slightly past 500 characters.
                    if (traceInfo.length()>500){
                        break;
                    }
                }
            }
        }
        return traceInfo.toString();
    }

    @ApiTestMethod("追溯日志是否开启（参数：P004）")
    public static boolean isTrace(){
        // Reads the P004 switch from the parameter settings.
        return  ParamSettingServiceHelper.getBoolean(0l,"P004");
    }

    /**
     * Returns null when the request has no op info entry.
     */
    public static OlapOpInfo getOlapOpInfo(){
        OlapTraceLog traceOpInfo=(OlapTraceLog)OlapTraceLogCache.get(getOlapOpInfoCacheKey(RequestContext.get()));
        return null!=traceOpInfo?traceOpInfo.getOlapOpInfo():null;
    }

    public static Long getOlapTraceId(){
        OlapTraceLog traceOpInfo=(OlapTraceLog)OlapTraceLogCache.get(getOlapCacheKey(RequestContext.get()));
        return null!= traceOpInfo?traceOpInfo.getUniqueId():null;
    }


    /**
     * Read by setTraceLog(CommandInfo); removeRuleId clears it.
     */
    public static void setRuleId(Long ruleId){
        OlapTraceLogCache.put(RuleId,ruleId);
    }

    public static void removeRuleId(){
        OlapTraceLogCache.remove(RuleId);
    }

    public static Long getRuleId(){
        return (Long)OlapTraceLogCache.get(RuleId);
    }

}
