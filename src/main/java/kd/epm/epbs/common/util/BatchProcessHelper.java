package kd.epm.epbs.common.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.Consumer;

/**
 * Hands a collection on in batches.
 */
public class BatchProcessHelper {

    /**
     * Gives the consumer the items in lists of at most batchSize, in order.
     */
    public static <T> void batchConsume(Collection<T> items, int batchSize, Consumer<List<T>> consumer) {
        List<T> batch = new ArrayList<>(Math.min(batchSize, items.size()));
        for (T item : items) {
            batch.add(item);
            if (batch.size() >= batchSize) {
                consumer.accept(batch);
                batch = new ArrayList<>(batchSize);
            }
        }
        if (!batch.isEmpty()) {
            consumer.accept(batch);
        }
    }

    /**
     * Gives the consumer the ids of the entity's rows that the filter selects, in order, a page
     * at a time.
     */
    public static void pageConsume(kd.epm.epbs.common.bean.DyPageVO page, Consumer<List<Object>> consumer) {
        kd.bos.orm.query.QFilter[] filters = page.getFilter() == null ? null : page.getFilter().toArray();
        List<Object> ids = kd.bos.servicehelper.QueryServiceHelper.queryPrimaryKeys(page.getEntityName(), filters,
                page.getOrderBy(), -1);
        batchConsume(ids, page.getPageSize(), consumer);
    }
}
