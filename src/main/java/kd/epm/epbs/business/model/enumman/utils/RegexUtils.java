/*
 * Recognizes and splits enum item references typed as text, in two forms: a bracketed list using !
 * within entries and ; between them, or a plain list using @ within entries and commas between
 * them.
 */
package kd.epm.epbs.business.model.enumman.utils;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.epm.epbs.common.util.StringUtils;

/**
 * 正则相关工具类
 */
public class RegexUtils {

	// 是否输入框模式正则
	public static final String INPUT_REGEX = "^\\[[\\s\\S]+\\]$";
	
	//枚举Excel导入时的value的正则判断规则
	public static final String NEW_INPUT_REGEX="[A-Za-z0-9]+@[A-Za-z0-9\\\\._$]+";

	// 枚举项表名及成员分隔正则
	public static final String FORMAT_REGEX = "[\u4E00-\\u9FA5\\w\\-.]+![\u4E00-\\u9FA5\\w\\-.]+";

	// 分割符
	public static final String SPLIT_FLAG = "!";
	
	//excel导入时，value的连接符
	public static final String NEW_SPLIT_FLAG="@";

	// 分割结束符
	public static final String SPLIT_FLAG_END = ";";
	
	//excel导入时，value的分割符
	public static final String NEW_SPLIT_FLAG_END = ",";

	/**
	 * 是输入框模式校验
	 */
	public static boolean isMatches(String input) {
		return isMatches(INPUT_REGEX, input);
	}

	/**
	 * 输入框模式校验
	 */
	public static boolean isMatches(String regex, String input) {
		// Pattern.matches succeeds only when the whole input matches, not just a part of it.
		return Pattern.matches(regex, input);
	}

	private static final String[] _EMPTY_STR_ARRAY = new String[0];

	/**
	 * 解析输入框模式，返回枚举项表、枚举项组
	 */
	public static String[] resolveInput(String input) {
		if (StringUtils.isNotEmpty(input)) {
			//如果是[模型编码!枚举项编码;]或者[模型编码!枚举项编码]的模式
			if (input.indexOf(SPLIT_FLAG.charAt(0)) > -1 && RegexUtils.isMatches(input)) {
				// Strips the surrounding brackets and splits on ;. Example: "[m1!e1;m2!e2;]" gives
				// "m1!e1" and "m2!e2"; the trailing ; adds no empty element because split drops
				// trailing empty strings.
				return input.substring(1, input.length() - 1).split(SPLIT_FLAG_END);
			}else {
				//如果是模型编码@枚举项编码或者模型编码@枚举项编码,模型编码@枚举项编码这种模式
				List<String> viewList=regexMatch(input,NEW_INPUT_REGEX);
				// A single @ match anywhere in the input is enough; the whole input is then split
				// on commas without checking each part. Example: "m1@e1,m2@e2" gives "m1@e1" and
				// "m2@e2".
				if(!viewList.isEmpty())
					return input.split(NEW_SPLIT_FLAG_END);
			}
		}
		// Returned for null, empty or unrecognized input; it has zero length, so sharing one
		// instance cannot leak changes.
		return _EMPTY_STR_ARRAY;
	}
	
    public static List<String> regexMatch(String source, String pattern){
        List<String> result = new ArrayList<>();
        Pattern pt = Pattern.compile(pattern);
        Matcher  mc = pt.matcher(source);
        // Collects each match, trimmed, in the order found; the pattern is compiled again on every
        // call.
        while (mc.find()){
            String tmp = mc.group().trim();
            result.add(tmp);
        }
        return result;
    }
    
    /**
     * 是否只包括字母、数字
     */
    public static boolean isOnlyNumberAndString(String input){
    	return Pattern.matches("^[A-Za-z0-9]+$", input);
    }
}
