package kd.epm.epbs.business.permission.data.handler;

import java.util.Collection;
import java.util.Map;

import kd.bos.exception.KDException;
import kd.epm.epbs.business.permission.data.context.IBizPermContext;

/**
 * 业务类型权限处理器.
 * null:未过滤，Empty:完全过滤，Non-Empty:过滤后.
 */
public interface IBizPermLogicHandler {

    /**
     * 获取有权限的业务模型id.
     *
     * @param _ctx   上下文
     * @param bizIds 模型id
     * @return
     */
    Collection<Long> getBizIds(IBizPermContext _ctx, Collection<Long> bizIds);

    /**
     * 获取维度有权限的成员id.
     * 如果过滤掉，则不可见，不包含在集合内.
     *
     * @param tarDimNum     被过滤维度编码
     * @param bizId         有数据权限的参数id
     * @param dimMemId      维度成员id集合
     * @return
     */
    default Collection<String> getMemberIds(IBizPermContext _ctx, Long bizId, String tarDimNum, Map<String, Collection<Long>> dimMemId) {
        // Implementations that do not override this throw KDException when it is called.
        throw new KDException("not implement data perm interface.");
    }

    /**
     * 自定义权限结果.
     * @param _ctx
     * @param targetVal
     * @return
     */
    default Object getCustomResult(IBizPermContext _ctx, Object targetVal) {
        // Throws KDException unless overridden, like getMemberIds.
        throw new KDException("not implement data perm interface.");
    }
}
