package kd.epm.epbs.business.rules.support.scriptbuild;

/**
 * Implemented by RuleScriptElementEnum, where each constant fills its template with String.format.
 * Parameters are positional and must follow the order listed per constant. For example,
 * SCRIPT_ELEMENT_MEMBER_WITH_VIEW with "Entity", "V1", "E001" gives D_Entity('V1','E001'). Values
 * are inserted exactly as given: the only quotes are those already in the template, and list
 * placeholders such as the numbers in SCRIPT_ELEMENT_MEMBERS expect an already joined string.
 */
@FunctionalInterface
public interface RuleScriptElement<T> {

    /**
     * 补充脚本
     * @param params {@link Object} 可变参数
     *       {@link RuleScriptElementEnum#SCRIPT_ELEMENT_MEMBER} 格式化串的参数（按顺序依次传入）：
     *           <p> attr 维度OUTPUTNAME: 成员属性 </p>
     *           <p> number 成员编码: 成员编码 </p>
     *
     *     <p/>
     *
     *     {@link RuleScriptElementEnum#SCRIPT_ELEMENT_MEMBERS} 格式化串的参数（按顺序依次传入）：
     *           <p> attr 维度OUTPUTNAME: 成员属性 </p>
     *           <p> numbers 成员编码: 成员编码 </p>
     *
     *     <p/>
     *
     *     {@link RuleScriptElementEnum#SCRIPT_ELEMENT_MEMBER_WITH_VIEW} 格式化串的参数（按顺序依次传入）：
     *           <p> attr 维度OUTPUTNAME: 成员属性 </p>
     *           <p> view 视图编码: 视图编码 </p>
     *           <p> number 成员编码: 成员编码 </p>
     *
     *     <p/>
     *
     *     {@link RuleScriptElementEnum#SCRIPT_ELEMENT_MEMBERS_WITH_VIEW} 格式化串的参数（按顺序依次传入）：
     *           <p> attr 维度OUTPUTNAME: 成员属性 </p>
     *           <p> view 视图编码: 视图编码 </p>
     *           <p> numbers 成员编码: 成员编码 </p>
     *
     *     <p/>
     *
     *     {@link RuleScriptElementEnum#SCRIPT_ELEMENT_MEMBER_LIST} 格式化串的参数（按顺序依次传入）：
     *           <p> number 成员编码: 成员编码 </p>
     *           <p> attr 维度OUTPUTNAME: 成员属性 </p>
     *
     *     <p/>
     *
     *     {@link RuleScriptElementEnum#SCRIPT_ELEMENT_SCOPE} 格式化串的参数（按顺序依次传入）：
     *           <p> bizmodel 业务模型OUTPUTNAME: 业务模型 </p>
     *           <p> scope 范围规范内容: JSON 字符串 </p>
     *
     *           <p> 输出格式：{@code SCOPE('bizmodel',scope)} </p>
     *
     *     <p/>
     *
     *     {@link RuleScriptElementEnum#SCRIPT_ELEMENT_SCOPE_ONLY_BIZMODEL} 格式化串的参数（按顺序依次传入）：
     *           <p> bizmodel 业务模型OUTPUTNAME: 业务模型 </p>
     *
     *           <p> 输出格式：{@code SCOPE('bizmodel_number')} </p>
     *
     *     <p/>
     *
     *     {@link RuleScriptElementEnum#SCRIPT_ELEMENT_CLEAR} 格式化串的参数（按顺序依次传入）：
     *           <p> scope SCOPE(...)脚本: SCOPE(...)脚本 </p>
     *
     *     <p/>
     *
     *     {@link RuleScriptElementEnum#SCRIPT_ELEMENT_ROUND} 格式化串的参数（按顺序依次传入）：
     *           <p> cExpression C(...)脚本: C(...)脚本 </p>
     *           <p> digit 位数: 位数 </p>
     *
     *           <p> 输出格式：{@code ROUND('cExpression',digit)} </p>
     *     <p/>
     *
     *     {@link RuleScriptElementEnum#SCRIPT_ELEMENT_C_EXPRESSION} 格式化串的参数（按顺序依次传入）：
     *           <p> cExpression C(...)脚本: C(...)脚本 </p>
     *
     *           <p> 输出格式：{@code C('cExpression')} </p>
     *
     *     <p/>
     *
     *     {@link RuleScriptElementEnum#SCRIPT_ELEMENT_V_EXPRESSION} 格式化串的参数（按顺序依次传入）：
     *           <p> vExpression V(...)脚本: V(...)脚本 </p>
     *
     *           <p> 输出格式：{@code v('vExpression')} </p>
     *
     *     <p/>
     *
     *     {@link RuleScriptElementEnum#SCRIPT_ELEMENT_COMPUTE_C_EXPRESSION} 格式化串的参数（按顺序依次传入）：
     *           <p> expression 表达式: C(...)脚本 </p>
     *
     *           <p> 输出格式：{@code C(expression)} </p>
     *
     *     <p/>
     *
     *     {@link RuleScriptElementEnum#SCRIPT_ELEMENT_RUNS} 格式化串的参数（按顺序依次传入）：
     *           <p> expression 表达式: RUNS(...)脚本 </p>
     *
     *           <p> 输出格式：{@code RUNS('expression')} </p>
     *
     *     <p/>
     *
     *     {@link RuleScriptElementEnum#SCRIPT_ELEMENT_RUNS_WITH_SCOPE} 格式化串的参数（按顺序依次传入）：
     *           <p> expression 表达式: RUNS(...)脚本 </p>
     *           <p> scope SCOPE(...)脚本: SCOPE(...)脚本 </p>
     *
     *           <p> 输出格式：{@code RUNS('expression','scope')} </p>
     * @return 补充后的脚本
     */
    T supplyScript(Object... params);

}
