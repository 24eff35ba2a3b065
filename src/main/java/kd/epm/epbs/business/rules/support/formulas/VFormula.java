/*
 * Builds the lookup key for a V rule function from its parameters, then reads the computed value
 * back from a result map under that key. Parameter 0 is the data model; the rest are
 * dimension-member pairs or, in the mixed form, condition, group@member and field parameters.
 * getKey caches the key after its first call, so later changes to the parameter list do not change
 * it, and fillBack looks up with that same cached key.
 */
package kd.epm.epbs.business.rules.support.formulas;

import com.google.common.base.Joiner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.OptionalInt;
import java.util.StringJoiner;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import kd.epm.epbs.business.rules.annotation.RuleFunction;
import kd.epm.epbs.common.constant.SystemSeparator;

@RuleFunction("V")
public class VFormula extends Formula{
	
	public static final String NAME = "V";
	
	private String key;
	
	private String dataModel;
	
	@Override
	public void fillBack(Map<String,Object> result) {
		// A trimmed string of '-' or full-width '－' becomes the integer 0; any other value,
		// including null for a missing key, is stored unchanged.
		Object v = result.get(getKey());
		if(v instanceof String
				&& (v.toString().trim().equals("-") || v.toString().trim().equals("－")))
			v = 0;
		setValue(v);
	}

	@Override
	public String getKey() {
		if(key!=null)
			return key;
		
		// Index of the first parameter after the data model that holds neither '.' nor '@'; when
		// one exists it is the field and selects the second key form.
		OptionalInt first = IntStream.range(1, getParamList().size()).filter(ind-> !(getParamList().get(ind).toString().contains(".")||getParamList().get(ind).toString().contains("@"))).findFirst();
		
		String dataModel = getParamList().get(0).toString();
		if(!first.isPresent())
		{
			// Every parameter here holds '.' or '@', so the key is the data model followed by each
			// member, the text after DIM_MEMB_SEPARATOR in each parameter.
			List<String> list = new ArrayList<>(10);
			list.add(dataModel);
			list.addAll(IntStream.range(1, getParamList().size()).mapToObj(index-> splitDimAndMemb(getParamList().get(index).toString())[1]).collect(Collectors.toList()));
			key = Joiner.on("|").join(list);
		}else {
			StringJoiner groupJoiner = new StringJoiner(",");
			StringJoiner memJoiner = new StringJoiner(",");
			StringJoiner conditionKey= new StringJoiner(",");
			// A parameter with '@' counts only as group@member even if it also holds '.';
			// parameters with neither are skipped here, the first of them serving as the field.
			IntStream.range(1, getParamList().size()).forEach(ind -> {
				String paramStr = getParamList().get(ind).toString();
				if (paramStr.contains("@")) {
					String[] splits = paramStr.split("@");
					groupJoiner.add(splits[0]);
					memJoiner.add(splits[1]);
				} else if (paramStr.contains(".")) {
					conditionKey.add(paramStr);
				}
			});

			String field = getParamList().get(first.getAsInt()).toString();

			// E.g. params M, a.b, g@m, amt give M|a.b|g|m|amt; an empty joiner adds an empty
			// segment, so M, amt gives M||||amt.
			key = Joiner.on("|").join(Arrays.asList(dataModel,conditionKey,groupJoiner,memJoiner,field));
		}
	
		return key;
	
	}
	
	public String getDataModel() {
		if(dataModel==null)
			dataModel =  getParamList().get(0).toString();
		return dataModel;
	}

	@Override
	public String getName() {
		return NAME;
	}
	
	/**
	 * Splits at the first DIM_MEMB_SEPARATOR, so the member keeps any later separators; with no
	 * separator indexOf is -1 and substring throws StringIndexOutOfBoundsException.
	 */
	public static String[] splitDimAndMemb(String param) {
		param = param.trim();
		int first = param.indexOf(SystemSeparator.DIM_MEMB_SEPARATOR);
		String dim = param.substring(0, first);
		String member = param.substring(first + 1);
		return new String[] { dim, member };
	}

	public static String getVName(){
		return NAME;
	}


}
