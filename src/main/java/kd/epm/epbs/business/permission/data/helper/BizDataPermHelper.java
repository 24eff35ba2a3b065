/*
 * Static entry points for business data permission checks, each delegating to the shared
 * BizPermFactory instance with the given context. Two tree-node overloads first store the tree
 * context on the context as its custom parameter, and the plain collection variants unwrap a
 * PermCollectionResult to its id collection.
 */
package kd.epm.epbs.business.permission.data.helper;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import kd.bos.entity.tree.TreeNode;
import kd.epm.epbs.business.permission.bean.PermCollectionResult;
import kd.epm.epbs.business.permission.bean.PermQfilterResult;
import kd.epm.epbs.business.permission.data.context.BizTreeListPermContext;
import kd.epm.epbs.business.permission.data.context.IBizPermContext;
import kd.epm.epbs.business.permission.data.factory.BizPermFactory;
import kd.epm.epbs.common.tree.TreeContext;

public class BizDataPermHelper {


    public static Map<String, List<TreeNode>> createTreeNode(BizTreeListPermContext _ctx) {
        return BizPermFactory.getInstance().createTreeNode(_ctx);
    }

    public static Map<String, List<TreeNode>> createTreeNode(BizTreeListPermContext _ctx, TreeContext treeContext) {
        // The custom parameter is set on the caller's context, so it stays there after the call.
        _ctx.setCustomParam(treeContext);
        return BizPermFactory.getInstance().createTreeNode(_ctx);
    }

    public static Map<String, List<TreeNode>> createTreeNode2MulitCate(BizTreeListPermContext _ctx, TreeContext treeContext) {
        _ctx.setCustomParam(treeContext);
        // Differs from the two-argument createTreeNode only in also switching the context's op
        // type to 5 before the factory builds the nodes; the caller's context keeps that op type
        // afterwards.
        _ctx.setOpType(5);
        return BizPermFactory.getInstance().createTreeNode(_ctx);
    }

    public static PermCollectionResult getLeftCatalogsResult(BizTreeListPermContext _ctx, Collection<Long> catalogs) {
        return BizPermFactory.getInstance().getLeftCatalogs(_ctx, catalogs);
    }


    @Deprecated
    public static Collection<Long> getLeftCatalogs(BizTreeListPermContext _ctx, Collection<Long> catalogs) {
        return getLeftCatalogsResult(_ctx, catalogs).getCollection();
    }

    public static PermCollectionResult getRightListsResult(BizTreeListPermContext _ctx, Collection<Long> lists) {
        return BizPermFactory.getInstance().getRightLists(_ctx, lists);
    }


    @Deprecated
    public static Collection<Long> getRightLists(BizTreeListPermContext _ctx, Collection<Long> lists) {
        return getRightListsResult(_ctx, lists).getCollection();
    }

    public static PermCollectionResult getRightListsWithCatalogResult(BizTreeListPermContext _ctx, Collection<Long> catalogs) {
        return BizPermFactory.getInstance().getRightListsWithCatalog(_ctx, catalogs);
    }

    /**
     * Unlike the other collection wrappers this one is not deprecated; it also returns only the
     * collection part of the result.
     */
    public static Collection<Long> getRightListsWithCatalog(BizTreeListPermContext _ctx, Collection<Long> catalogs) {
        return getRightListsWithCatalogResult(_ctx, catalogs).getCollection();
    }

    public static PermQfilterResult getRightListsQfilterWithCatalog(BizTreeListPermContext _ctx, Collection<Long> catalogs) {
        return BizPermFactory.getInstance().getRightListsQfilterWithCatalog(_ctx, catalogs);
    }

    public static PermQfilterResult getSingleBizQfilter(IBizPermContext _ctx, Collection<Long> targetVal){
        return BizPermFactory.getInstance().getSingleBizQfilter(_ctx, targetVal);
    }

    public static PermCollectionResult getBizIds(IBizPermContext _ctx, Collection<Long> targetVal) {
        // getCustomResult returns Object, so the cast relies on the factory returning a
        // PermCollectionResult for this context and throws ClassCastException otherwise.
        return (PermCollectionResult) BizPermFactory.getInstance().getCustomResult(_ctx, targetVal);
    }
}
