/*
 * Evaluates one filter operator between a cell value and a comparison value. matchSuite converts
 * the cell to the column's data type with trans2GivenDataType and then dispatches on the operator
 * text to a handler. The comparison value is expected to be converted already, and to be a Set for
 * in and not in. Equality and ordering use compareTo, so both sides must be mutually comparable.
 * The comparison handlers answer false when a side is null, and their negations turn that into
 * true.
 */
package kd.epm.epbs.business.relation.storage.filter;

import java.math.BigDecimal;
import java.text.ParseException;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import kd.bos.cache.ThreadCache;
import kd.epm.epbs.common.enums.BizModelErDataTypeEnum;
import kd.epm.epbs.common.log.EpbsLogFactory;
import kd.epm.epbs.common.log.WatchLogger;
import kd.epm.epbs.common.util.DateTimeUtils;
import kd.epm.epbs.common.util.OlapDateUtils;
import kd.epm.epbs.common.util.StringUtils;

/**
 * @Description 小数和日期比较
 *
 */
public final class DataCompareUtils {

	private static WatchLogger logger = EpbsLogFactory.getWatchLogInstance(true,DataCompareUtils.class);

	public static boolean matchSuite(Object orginalVal, Object cpValue, String qcp, BizModelErDataTypeEnum dataTypeEnum) {

		orginalVal = trans2GivenDataType(orginalVal,dataTypeEnum);
		switch (qcp) {
			case "=":
				return handleEquals(orginalVal, cpValue,dataTypeEnum);
			case ">=":
				return handleLargeEquals(orginalVal, cpValue,dataTypeEnum);
			case ">":
				return handleLargethan(orginalVal,cpValue,dataTypeEnum);
			case "<=":
				return handleLessEquals(orginalVal,cpValue,dataTypeEnum);
			case "<":
				return handleLessthan(orginalVal,cpValue,dataTypeEnum);
			case "!=":
			case "<>":
				return handleNotEquals(orginalVal,cpValue,dataTypeEnum);
			case "is null":
				return handleIsNull(orginalVal,cpValue,dataTypeEnum);
			case "is not null":
				return handleIsNotNull(orginalVal,cpValue,dataTypeEnum);
			case "like":
				return handleLike(orginalVal,cpValue,dataTypeEnum);
			case "not like":
				return handleNotLike(orginalVal,cpValue,dataTypeEnum);
			case "in":
				return handleIn(orginalVal, (Set<Object>)cpValue,dataTypeEnum);
			case "not in":
				// A null cell is not in the set, so "not in" accepts it.
				return !handleIn(orginalVal, (Set<Object>)cpValue,dataTypeEnum);
			default:
				// Any other operator text is rejected, including a different case such as "IN",
				// because the switch matches exact strings.
				throw new RuntimeException("measure filter not support qcp type:"+qcp);
		}
	}

	public static Set<Object> trans2Set(Object cpValue,BizModelErDataTypeEnum dataTypeEnum) {
		HashSet<Object> set = new HashSet<>(8);
		// Accepts a Collection, an Object[] or a single value, and converts each element. For
		// example, the array {"1","1.0"} on a digital type gives two entries, BigDecimal 1 and
		// 1.0, because HashSet compares with equals.
		if(cpValue instanceof Collection) {
			for(Object o:(Collection<?>)cpValue) {
				set.add(trans2GivenDataType(o,dataTypeEnum));
			}
		}else if(cpValue.getClass().isArray()) {
			for(Object o:(Object[])cpValue) {
				set.add(trans2GivenDataType(o,dataTypeEnum));
			}
		}else {
			set.add(trans2GivenDataType(cpValue,dataTypeEnum));
		}
		return set;
	}

	public static Object trans2GivenDataType(Object o,BizModelErDataTypeEnum dataTypeEnum) {
		// Both a real null and the text "NULL" become null.
		if(o==null||"NULL".equals(o)) {
			return null;
		}
		if(dataTypeEnum.isDigital()) {
			// Digital values go through their text form: Integer 7 becomes BigDecimal 7, and
			// "2.50" keeps scale 2. Non-numeric text throws NumberFormatException.
			return new BigDecimal(o.toString());
		}else {
			if(dataTypeEnum.isDate()) {
				if(o instanceof String){
					try {
						// A string that passes isOADate goes to parseOADate and any other string
						// to parseDate; a ParseException from either falls back to olapDateToDate.
						if(DateTimeUtils.isOADate(o.toString())){
							return DateTimeUtils.parseOADate(o.toString());
						}else{
							return DateTimeUtils.parseDate(o.toString());
						}
					}  catch (ParseException e) {
						return OlapDateUtils.olapDateToDate(o.toString());
					}
				}else {
					// Non-string date values, such as Date objects, are returned unchanged.
					return o;
				}
			}else {
				return o;
			}
		}
	}

	//这个过滤器如果是null值 返回false
	public static boolean handleIn(Object original, Set<Object> set,BizModelErDataTypeEnum dataTypeEnum) {
		if(original==null) {
			return false;
		}
		for(Object cpValue:set) {
			// compareTo instead of equals lets BigDecimal 1.0 match 1.00, which equals would
			// reject because the scales differ.
			if(((Comparable)original).compareTo(cpValue)==0) {
				return true;
			}
		}
		return false;
	}

