/*
 * Callback that receives each combination produced by a Cartesian product walk.
 */
package kd.epm.epbs.business.dataengine.computing.funcs;

import java.util.List;

/**
 * @Description 笛卡尔积接口
 */
public interface CartesianHandler<T>{
    void access(List<T> combination);
}
