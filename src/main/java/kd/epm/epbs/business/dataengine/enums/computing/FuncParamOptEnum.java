/*
 * Names the operators a function parameter can use: reduce operations, comparisons and arithmetic.
 * Each is paired with its symbol text, and getBy resolves a name to a constant with an optional
 * fallback.
 */
package kd.epm.epbs.business.dataengine.enums.computing;

import java.io.Serializable;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;

public enum FuncParamOptEnum implements Serializable {
    SUM(""), COUNT(""), MAX(""), MIN(""), // Reduce函数用的操作
    EQ("="), NEQ("<>"), GT(">"), GTE(">="), LT("<"), LTE("<="),// 逻辑运算符
    PLUS("+"), MINUS("-"), MULT("*"), DIV("/")// 数学运算符
    ;

    /**
     * Symbol text for the operator, for example ">=" for GTE. The reduce operations carry an empty
     * string.
     */
    private final String opt;

    FuncParamOptEnum(String opt) {
        this.opt = opt;
    }

    public static FuncParamOptEnum getBy(String name, FuncParamOptEnum def) {
        for (FuncParamOptEnum info : FuncParamOptEnum.values()) {
            if (info.name().equalsIgnoreCase(name)) {
                return info;
            }
        }
        // A null default makes an unknown name fatal. Otherwise the default is returned, so
        // getBy("foo", SUM) yields SUM.
        if (null == def) {
            throw new KDBizException(String.format(ResManager.loadKDString("不存在名称为：%s的参数运算类型。", "FuncParamOptEnum_1", "epm-epml-common"), name));
        }
        return def;
    }

    public String getOpt() {
        return opt;
    }
}
