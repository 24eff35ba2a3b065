package kd.epm.epbs.business.permission.data.service;

import java.util.Collection;
import java.util.Map;

import kd.bos.orm.query.QFilter;
import kd.epm.epbs.business.permission.data.context.IPermContext;
import kd.epm.epbs.common.cache.permset.bean.MemberPermItem;

/**
 * 维度级别的权限服务
 */
public interface IDimPermService extends IPermService {
    /**
     * 获取全部的维度内码权限项
     * @param ctx 数据权限上下文
     * @param dimNum 维度表
     * @return 根据上下文以及维度，获取用户的维度内码权限项
     */
    Collection<Long> getAllMembIds(IPermContext ctx, String dimNum);

    /**
     * 根据上下文以及维度内码，获取用户权限内的维度内码项
     * @param ctx 数据权限上下文
     * @param dimNum 维度表
     * @param membIds 目标维度内码项
     * @return 筛选后的维度内码项（这些是用户有权限的内码项）
     */
    Collection<Long> getMembIds(IPermContext ctx, String dimNum, Collection<Long> membIds);

    /**
     * 根据上下文以及维度，获取用户的维度编码权限项
     * @param ctx 数据权限上下文
     * @param dimNum 维度表
     * @return 根据上下文以及维度，获取用户的维度编码权限项
     */
    @Deprecated
    Collection<String> getAllMembNums(IPermContext ctx, String dimNum);

    /**
     * 根据上下文以及维度编码，获取用户权限内的维度编码项
     * @param ctx 数据权限上下文
     * @param dimNum 维度表
     * @param membNums 目标维度编码项
     * @return 筛选后的维度编码项（这些是用户有权限的编码项）
     */
    @Deprecated
    Collection<String> getMembNums(IPermContext _ctx, String dimNum, Collection<String> membNums);

    /**
     * 判断用户是否有该维度的权限项
     * @return true，如果存在权限
     */
    boolean check(IPermContext ctx, String dimNum, Long membId);

    /**
     * 获取当前用户结构级权限的权限过滤条件，主要使用在为其他对象进行权限控制
     * @param _ctx 数据权限上下文
     * @param dimNum 维度表
     * @param fieldKey fieldKey QFilter 中对应的字段标识
     * @param includeIds 额外包含的成员
     * @return 权限控制的QFilter语句
     */
    QFilter getQFitler(IPermContext _ctx, String dimNum, String fieldKey, Collection<Long> includeIds);

    /**
     * 根据当前用户筛选所有被权限控制的维度项，即只会保留权限控制的维度项
     * @param _ctx 权限上下文
     * @return 被权限控制的维度项，
     */
    Collection<String> getPermControlDims(IPermContext _ctx);

    /**
     * DimPermService returns null for this.
     */
    Collection<String> getRefDimGroupNums(IPermContext _ctx, String dimNum);

    /**
     * DimPermService returns null for this.
     */
    Collection<Long> getMemberIdsByGroup(IPermContext _ctx, String dimNum, Map<String, Collection<Long>> dim2Membs);
        /**
         * 批量地根据当前成员组合获取对应的权限成员，支持主从以及指定相对维度类型数据
         * @param _ctx 权限上下文
         * @return 是否有权限
         */
    boolean check(IPermContext _ctx, Map<String, MemberPermItem> memberGroup);

}
