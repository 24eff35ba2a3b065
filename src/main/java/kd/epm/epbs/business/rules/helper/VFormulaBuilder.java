/*
 * Builds a V(...) formula string. Each argument is wrapped in
 * SystemSeparator.DOUBLE_QUOTATION_MARKS and arguments are comma-separated. Multi-part keys are
 * joined with ".", and addTemplate prefixes "@TMP.". With no arguments, build returns "V()".
 */
package kd.epm.epbs.business.rules.helper;

import java.util.StringJoiner;

import kd.epm.epbs.common.constant.SystemSeparator;

public class VFormulaBuilder {
    private StringJoiner formula;

    public VFormulaBuilder( ) {
        this.formula = new StringJoiner(",","V(",")");
    }

    public VFormulaBuilder addTemplate(String template){
        this.formula.add( SystemSeparator.DOUBLE_QUOTATION_MARKS +"@TMP." + template+ SystemSeparator.DOUBLE_QUOTATION_MARKS);
        return this;
    }

    public VFormulaBuilder add(String key){
        this.formula.add( SystemSeparator.DOUBLE_QUOTATION_MARKS +key+ SystemSeparator.DOUBLE_QUOTATION_MARKS);
        return this;
    }
    public VFormulaBuilder add(String key,String value){
        add(key+"."+value);
        return this;
    }
    public VFormulaBuilder add(String key,String cp,String value){
        add(key+"."+cp+"."+value);
        return this;
    }

    public String build(){
        return formula.toString();
    }
}
