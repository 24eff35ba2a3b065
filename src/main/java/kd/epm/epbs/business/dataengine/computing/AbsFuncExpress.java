/*
 * Abstract, serializable base for a function expression: it holds the parameter definitions, the
 * environment variables, and the class and method names that point to the operator to run, all
 * exposed through plain getters and setters.
 */
package kd.epm.epbs.business.dataengine.computing;

import java.io.Serializable;

public abstract class AbsFuncExpress implements Serializable {

    /**
     * 参数
     */
    protected FuncParam[] params;

    /**
     * 环境变量
     */
    protected FuncEnv[] envs;

    /**
     * 指定算子所在类名称(全路径)
     */
    protected String classRef;

    /**
     * 方法名称
     */
    protected String methodRef;

    /**
     * Returns the stored array itself, so changes to its elements are seen by this expression.
     */
    public FuncParam[] getParams() {
        return params;
    }

    public void setParams(FuncParam[] params) {
        this.params = params;
    }

    public FuncEnv[] getEnvs() {
        return envs;
    }

    public void setEnvs(FuncEnv[] envs) {
        this.envs = envs;
    }

    public String getClassRef() {
        return classRef;
    }

    public void setClassRef(String classRef) {
        this.classRef = classRef;
    }

    public String getMethodRef() {
        return methodRef;
    }

    public void setMethodRef(String methodRef) {
        this.methodRef = methodRef;
    }
}
