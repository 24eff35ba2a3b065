package kd.epm.epbs.common;

import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.epbs.common.util.EpbsOperationResult;

/**
 * Runs an application's upgrade items (epbs_upgrade): each names a class, run once, whose run
 * does the upgrade. The item is marked done ("1") or failed ("2") with the message.
 */
public class UpgradeServiceHelper {

    private static final Log log = LogFactory.getLog(UpgradeServiceHelper.class);

    private static final String ENTITY = "epbs_upgrade";

    private static final String STATUS_DONE = "1";

    private static final String STATUS_FAIL = "2";

    /**
     * Numbers of the items done, per application, read once until cleared.
     */
    private static final Map<String, Set<String>> DONE_CACHE = new ConcurrentHashMap<>(8);

    /**
     * Runs the application's items that match the filter; items already done run again only when
     * forced. Fails, naming the items, when one of them fails.
     */
    public static EpbsOperationResult handleUpgrade(String appNum, QFilter qFilter, boolean force) {
        Set<String> done = getDone(appNum);
        QFilter filter = new QFilter("appnum", "=", appNum);
        if (qFilter != null) {
            filter.and(qFilter);
        }
        StringJoiner failed = new StringJoiner(";");
        DynamicObject[] items = BusinessDataServiceHelper.load(ENTITY, "id,number,appnum,classname,status,info",
                filter.toArray(), "number");
        for (DynamicObject item : items) {
            String number = item.getString("number");
            if (!force && done.contains(number)) {
                continue;
            }
            try {
                Object service = Class.forName(item.getString("classname")).getDeclaredConstructor().newInstance();
                ((Runnable) service).run();
                item.set("status", STATUS_DONE);
                item.set("info", " ");
                done.add(number);
            } catch (Exception e) {
                log.error("upgrade error: " + number, e);
                item.set("status", STATUS_FAIL);
                done.remove(number);
                item.set("info", String.valueOf(e.getMessage()));
                failed.add(number + ":" + e.getMessage());
            }
        }
        SaveServiceHelper.save(items);
        if (failed.length() > 0) {
            return new EpbsOperationResult(false, String.format(ResManager.loadKDString("升级失败：%s", "UpgradeServiceHelper_1", "epm-epbs-common"), failed));
        }
        return new EpbsOperationResult();
    }

    /**
     * Forgets the items done, so they are read again.
     */
    public static void clear() {
        DONE_CACHE.clear();
    }

    private static Set<String> getDone(String appNum) {
        return DONE_CACHE.computeIfAbsent(appNum, k -> QueryServiceHelper.query(ENTITY, "number",
                new QFilter[]{new QFilter("appnum", "=", k), new QFilter("status", "=", STATUS_DONE)}).stream()
                .map(dy -> dy.getString("number"))
                .collect(Collectors.toCollection(ConcurrentHashMap::newKeySet)));
    }
}