	public static boolean handleNotLike(Object original, Object cpValue,BizModelErDataTypeEnum dataTypeEnum) {
		return !handleLike(original, cpValue,dataTypeEnum);
	}

	public static boolean handleLike(Object original, Object cpValue,BizModelErDataTypeEnum dataTypeEnum) {
		if(original == null || cpValue == null) {
			return false;
		}

		// Both sides must be Strings; any other class throws instead of returning false.
		if(!isSameAssignableFrom(String.class,original.getClass(),cpValue)){
			throw new RuntimeException("Not support Class type:"+original.getClass()+" on like filter.");
		}

		// The wildcard shape is worked out once per pattern text and cached in ThreadCache under
		// that text: 3 for %x%, 2 for %x, 1 for x%, and 0 when there is no outer %.
		int likeType = (int)ThreadCache.get(cpValue.toString(),()->{
			String strVal = cpValue.toString();
			if(strVal.startsWith("%") && strVal.endsWith("%")) {//like
				//全部是模糊条件  这个应该是效率最低
				return 3;
			}else if(strVal.startsWith("%")) {
				//前面是模糊条件  以给定内容结束
				return 2;
			}else if(strVal.endsWith("%")) {
				//以给定内容开头
				return 1;
			}else {
				//无模糊条件  '='
				return 0;
			}
		});
		String value = original.toString();
		// Every % is stripped, inner ones included, so "a%b" is type 0 and matches only the exact
		// text "ab".
		String pattern = cpValue.toString().replaceAll("%", "");
		switch (likeType) {
			case 0:
				//无模糊条件  '='
				return pattern.equals(value);
			case 1:
				//以给定内容开头
				return value.startsWith(pattern);
			case 2:
				//前面是模糊条件  以给定内容结束
				return value.endsWith(pattern);
			case 3:
				//全部是模糊条件  这个应该是效率最低
				return value.contains(pattern);
		}
		return false;
	}

	public static boolean handleNotEquals(Object original, Object cpValue,BizModelErDataTypeEnum dataTypeEnum) {
		// Because handleEquals is false when a side is null, both != and <> are true for a null
		// cell.
		return  !handleEquals(original, cpValue,dataTypeEnum);
	}

	public static boolean handleLessthan(Object original, Object cpValue,BizModelErDataTypeEnum dataTypeEnum) {
		// A null on either side fails every ordered comparison, so a null cell never passes <, <=,
		// > or >=.
		if(original==null||cpValue==null) {
			return false;
		}
		// compareTo needs both sides in a mutually comparable type, such as two BigDecimals or two
		// Dates; mixed types throw ClassCastException.
		return ((Comparable)original).compareTo(cpValue)<0;
	}

	public static boolean handleLessEquals(Object original, Object cpValue,BizModelErDataTypeEnum dataTypeEnum) {
		if(original==null||cpValue==null) {
			return false;
		}
		return ((Comparable)original).compareTo(cpValue)<=0;
	}

	public static boolean handleLargethan(Object original, Object cpValue,BizModelErDataTypeEnum dataTypeEnum) {
		if(original==null||cpValue==null) {
			return false;
		}
		return ((Comparable)original).compareTo(cpValue)>0;
	}

	public static boolean handleLargeEquals(Object original, Object cpValue,BizModelErDataTypeEnum dataTypeEnum) {
		if(original==null||cpValue==null) {
			return false;
		}
		return ((Comparable)original).compareTo(cpValue)>=0;
	}

	public static boolean handleEquals(Object original, Object cpValue,BizModelErDataTypeEnum dataTypeEnum) {
		if(original==null||cpValue==null) {
			return false;
		}
		return ((Comparable)original).compareTo(cpValue)==0;
	}

	public static boolean handleIsNull(Object original, Object cpValue,BizModelErDataTypeEnum dataTypeEnum) {
		// Empty text also counts as null.
		return original == null ||
			   StringUtils.isEmpty(original.toString())||
			   "NULL".equals(original.toString());
	}

	public static boolean handleIsNotNull(Object original, Object cpValue,BizModelErDataTypeEnum dataTypeEnum) {
		return !handleIsNull(original, cpValue,dataTypeEnum);
	}


	public static int compareToBigDecimal(Object original,Object cpValue,BizModelErDataTypeEnum dataTypeEnum) {
		// Casts both sides, so anything other than BigDecimal throws ClassCastException.
		return ((BigDecimal)original).compareTo((BigDecimal)cpValue);
	}

	public static int compareToDate(Object original,Object cpValue,BizModelErDataTypeEnum dataTypeEnum) {
		return ((Date)original).compareTo((Date)cpValue);
	}

	public static boolean isDate(Object val) {
		return val instanceof Date;
	}

	public static boolean isString(Object val) {
		return val instanceof String;
	}

	public static boolean isDecimal(Object val) {
		return val instanceof BigDecimal;
	}

	public static boolean isNumber(Object val) {
		return val instanceof Number;
	}

	public static boolean isAssignableFrom(Class<?> pclazz,Class<?> subclazz){
		return pclazz.isAssignableFrom(subclazz);
	}

	public static boolean isSameAssignableFrom(Class<?> pclazz,Class<?> orginalClazz, Object cpValue){
		// True only when both orginalClazz and cpValue's runtime class are pclazz or subtypes of
		// it.
		return pclazz.isAssignableFrom(orginalClazz)&&pclazz.isAssignableFrom(cpValue.getClass());
	}
}
