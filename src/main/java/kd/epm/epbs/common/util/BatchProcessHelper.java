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
}
