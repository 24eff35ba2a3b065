/*
 * Helpers for the account entity and its catalog tree. initRootNode makes sure a root catalog node
 * exists. getAccountListByCatalogId loads a catalog's accounts as AccountInfo objects keyed by
 * account number, cached per thread and in a shared temporary cache.
 */
package kd.epm.epbs.business.check;

import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dlock.DLock;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.epbs.common.cache.helper.GlobalCacheServiceHelper;
import kd.epm.epbs.common.check.AccountTypeEnum;
import kd.epm.epbs.common.check.ExchangeTypeEnum;
import kd.epm.epbs.common.enums.model.DrCRDirectEnum;

/**
 * 科目实体相关的一些帮助方法
 */
public class AccountServiceHelper {

    public static final String KEY_EPML_ACCOUNT_ENTITY = "epml_account";
    public static final String KEY_EPML_ACCOUNT_CATALOG = "epml_account_catalog";

    public static void initRootNode() {
        // The distributed lock keeps concurrent callers from both inserting a root. A caller that
        // fails tryLock returns at once without waiting or checking, and the lock is released when
        // the try block closes it.
        try (DLock lock = DLock.create("AccountServiceHelper.initRootNode")) {
            if (lock.tryLock()) {
                // The root is recognised by number "root" with parent 0, and the new node is saved
                // with those same values so later calls find it.
                boolean exists = QueryServiceHelper.exists(KEY_EPML_ACCOUNT_CATALOG,
                        new QFilter("number", QCP.equals, "root")
                                .and("parent", QCP.equals, 0L).toArray());
                if (!exists) {
                    DynamicObject root = BusinessDataServiceHelper.newDynamicObject(KEY_EPML_ACCOUNT_CATALOG);
                    root.set("number", "root");
                    root.set("name", ResManager.getLocaleString("全部", "AccountServiceHelper_1", "epm-epbs-business"));
                    root.set("parent", 0L);
                    SaveServiceHelper.save(new DynamicObject[] { root });
                }
            }
        }
    }

    public static Map<String, AccountInfo> getAccountListByCatalogId(Long catalogId) {
        // The thread cache is checked first, then the shared temporary cache, and only a miss in
        // both runs the query. Both keys append the catalog id, e.g. catalog 42 uses
        // "getAccountListByCatalogId42".
        return ThreadCache.get("getAccountListByCatalogId" + catalogId, () ->
                (Map<String, AccountInfo>) GlobalCacheServiceHelper.getTemporaryCache().getOrLoad("getAccountListByCatalogId" + catalogId, ()->
                        QueryServiceHelper.query(KEY_EPML_ACCOUNT_ENTITY, "id,number,name,accounttype,drcrdirect,exchange,catalog.id",
                                        new QFilter("catalog", QCP.equals, catalogId).toArray()).stream().map(dyn -> {
                                    // Each row becomes an AccountInfo with its type, direction and
                                    // exchange codes mapped to enums; when two accounts share a
                                    // number, the first row read is kept in the map.
                                    AccountInfo accountInfo = new AccountInfo();
                                    accountInfo.setId(dyn.getLong("id"));
                                    accountInfo.setNumber(dyn.getString("number"));
                                    accountInfo.setName(dyn.getString("name"));
                                    accountInfo.setAccountType(AccountTypeEnum.getByCode(dyn.getString("accounttype")));
                                    accountInfo.setDc(DrCRDirectEnum.get(dyn.getString("drcrdirect")));
                                    accountInfo.setExchangeType(ExchangeTypeEnum.getByCode(dyn.getString("exchange")));
                                    accountInfo.setCatalogId(dyn.getLong("catalog.id"));
                                    return accountInfo;
                                }).collect(Collectors.toMap(AccountInfo::getNumber, p -> p, (p1, p2) -> p1))
                )
        );
    }

}
