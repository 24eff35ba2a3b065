/*
 * Hooks for compressing unused memory and for persisting storage.
 */
package kd.epm.epbs.business.relation.storage;

public interface IPersistence {

    /**
     * 不使用的内存压缩处理
     */
    void compress();

    /**
     * Description 持久化存储
     */
    void storage();
}
