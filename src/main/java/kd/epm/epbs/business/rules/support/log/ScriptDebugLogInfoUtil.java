/*
 * Collects script debug and log messages in ThreadCache lists keyed by a rule or business model
 * id, then joins them back into text. debug and log both append through addInfo, which first turns
 * script objects, maps and arrays into strings. formatDebugLogInfo returns every entry for a key,
 * while getLogLevelInfoByBusinessModelId keeps only LOG entries.
 */
package kd.epm.epbs.business.rules.support.log;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;

import kd.bos.cache.ThreadCache;

import org.mozilla.javascript.NativeObject;

public class ScriptDebugLogInfoUtil {

	private static BizRuleDebugLogInfo newLogInfo(BizRuleDebugLogInfoEnum level, String info) {
		return new BizRuleDebugLogInfo(level, info);
	}

	public static void debug(String bizModelId, Object info) {
		addInfo(bizModelId, BizRuleDebugLogInfoEnum.DEBUG, info);
	}

	public static void log(String key, Object info) {
		addInfo(key, BizRuleDebugLogInfoEnum.LOG, info);
	}

	private static void addInfo(String key, BizRuleDebugLogInfoEnum level, Object info) {
		List<BizRuleDebugLogInfo> infolist = getLogInfo(key);
		// A null message is stored as the text null and never reaches transObject.
		infolist.add(newLogInfo(level, info==null?"null":transObject(info)));
	}

	/**
	 * Recursive: keys and values of Rhino NativeObjects and HashMaps, subclasses such as
	 * LinkedHashMap included, become strings first, so a nested map appears as a quoted JSON
	 * string inside the outer JSON; arrays become text like [1, a, null]; anything else uses
	 * toString.
	 */
	private static String transObject(Object info) {
		if(info instanceof NativeObject) {
			NativeObject nativeObject = (NativeObject)info;
			JSONObject jsonObject = new JSONObject();
			for(Map.Entry<Object, Object> entry :nativeObject.entrySet()) {
				jsonObject.put(transObject(entry.getKey()),transObject(entry.getValue()));
			}
			return jsonObject.toJSONString();
		} else if(info instanceof HashMap) {
			JSONObject jsonObject = new JSONObject();
			HashMap<Object,Object> map = (HashMap)info;
			for(Map.Entry<Object, Object> entry : map.entrySet()) {
				jsonObject.put(transObject(entry.getKey()),transObject(entry.getValue()));
			}
			return jsonObject.toJSONString();
		} else if (info instanceof Object[]) {
			StringBuilder stringBuilder = new StringBuilder("[");
			StringJoiner sj = new StringJoiner(", ");
			for (Object o : (Object[]) info) {
				sj.add(transObject(o));
			}
			stringBuilder.append(sj).append("]");
			return stringBuilder.toString();
		}
		return info==null?"null":info.toString();
	}

	public static List<BizRuleDebugLogInfo> getLogInfo(String key) {
		// Fetches the list for the key from ThreadCache, with ArrayList::new as the supplier when
		// none is cached, so callers append straight to the returned list.
		return  (List<BizRuleDebugLogInfo>)ThreadCache.get(key,ArrayList::new);
	}

	public static String formatDebugLogInfo(String ruleId) {
		List<BizRuleDebugLogInfo> debugLogInfos = (List<BizRuleDebugLogInfo>)ThreadCache.get(ruleId,ArrayList::new);
		StringJoiner stringJoiner = new StringJoiner(System.lineSeparator());
		debugLogInfos.forEach(logInfo->stringJoiner.add(logInfo.getInfo()));
		return stringJoiner.toString();
	}

	public static String getLogLevelInfoByBusinessModelId(long businessModelId) {
		// The numeric id is turned into its decimal string, so entries must have been logged under
		// that same text; e.g. 42 reads the key "42".
		List<BizRuleDebugLogInfo> debugLogInfos = getLogInfo(businessModelId + "");
		StringJoiner stringJoiner = new StringJoiner(System.lineSeparator());
		debugLogInfos.stream().
				filter(logInfo->logInfo.getLevel()==BizRuleDebugLogInfoEnum.LOG)
				.forEach(logInfo->stringJoiner.add(logInfo.getInfo()));
		return stringJoiner.toString();
	}
}
