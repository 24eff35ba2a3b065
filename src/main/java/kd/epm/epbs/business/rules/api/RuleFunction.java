/*
 * Declares the function library behind rule scripts, bound to the ComputingContext that
 * getRulesEngineContext returns. It covers dimension scope and member lookups, data and
 * relation-set queries, relational filter items, boolean, numeric and string helpers, logging and
 * a keyed cache loader. Most script-facing methods take a raw Object array or varargs, so their
 * signatures place no limit on argument count or type.
 */
package kd.epm.epbs.business.rules.api;

import java.math.BigDecimal;
import java.util.List;

import kd.bos.script.ScriptFunction;
import kd.bos.script.annotations.KSMethod;
import kd.epm.epbs.business.rules.core.ComputingContext;
import kd.epm.epbs.business.rules.core.ScriptMember;
import kd.epm.epbs.business.rules.function.DimMember;
import kd.epm.epbs.business.rules.function.RelationDimensionFilterItem;
import kd.epm.epbs.business.rules.function.ScopeInfo;
import kd.epm.epbs.business.rules.models.RelationDataSet;

public interface RuleFunction {

    /**
     * Constant strings that every implementation can read as static fields of this interface.
     */
    public static final String tracer_type = "olap";
    public static final String tracer_type_compute = "olap-compute";
    public static final String audit_name = "olap_cost";
    public static final String tracer_dbroutekey = "route";
    public static final String tracer_parameter = "parameter";
    public static final String tracer_sql = "sql";

    ComputingContext getRulesEngineContext();

    public String log(Object msg);

    public ScopeInfo include(String dimName, DimMember[] members);

    public ScopeInfo exclude(String dimName, DimMember[] members);

    public DimMember rangeMember(String start, String end, String dimName, String srcDimName);

    @KSMethod
    public void runs(Object[] paramArr);

    @KSMethod
    public String data(Object[] paramArr);

    @KSMethod
    public ScopeInfo scope(Object[] paramArr);

    /**
     * Takes Boolean varargs, so a script may pass any number of conditions, including none.
     */
    @KSMethod
    public boolean and(Boolean... paramArr);

    @KSMethod
    public boolean or(Boolean... paramArr);

    @KSMethod
    public String abs(Object... paramArr);

    @KSMethod
    public String mid(Object... paramArr);

    @KSMethod
    public Object round(Object... paramArr);

    @KSMethod
    public Object like(Object... paramArr);

    /**
     * 当前维度是上面维度的成员
     */
    public RelationDimensionFilterItem in(Object... param);

    /**
     * 当前维度大于指定维度的成员
     */
    public RelationDimensionFilterItem morethan(Object... param);

    /**
     * 指定维度小于当前维度的成员
     */
    public RelationDimensionFilterItem lessthan(Object... param);


    public Object member(Object[] paramArr);

    @KSMethod
    public void debug(Object message);

    @KSMethod
    public ScriptMember currmember(Object[] paramArr);

    @KSMethod
    public List<ScriptMember> memberlist(Object[] paramArr);

    Object memberAttr(Object[] paramArr);


    Object ishierarchy(Object[] paramArr);

    Object parent(Object[] paramArr);


    public RelationDataSet select(Object... parameters);

    public String end(Object[] paramArr);

    public BigDecimal getRate(Object[] paramArr);

    Object loadOrCache(String key, ScriptFunction loader);
}
