/*
 * The contract for record-level permission on business documents, extending the marker
 * IPermService. The tree and list helpers are default methods that write an operation code into
 * the context, call getCustomResult, and cast its Object result to the type expected for that
 * code. An implementation must therefore return a matching type for each code.
 */
package kd.epm.epbs.business.permission.data.service;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import kd.bos.entity.tree.TreeNode;
import kd.epm.epbs.business.permission.bean.BizPermResult;
import kd.epm.epbs.business.permission.bean.PermCollectionResult;
import kd.epm.epbs.business.permission.bean.PermQfilterResult;
import kd.epm.epbs.business.permission.data.context.BizTreeListPermContext;
import kd.epm.epbs.business.permission.data.context.IBizPermContext;
import kd.epm.epbs.business.permission.data.handler.DataPermResult;
import kd.epm.epbs.common.cache.permset.bean.MemberPermItem;

/**
 * 业务单据记录级别权限接口，Biz Data Permission Service
 * 提供业务单据级别的各种方法处理
 */
public interface IBizRecordPermService  extends IPermService{

    /**
     * 获取全部业务单据权限ID
     * @param ctx 权限上下文
     * @return 业务单据的权限ID集合
     */
    Collection<Long> getAllBizRecords(IBizPermContext ctx);

    /**
     * 获取单个业务单据的成员内码列表
     * @param ctx 权限上下文
     * @param dimNum 维度表
     * @return 该业务单据在 dimNum 维度下有权限的内码列表
     */
    Collection<Long> getMemberIds(IBizPermContext ctx, Long bizId,  String dimNum);

    /**
     * 获取单个业务单据的成员内码列表
     * @param ctx 权限上下文
     * @param dimNum 维度表
     * @return 该业务单据在 dimNum 维度下有权限的内码列表
     */
    Collection<Long> getMemberIds(IBizPermContext ctx, Long bizId, String dimNum, Map<String, MemberPermItem> dim2MemberIdMap);

    /**
     * 筛选单据列表，使不符合当前用户权限控制的单据被滤去
     * @param ctx 权限上下文
     * @param targetval 需要筛选的单据
     * @return 筛选之后剩余的单据，即当前用户有权限的单据
     */
    Collection<Long> getBizRecords(IBizPermContext ctx, Collection<Long> targetval);

    /**
     * 结构级权限：根据当前用户和交叉组合，判断在交叉点上，是否有业务单据权限
     * @param ctx 权限上下文
     * @param dim2MemberIdMap 目标交叉组合
     * @return 当前用户在这个维度和成员交叉点上，有的业务单据权限
     */
    DataPermResult<Long> checkCell(IBizPermContext ctx, Long bizId, Map<String, MemberPermItem> dim2MemberIdMap);

    /**
     * 自定义结果类型，需要什么返回什么
     * @param _ctx 上下文
     * @param targetVal 目标数据
     */
    Object getCustomResult(IBizPermContext _ctx, Object targetVal);

    /**
     * 获取业务单据权限
     */
    BizPermResult getRecords(IBizPermContext _ctx, Collection<Long> targetVal);

    /**
     * 根据上下文信息获取节点块
     */
    default Map<String,List<TreeNode>> createTreeNode(BizTreeListPermContext _ctx){
        // A code of 5 set by the caller is kept, and any other value becomes 1. The cast to a
        // parameterized Map is unchecked, so a wrong result type shows up only when entries are
        // read.
        if(_ctx.getOpType()!= 5){
            _ctx.setOpType(1);
        }
        return (Map<String, List<TreeNode>>) getCustomResult(_ctx,null);
    };

    /**
     * 获取有权限的左树节点
     */
    default PermCollectionResult getLeftCatalogs(BizTreeListPermContext _ctx,Collection<Long> treeValues){
        // The codes used are 1 for tree nodes, 2 for left catalogs, 3 for the right list, 4 for
        // the right list with catalog, and 6 for both filter results. The context is changed in
        // place and keeps the code after the call.
        _ctx.setOpType(2);
        // A non-null result of another type throws ClassCastException here.
        return (PermCollectionResult)getCustomResult(_ctx,treeValues);
    };
    /**
     * 获取有权限的右列表数据
     */
    default PermCollectionResult getRightLists(BizTreeListPermContext _ctx,Collection<Long> values){
            _ctx.setOpType(3);
        return (PermCollectionResult) getCustomResult(_ctx,values);
    };

    default PermCollectionResult getRightListsWithCatalog(BizTreeListPermContext _ctx,Collection<Long> treeValues){
        _ctx.setOpType(4);
        return (PermCollectionResult) getCustomResult(_ctx,treeValues);
    }


    default PermQfilterResult getRightListsQfilterWithCatalog(BizTreeListPermContext _ctx,Collection<Long> treeValues){
        // Both filter variants use code 6 and expect a PermQfilterResult.
        _ctx.setOpType(6);
        return (PermQfilterResult) getCustomResult(_ctx,treeValues);
    }

    default PermQfilterResult getSingleBizQfilter(IBizPermContext _ctx,Collection<Long> val){
        _ctx.setOpType(6);
        return (PermQfilterResult)getCustomResult(_ctx,val);
    }


}
