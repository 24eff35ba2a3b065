package kd.epm.epbs.business.olap;

/**
 * 维度成员的延迟过滤：不能写成成员列表交给 olap 的条件，在读到数据行后按成员逐个判断
 */
public interface ISqlLazyFilter {

    /**
     * @param modelNum 模型（cube）编码
     * @param member   该维度在数据行中的成员
     * @return 成员满足条件返回true
     */
    boolean isMatched(String modelNum, Object member);
}
