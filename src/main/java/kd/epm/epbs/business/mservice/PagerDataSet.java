/*
 * Stores result rows for paged reading, holding them in a list until a free-memory check fails and
 * then appending them to memory-mapped temp files as a 4-byte length plus Kryo bytes. Rows arrive
 * through add(Object[]) or through the filtering add, where eight producer threads filter rows
 * onto a bounded queue that one consumer thread drains into add(Object[]) until an empty array
 * arrives. The code needs the call order consumer(), filtering adds, producerAwaitTermination,
 * producerStop, consumerAwait, then getDataByPage. The grouping constructor instead folds rows
 * into per-group sums through addAndGroup. getDataByPage moves the shared cursor currIndex through
 * createIterator, which reads the list first and then the dumps.
 */
package kd.epm.epbs.business.mservice;

import com.alibaba.fastjson.JSON;
import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.math.BigDecimal;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import kd.bos.algo.Algo;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.dataset.InnerRowIterator;
import kd.bos.algo.env.Environment;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.epm.epbs.business.mservice.bean.store.ArrayKey;
import kd.epm.epbs.common.constant.epdm.DataEngineErrorCode;
import kd.epm.epbs.common.database.EpbsDBException;
import kd.epm.epbs.common.database.RowMetaPlus;
import kd.epm.epbs.common.util.CollectionUtils;
import kd.epm.epbs.common.util.D;
import kd.epm.epbs.common.util.GlobalIdUtil;
import kd.epm.epbs.common.util.epdm.DataSetRowUtil;
import kd.epm.epbs.common.util.epdm.FileChannelUtil;
import kd.epm.epbs.common.util.epdm.MemoryUtil;

public class PagerDataSet extends AbsDataSet implements Serializable {

    private static final Log log = LogFactory.getLog(PagerDataSet.class);
    private static final long serialVersionUID = 4085714416344814889L;

    /**
     * One spill file. index is the row number of its first record and id is its position in dumps.
     * realSize counts the bytes written, so a READ_ONLY map covers only that many. skip maps every
     * 1000th global row number stored here to the byte offset of its length prefix, so a reader
     * can jump near a row instead of walking from offset 0. currPosition and readIndex remember
     * where the last read ended, so the next row in sequence is read without repositioning.
     */
    public static class Dump {
        private final int index;
        private final int id;
        private Path tempFile = null;
        private int realSize = 0;
        private FileChannel channel = null;
        private MappedByteBuffer map = null;
        // skip pos index , split len[4B byte[]]
        private LinkedHashMap<Integer, Integer> skip;
        private int currPosition = 0;
        private int readIndex = 0;

        public Dump(int index, int id) {
            this.index = index;
            this.id = id;
            skip = new LinkedHashMap<>(8);
        }

        public Path getTempFile() {
            return tempFile;
        }

        public void setTempFile(Path tempFile) {
            this.tempFile = tempFile;
        }

        public int getRealSize() {
            return realSize;
        }

        public void setRealSize(int realSize) {
            this.realSize = realSize;
        }

        public LinkedHashMap<Integer, Integer> getSkip() {
            return skip;
        }

        public void setSkip(LinkedHashMap<Integer, Integer> skip) {
            this.skip = skip;
        }

        public FileChannel getChannel() {
            return channel;
        }

        public void setChannel(FileChannel channel) {
            this.channel = channel;
        }

        public MappedByteBuffer getMap() {
            return map;
        }

        public void setMap(MappedByteBuffer map) {
            this.map = map;
        }

        public int getIndex() {
            return index;
        }

        public int getId() {
            return id;
        }

        public int getCurrPosition() {
            return currPosition;
        }

        public void setCurrPosition(int currPosition) {
            this.currPosition = currPosition;
        }

        public int getReadIndex() {
            return readIndex;
        }

        public void setReadIndex(int readIndex) {
            this.readIndex = readIndex;
        }
    }

    /**
     * Each thread gets its own Kryo, because one Kryo instance keeps per-call state and is not
     * meant to be shared; the consumer thread writes records and the paging thread reads them.
     * Every instance registers the same classes in the same order, so the class IDs written by one
     * thread are read back the same way by another.
     */
    private static final ThreadLocal<Kryo> kryoThreadLocal = ThreadLocal.withInitial(() -> {
        Kryo kryo = new Kryo();
        kryo.register(ArrayList.class);
        kryo.register(Map.class);
        kryo.register(Set.class);
        kryo.register(byte[].class);
        kryo.register(HashMap.class);
        kryo.register(HashSet.class);
        kryo.register(BigDecimal.class);
        kryo.register(Timestamp.class);
        kryo.register(Object[].class);
        kryo.register(Object.class);
        kryo.register(BigDecimal.class);
        kryo.register(Date.class);
        return kryo;
    });

    /**
     * Rows held in memory, read by position before any dump is read. In grouping mode each entry
     * is one group's running measure array, at the same position used as the key of rowKeyIndex.
     */
    private final List<Object[]> collection;
    private final RowMeta rowMeta;
    private final RowMetaPlus rowMetaPlus;
    private final String id;
    /**
     * Bytes mapped per dump file, 16 MiB by default; when it is zero or negative, add keeps every
     * row in memory.
     */
    private long dumpSize = 16 * 1024 * 1024;
    private final LinkedList<Dump> dumps;
    private int currPage;
    private int total = 0;
    /**
     * Shared cursor. getDataByPage sets it to the page start, and the iterator advances it once
     * per _next, even for null rows or errors; endIndex is the exclusive end of the page.
     */
    private int currIndex = 0;
    private MemoryUtil memUtil;
    /**
     * 500 MiB, the amount passed to the free-memory check in add.
     */
    private long freeMemThreshold = 500 * 1024 * 1024;
    private int endIndex = 0;
    /**
     * Capacity 100, so producer tasks block in put once that many rows are waiting for the
     * consumer; an empty array marks the end.
     */
    private final BlockingQueue<Object[]> queue;
    // 并行过滤 异步放队列
    private final ExecutorService producer = Executors.newFixedThreadPool(8);
    // 消费队列写入
    private final ExecutorService consumer = Executors.newSingleThreadExecutor();
    /**
     * Released once: by the consumer on the end marker or on failure, or by producerStop when no
     * consumer was started. consumerAwait waits on it.
     */
    private final CountDownLatch latch = new CountDownLatch(1);
    private boolean consumerStarted = false;
    /**
     * Written on the consumer thread and read by the caller in consumerAwait, hence volatile.
     */
    private volatile Exception consumerError = null;

    //分组映射关系
    private final Map<ArrayKey, Integer> groupMapping = new HashMap<>(128);
    /**
     * Reverse of groupMapping, from a group's list position back to its key, so the iterator can
     * refill the group fields of a row.
     */
    private final Map<Integer, ArrayKey> rowKeyIndex = new HashMap<>(128);

    //分組字段映射关系
    private int[] groupsRowMaping = null;
    /**
     * Field positions in rowMeta of each key part and each measure, filled by the grouping
     * constructor. A non-null groupsRowMaping switches the iterator to rebuilding rows from key
     * and measures.
     */
    private int[] measuresRowMaping = null;

    /**
     * Sets up the list-plus-dump store and the queue path; id is passed to every temp file this
     * instance creates.
     */
    public PagerDataSet(RowMeta rowMeta) {
        super("PagerDataSet", (Environment) (Object) Algo.create(BizResultDataSet.class.getName()));
        this.collection = new ArrayList<>(16);
        this.rowMeta = rowMeta;
        this.rowMetaPlus = RowMetaPlus.form(rowMeta);
        this.id = "kd_epm_" + GlobalIdUtil.genGlobalLongId();
        this.dumps = new LinkedList<>();
        this.memUtil = MemoryUtil.getInstance();
        this.queue = new LinkedBlockingQueue<>(100);
    }

    /**
     * Sets up grouping mode by looking up each name in rowMeta, so groupsRowMaping[i] is the field
     * of key part i and measuresRowMaping[i] is the field of measure i. queue and dumps stay null
     * and memUtil is not set, so rows reach this instance through addAndGroup, which uses none of
     * them. The order of groups and measures must match the mapping arrays later passed to
     * addAndGroup, because the iterator places key part i and measure i by these positions.
     */
    public PagerDataSet(RowMeta rowMeta, String[] groups, String[] measures) {
        super("PagerDataSet", (Environment) (Object) Algo.create(BizResultDataSet.class.getName()));
        this.collection = new ArrayList<>(16);
        this.rowMeta = rowMeta;
        this.rowMetaPlus = RowMetaPlus.form(rowMeta);
        this.id = "kd_epm_" + GlobalIdUtil.genGlobalLongId();
        groupsRowMaping = new int[groups.length];
        measuresRowMaping = new int[measures.length];
        int i = 0;
        for (String dim : groups) {
            groupsRowMaping[i++] = rowMeta.getFieldIndex(dim);
        }
        i = 0;
        for (String dim : measures) {
            measuresRowMaping[i++] = rowMeta.getFieldIndex(dim);
        }
        this.queue = null;
        this.dumps = null;
    }

    /**
     * Returns the dump to write to or read from. It creates the first dump at row idx, or a new
     * one when the last dump is full, and opens the dump's channel and mapping on demand. A
     * READ_ONLY request maps only realSize bytes. Any other mode maps the full dumpSize, which
     * grows the file to that length. An existing mapping is reused whatever mode is asked for.
     */
    public Dump openDump(int idx, FileChannel.MapMode mode) throws IOException {
        Dump dump = null;
        if (getDumps().isEmpty()) {
            dump = new Dump(idx, 0);
            getDumps().add(dump);
        } else {
            // 使用最后一个分片
            for (Dump d : getDumps()) {
                // A dump counts as full once less than 1024 bytes of headroom remain. Example:
                // with dumpSize 16,777,216, a dump at realSize 16,776,500 is passed over because
                // 16,777,524 exceeds it. The loop keeps the last dump, if it still fits.
                if ((d.getRealSize() + 1024) > getDumpSize()) {
                    // 超过分片空间 1024 仅算缓冲最后一个
                    dump = null;
                    continue;
                }
                dump = d;
            }
            if (null == dump) {
                // Reached only when the last dump lacks 1024 bytes of room. idx becomes its
                // starting row number, which the iterator uses to pick the dump for a row.
                dump = new Dump(idx, getDumps().size());
                getDumps().add(dump);
            }
        }
        // A temp file is created only once per dump. After closeDump the same file is reopened, so
        // earlier records are kept.
        if (null == dump.getChannel()) {
            Path tempFile = FileChannelUtil.createTempFile(this.id);
            dump.setTempFile(tempFile);
            dump.setChannel(FileChannel.open(tempFile, StandardOpenOption.READ, StandardOpenOption.WRITE));
        } else if (!dump.getChannel().isOpen()) {
            dump.setChannel(FileChannel.open(dump.getTempFile(), StandardOpenOption.READ, StandardOpenOption.WRITE));
        }
        if (null == dump.getMap()) {
            if (FileChannel.MapMode.READ_ONLY == mode) {
                dump.setMap(dump.getChannel().map(FileChannel.MapMode.READ_ONLY, 0, dump.getRealSize()));
            } else {
                dump.setMap(dump.getChannel().map(mode, 0, getDumpSize()));
            }
        }
        return dump;
    }

    /**
     * Closes every dump's channel but keeps the files and the list, so the iterator can reopen
     * them later. A null list, as in grouping mode, is skipped.
     */
    public void closeAllDump() throws IOException {
        if (null != getDumps() && !getDumps().isEmpty()) {
            for (Dump dump : getDumps()) {
                closeDump(dump);
            }
        }
    }

    public void closeDump(Dump dump) throws IOException {
        if (null != dump && dump.getChannel() != null) {
            // Dropping the map makes the iterator reopen and remap the file on its next read of
            // this dump.
            dump.setMap(null);
            dump.getChannel().close();
        }
    }


    /**
     * Deletes the temp file only for a dump that was ever given a channel and returns the delete
     * result; a null dump or one never opened counts as done. The dump stays in the list.
     */
    public boolean deleteDump(Dump dump) {
        if (null != dump && dump.getChannel() != null) {
            return FileChannelUtil.deleteTempFile(dump.getTempFile());
        }
        return true;
    }

    public void deleteAllDump() {
        if (null != getDumps() && !getDumps().isEmpty()) {
            for (Dump dump : getDumps()) {
                deleteDump(dump);
            }
        }
    }

    /**
     * Writes the row together with its class info, so deserialize can rebuild it without being
     * told the type. Any failure is logged and rethrown as DS_1004.
     */
    protected byte[] serialize(Object[] values) {
        try (ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
             Output output = new Output(byteArrayOutputStream)) {

            Kryo kryo = kryoThreadLocal.get();
            kryo.writeClassAndObject(output, values);

            output.flush();

            return byteArrayOutputStream.toByteArray();
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            throw new EpbsDBException(DataEngineErrorCode.DS_1004, "Serialization failed");
        }
    }

    /**
     * Reads back one record written by serialize and casts it to clazz. A wrong type or damaged
     * bytes surface as DS_1004.
     */
    protected <T> T deserialize(final byte[] bytes, Class<T> clazz) {

        try (ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(bytes);
             Input input = new Input(byteArrayInputStream)) {
            Kryo kryo = kryoThreadLocal.get();
            return clazz.cast(kryo.readClassAndObject(input));
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            throw new EpbsDBException(DataEngineErrorCode.DS_1004, "Deserialization failed");
        }
    }

    /**
     * Marks the consumer as started before submitting it, so a later producerStop sends the end
     * marker instead of only releasing the latch. Call it before producerStop.
     */
    public void consumer() {
        this.setConsumerStarted(true);
        consumer.execute(this::consumerRun);
    }

    /**
     * Runs on the single consumer thread and hands rows to add(Object[]) one at a time, so the
     * queue path never runs add concurrently.
     */
    protected void consumerRun() {
        Object[] objects;
        try {
            long t = System.currentTimeMillis();
            // 接收到队列空结束信号跳出循环
            while (true) {
                // take blocks until a row or the end marker arrives. The filtering add refuses
                // empty rows, so a length of 0 comes only from producerStop.
                objects = queue.take();
                if (objects.length == 0) {
                    latch.countDown();
                    log.info("=========consumer use time[" + (System.currentTimeMillis() - t) + "][" + total + "]==========");
                    break;
                }
                add(objects);
            }
        } catch (Exception e) {
            // The latch is released on failure too, so consumerAwait does not wait out its
            // timeout. Written dumps are then closed and deleted, and the failure is kept so
            // consumerAwait reports it to the caller.
            consumerError = e;
            latch.countDown();
            log.error(e.getMessage(), e);
            try {
                closeAllDump();
            } catch (Exception ignored) {
            }
            try {
                deleteAllDump();
            } catch (Exception ignored) {
            }
            throw new EpbsDBException(DataEngineErrorCode.DS_1004, e.getMessage(), e);
        }

    }

    /**
     * Appends one row, to the list while memory allows and to the current dump otherwise. A record
     * is its Kryo size as a 4-byte int followed by the bytes, so it takes 4 + n bytes. If a record
     * would push a non-empty dump past dumpSize, a fresh dump starting at row total takes it: at
     * realSize 16,776,000 a 1,300-byte record needs 16,777,304, which exceeds 16,777,216. A record
     * larger than dumpSize fails in the buffer put even in an empty dump. On a failure the dump is
     * closed and deleted, and the error is rethrown.
     */
    public void add(Object[] values) throws IOException {
        if (dumpSize > 0) {
            // 可用内存不足时写入磁盘文件
            // Once a row has gone to a dump, later rows follow it there, since the iterator reads
            // positions below the list's size from memory.
            if (!getDumps().isEmpty() || !memUtil.assignableByFreeMemory(freeMemThreshold)) {
                // total is the start row given to any dump that openDump creates.
                Dump dump = openDump(total, FileChannel.MapMode.READ_WRITE);
                try {
                    if (null != dump.getMap()) {
                        byte[] data = serialize(values);
                        if (dump.getRealSize() > 0 && dump.getRealSize() + 4 + data.length > getDumpSize()) {
                            // Adding the new dump first makes it the last in the list; it has
                            // room, so openDump picks it and maps it.
                            getDumps().add(new Dump(total, getDumps().size()));
                            dump = openDump(total, FileChannel.MapMode.READ_WRITE);
                        }
                        // 标记当前写入位置
                        dump.getMap().position(dump.getRealSize());
                        // 写入索引 缩小 可 skip ，避免线性查找
                        if ((total % 1000) == 0) {
                            // The offset is read after positioning at realSize, so it points at
                            // this record's length prefix. Rows 0, 1000, 2000 and so on get
                            // entries in whichever dump holds them.
                            dump.getSkip().put(total, dump.getMap().position());
                        }
                        dump.getMap().putInt(data.length);
                        dump.getMap().put(data);
                        // A 120-byte record adds 124 here; readers treat realSize as the end of
                        // valid data.
                        dump.setRealSize(dump.getRealSize() + 4 + data.length);
                    } else {
                        collection.add(values);
                        memUtil = MemoryUtil.getInstance();
                    }

                } catch (Exception e) {
                    if (null != dump) {
                        closeDump(dump);
                        deleteDump(dump);
                    }
                    log.error(e.getMessage(), e);
                    throw e;
                }
            } else {
                collection.add(values);
                memUtil = MemoryUtil.getInstance();
            }
        } else {
            collection.add(values);
        }
        // total counts every row stored here. It is also the row
        // number used for skip entries and dump start indices.
        total++;
    }

    public void add(Object[] values, List<QFilter> filters, boolean emptyFilter) {

        // Empty rows are refused before the task is submitted, because an empty array is the
        // consumer's end marker.
        if (null == values || values.length == 0) {
            throw new EpbsDBException(DataEngineErrorCode.DS_1004, "Adding null values is not supported.");
        }
        // The task runs DataSetRowUtil.filter and puts a surviving row on the queue, blocking
        // while the queue is full. With eight threads, rows may reach add(Object[]) in a different
        // order than they were offered. Rejected rows are dropped. Any error in the task is only
        // logged, and a failed put also calls producerStop.
        producer.execute(() -> {
            try {
                if (!DataSetRowUtil.filter(values, filters, rowMetaPlus, emptyFilter)) {
                    return;
                }
                try {
                    queue.put(values);
                } catch (Exception e) {
                    try {
                        producerStop();
                    } catch (InterruptedException ex) {
                        log.error(ex.getMessage(), ex);
                    }
                    log.error(e.getMessage(), e);
                    throw new EpbsDBException(DataEngineErrorCode.DS_1004, e.getMessage(), e);
                }
            } catch (Exception e) {
                log.error(e.getMessage(), e);
            }
        });
    }

    /**
     * Runs on the calling thread, not the producers. It builds the row's key from the group fields
     * through D.s and copies the measure fields into a new array. A new key stores that array as
     * the group's row and records its position both ways. A repeated key adds each measure into
     * the stored array through sum: amounts 10 and then 5 under one key end as 15.
     */
    public void addAndGroup(Object[] values, List<QFilter> filters, boolean emptyFilter,
                            int[] groupFieldMapping, int[] measureMapping) {

        if (null == values || values.length == 0) {
            throw new EpbsDBException(DataEngineErrorCode.DS_1004, "Adding null values is not supported.");
        }
        if (!DataSetRowUtil.filter(values, filters, rowMetaPlus, emptyFilter)) {
            // Rejected rows still count, so total counts every row offered and can exceed the
            // number of groups in collection.
            total++;
            return;
        }
        String[] keys = new String[groupFieldMapping.length];
        for (int i = 0; i < groupFieldMapping.length; i++) {
            keys[i] = D.s(values[groupFieldMapping[i]]);
        }
        Object[] measures = new Object[measureMapping.length];
        for (int i = 0; i < measureMapping.length; i++) {
            measures[i] = values[measureMapping[i]];
        }
        ArrayKey rowKey = new ArrayKey(keys);
        // 分组 并 累加
        if (groupMapping.containsKey(rowKey)) {
            //重复进行累加
            Object[] row = collection.get(groupMapping.get(rowKey));
            // The stored row and measures both have measureMapping.length entries, so index i
            // pairs the stored measure with the new one.
            for (int i = 0; i < row.length; i++) {
                sum(i, row, measures);
            }
        } else {
            // 新增分组
            collection.add(measures);
            // The group's list position is its row number for paging.
            int idx = collection.size() - 1;
            // 注册新的分组映射索引
            groupMapping.put(rowKey, idx);
            rowKeyIndex.put(idx, rowKey);
        }
        total++;
    }

    /**
     * Folds measures[idx] into row[idx] according to the stored value's type. A null measure
     * leaves the stored value unchanged in every numeric branch. The stored type can change: a
     * Double or Float total becomes a BigDecimal, and an Integer or Long total can widen. Later
     * rows then follow the branch of the new type.
     */
    private void sum(int idx, Object[] row, Object[] measures) {

        if (row[idx] instanceof BigDecimal) {
            if (measures[idx] instanceof BigDecimal) {
                row[idx] = ((BigDecimal) row[idx]).add((BigDecimal) measures[idx]);

            } else if (measures[idx] instanceof Double || measures[idx] instanceof Float
                    || measures[idx] instanceof Long || measures[idx] instanceof Integer) {

                // toString keeps the decimal form, so Double 0.1 adds exactly 0.1 rather than its
                // binary expansion.
                BigDecimal augend = new BigDecimal(measures[idx].toString());
                row[idx] = ((BigDecimal) row[idx]).add(augend);

            } else if (measures[idx] instanceof String) {

                BigDecimal decimal = D.toBigDecimal((String) measures[idx], false);
                if (null != decimal) {
                    row[idx] = ((BigDecimal) row[idx]).add(decimal);
                }
            }

        } else if (row[idx] instanceof Double || row[idx] instanceof Float) {

            // 被统一转为 BigDecimal
            if (measures[idx] instanceof BigDecimal) {
                // A Double or Float total becomes a BigDecimal built from its decimal text, so 1.1
                // + 2.2 yields 3.3 instead of 3.3000000000000003.
                row[idx] = new BigDecimal(row[idx].toString()).add((BigDecimal) measures[idx]);

            } else if (measures[idx] instanceof Double || measures[idx] instanceof Float) {

                BigDecimal augend = new BigDecimal(measures[idx].toString());
                row[idx] = new BigDecimal(row[idx].toString()).add(augend);

            } else if (measures[idx] instanceof Long || measures[idx] instanceof Integer) {
                BigDecimal augend = new BigDecimal(measures[idx].toString());
                row[idx] = new BigDecimal(row[idx].toString()).add(augend);

            } else if (measures[idx] instanceof String) {

                BigDecimal decimal = D.toBigDecimal((String) measures[idx], false);
                if (null != decimal) {
                    row[idx] = new BigDecimal(row[idx].toString()).add(decimal);
                }
            }


        } else if (row[idx] instanceof Long) {

            if (measures[idx] instanceof BigDecimal) {
                row[idx] = new BigDecimal(row[idx].toString()).add((BigDecimal) measures[idx]);

            } else if (measures[idx] instanceof Double || measures[idx] instanceof Float) {

                BigDecimal augend = new BigDecimal(measures[idx].toString());
                row[idx] = new BigDecimal(row[idx].toString()).add(augend);

            } else if (measures[idx] instanceof Long || measures[idx] instanceof Integer) {
                // Integral input keeps a long total: 5L plus 3 gives 8L. Sums beyond the long
                // range wrap, as Java long arithmetic does.
                row[idx] = (long) row[idx] + ((Number) measures[idx]).longValue();

            } else if (measures[idx] instanceof String) {

                // The string is tried through D.toLong, then D.toInteger, then D.toBigDecimal, and
                // the first non-null result is added. Only the last of these turns the total into
                // a BigDecimal. If all three give null, the total is unchanged.
                Long aLong = D.toLong((String) measures[idx], false);
                if (null != aLong) {
                    row[idx] = (long) row[idx] + aLong;
                } else {
                    Integer integer = D.toInteger((String) measures[idx], false);
                    if (null != integer) {
                        row[idx] = (long) row[idx] + integer;
                    } else {
                        BigDecimal decimal = D.toBigDecimal((String) measures[idx], false);
                        if (null != decimal) {
                            row[idx] = new BigDecimal(row[idx].toString()).add(decimal);
                        }
                    }
                }
            }

        } else if (row[idx] instanceof Integer) {
            if (null == measures[idx]) {
                return;
            }

            // Any measure type goes through its toString. A D.toInteger result keeps an Integer
            // total, and int addition wraps past the int range. A D.toLong result turns the total
            // into a Long and a D.toBigDecimal result into a BigDecimal. If none gives a result,
            // the total is unchanged.
            Integer integer = D.toInteger(measures[idx].toString(), false);
            if (null != integer) {
                row[idx] = (int) row[idx] + integer;
            } else {
                Long aLong = D.toLong(measures[idx].toString(), false);
                if (null != aLong) {
                    row[idx] = ((Integer) row[idx]).longValue() + aLong;
                } else {
                    BigDecimal decimal = D.toBigDecimal(measures[idx].toString(), false);
                    if (null != decimal) {
                        row[idx] = new BigDecimal(row[idx].toString()).add(decimal);
                    }
                }
            }

        } else if (row[idx] instanceof String) {

            // A stored String that D.toBigDecimal rejects is replaced by the new measure, null
            // included. Otherwise a numeric measure, or a string D.toBigDecimal accepts, turns the
            // total into a BigDecimal.
            BigDecimal decimal = D.toBigDecimal((String) row[idx], false);
            if (null == decimal) {
                // 直接覆盖
                row[idx] = measures[idx];

            } else {

                if (measures[idx] instanceof BigDecimal) {
                    row[idx] = decimal.add((BigDecimal) measures[idx]);

                } else if (measures[idx] instanceof Double || measures[idx] instanceof Float
                        || measures[idx] instanceof Long || measures[idx] instanceof Integer) {

                    BigDecimal augend = new BigDecimal(measures[idx].toString());
                    row[idx] = decimal.add(augend);

                } else if (measures[idx] instanceof String) {

                    BigDecimal val = D.toBigDecimal((String) measures[idx], false);
                    if (null != val) {
                        row[idx] = decimal.add(val);
                    }
                }
            }

        } else {
            // 直接覆盖
            if (null != measures[idx]) {
                // Covers a null stored value and any other type. The first non-null measure
                // replaces it: null then 7 stores 7, and later rows add to that 7 through its own
                // branch.
                row[idx] = measures[idx];
            }
        }
    }

    /**
     * Ends the queue path. With a consumer running it puts the empty end marker, which waits
     * behind rows already queued and blocks while the queue is full. Without a consumer it
     * releases the latch directly, so consumerAwait does not block. Call it only after the
     * producer tasks have finished, because rows put after the marker are never taken.
     */
    public void producerStop() throws InterruptedException {
        if (consumerStarted) {
            queue.put(new Object[0]);
        } else {
            latch.countDown();
        }
    }

    public List<Object[]> getDataByPage(int page, int pageSize) {
        return getDataByPage(page, pageSize, null);
    }

    /**
     * Returns one 1-based page: page 3 with pageSize 50 covers rows 100 to 149, with the end
     * clipped to total, and a start at or past total gives an empty list. Each row is copied by
     * the field aliases of the given rowMeta, or of this instance's when it is null, so a caller
     * can pick the columns. Null rows are skipped without counting, so a page can come back short.
     * synchronized keeps two callers from interleaving on currIndex and endIndex.
     */
    public synchronized List<Object[]> getDataByPage(int page, int pageSize, RowMeta rowMeta) {
        this.currPage = page;
        if (null == rowMeta) {
            rowMeta = this.rowMeta;
        }
        List<Object[]> rows = new ArrayList<>(8);
        currIndex = (page - 1) * pageSize;
        if (currIndex >= total) {
            return rows;
        }
        this.endIndex = currIndex + pageSize;
        if (endIndex > total) {
            endIndex = total;
        }
        int count = 0;
        // The iterator reads from currIndex up to endIndex, both set just above, and advances
        // currIndex itself.
        InnerRowIterator iterator = createIterator();
        while (iterator.hasNext()) {
            Row row = iterator.next();
            if (null == row) {
                continue;
            }
            Object[] values = new Object[rowMeta.getFieldCount()];
            for (int i = 0; i < rowMeta.getFieldCount(); i++) {
                values[i] = row.get(rowMeta.getFieldAlias(i));
            }
            rows.add(values);
            count++;
            if (count >= pageSize) {
                break;
            }
        }
        return rows;
    }

    /**
     * Moves the cursor to row 0 but leaves endIndex, so the iterator then runs up to the last page
     * end; getDataByPage sets both again anyway.
     */
    public void resetIterator() {
        this.currIndex = 0;
    }

    @Override
    protected RowMeta createTargetRowMeta() {
        return null;
    }

    @Override
    protected InnerRowIterator createIterator() {
        InnerRowIterator iterator = new InnerRowIterator() {
            @Override
            public boolean _hasNext() {
                // The error paths below set currIndex to total, which, after the increment in
                // finally, ends the walk.
                return currIndex < endIndex;
            }

            @Override
            public Row _next() {
                try {
                    Row row = null;
                    try {
                        // Positions below the list's size come from memory, so the dump branch
                        // only sees later rows; add keeps this true by writing every row after the
                        // first dumped row to dumps.
                        if (CollectionUtils.isNotEmpty(collection) && currIndex < collection.size()) {
                            if (groupsRowMaping != null) {
                                // Grouping mode rebuilds a full-width row: key part i goes to
                                // groupsRowMaping[i] and measure i to measuresRowMaping[i], and
                                // other fields stay null.
                                Object[] values = new Object[rowMeta.getFieldCount()];
                                Object[] objects = collection.get(currIndex);
                                ArrayKey arrayKey = rowKeyIndex.get(currIndex);
                                for (int i = 0; i < groupsRowMaping.length; i++) {
                                    values[groupsRowMaping[i]] = arrayKey.getData()[i];
                                }
                                for (int i = 0; i < measuresRowMaping.length; i++) {
                                    values[measuresRowMaping[i]] = objects[i];
                                }
                                row = DataSetRowUtil.createRow(rowMeta, values);
                            } else {
                                row = DataSetRowUtil.createRow(rowMeta, collection.get(currIndex));
                            }
                        } else if (CollectionUtils.isNotEmpty(dumps)) {
                            // dumps are in start order, so this picks the last dump starting at or
                            // before currIndex: with starts 0 and 5,000, row 7,200 is in the
                            // second.
                            Dump currDump = null;
                            for (Dump dump : dumps) {
                                if (dump.getIndex() > currIndex) {
                                    break;
                                }
                                currDump = dump;
                            }
                            if (null != currDump) {
                                MappedByteBuffer mapBuffer = currDump.getMap();
                                boolean isNewBuffer = false;
                                // A dump closed by closeDump has no map, so its file is reopened
                                // and mapped read-only over realSize bytes, and reading starts
                                // again from offset 0.
                                if (null == mapBuffer) {
                                    // 缓存中找不到数据
                                    FileChannel channel = FileChannel.open(currDump.getTempFile(), StandardOpenOption.READ, StandardOpenOption.WRITE);
                                    currDump.setChannel(channel);
                                    mapBuffer = channel.map(FileChannel.MapMode.READ_ONLY, 0, currDump.getRealSize());
                                    currDump.setMap(mapBuffer);
                                    isNewBuffer = true;
                                }
                                // A read that directly follows the previous one (readIndex + 1)
                                // continues from the buffer's current position. Any other index,
                                // or a fresh mapping, repositions by walking records.
                                if (isNewBuffer || currIndex != currDump.getReadIndex() + 1) {
                                    // 如果跳读 或者新的缓存重置索引
                                    int currPosition = 0;
                                    mapBuffer.position(currPosition);
                                    int idx = currDump.getIndex();
                                    // 定位指针头部
                                    // 尝试读取缓冲区中的启始位置
                                    if (currIndex > idx) {
                                        // 不应该存在 currIndex <= currDump.getIndex() 的情况
                                        // 索引已经重排 之前的 dump 已经结束
                                        if (!currDump.getSkip().isEmpty() && currDump.getSkip().size() > 1) {
                                            // Takes the last skip entry not above currIndex. With
                                            // entries 0, 1000 and 2000, currIndex 2,350 starts at
                                            // the offset for 2000 and leaves 350 records to walk.
                                            // With a single entry, the walk starts at offset 0 and
                                            // the dump's first row.
                                            for (Map.Entry<Integer, Integer> entry : currDump.getSkip().entrySet()) {
                                                if (entry.getKey() > currIndex) {
                                                    break;
                                                }
                                                currPosition = entry.getValue();
                                                idx = entry.getKey();
                                            }
                                            // 容错
                                            if (currPosition < 0 || currPosition >= currDump.getRealSize()) {
                                                currIndex = total;
                                            } else {
                                                mapBuffer.position(currPosition);
                                            }
                                        }
                                        // 缓冲区已经定位到最接近的 索引 需要继续遍历到 currIndex
                                        while (idx < currIndex) {
                                            // 更新指针位置
                                            int len = mapBuffer.getInt();
                                            // Each step passes one record: its 4-byte length plus
                                            // that many bytes.
                                            currPosition = currPosition + 4 + len;
                                            idx++;
                                            // 容错
                                            if (currPosition < 0 || currPosition >= currDump.getRealSize()) {
                                                currIndex = total;
                                            } else {
                                                mapBuffer.position(currPosition);
                                            }
                                        }
                                    }
                                    if (currPosition < 0 || currPosition >= currDump.getRealSize()) {
                                        currIndex = total;
                                    } else {
                                        mapBuffer.position(currPosition);
                                    }
                                    // 重新确定当前指针位置
                                    currDump.setCurrPosition(currPosition);
                                    // 重新确定读取索引
                                    currDump.setReadIndex(currIndex);
                                }
                                // Reads this row's length prefix. A value outside 1 to realSize -
                                // 1 is treated as damage, and the row comes back null.
                                int len = mapBuffer.getInt();
                                // 容错
                                if (len > 0 && len < currDump.getRealSize()) {
                                    byte[] bytes = new byte[len];
                                    mapBuffer.get(bytes);
                                    // 重新确定当前指针位置
                                    currDump.setCurrPosition(mapBuffer.position());
                                    // 重新确定读取索引
                                    currDump.setReadIndex(currIndex);
                                    Object[] values = deserialize(bytes, Object[].class);
                                    row = DataSetRowUtil.createRow(rowMeta, values);
                                }

                            } else {
                                // No dump starts at or before currIndex, so the walk ends by
                                // moving currIndex to total.
                                currIndex = total;
                            }
                        }
                    } catch (Exception e) {
                        log.error(e.getMessage(), e);
                        log.error(JSON.toJSONString(rowMeta));
                        if (collection.size() > currIndex) {
                            log.error(JSON.toJSONString(collection.get(currIndex)));
                        }
                        throw new EpbsDBException(DataEngineErrorCode.DS_1004, e.getMessage(), e);
                    }
                    return row;
                } finally {
                    // Runs even when the row is null or an exception is thrown, so each call uses
                    // up exactly one position.
                    currIndex++;
                }
            }

            @Override
            public void remove() {
                throw new UnsupportedOperationException();
            }

        };
        iterator.setAutoClose(false);
        return iterator;
    }

    /**
     * Stops both executors without waiting. shutdown lets submitted producer tasks finish, and a
     * consumer blocked in take keeps waiting until the end marker arrives. Dump files are not
     * closed or deleted here.
     */
    @Override
    public void realClose() {
        try {
            if (!producer.isShutdown()) {
                producer.shutdown();
            }
        } catch (Exception e) {
            log.error(e.getMessage(), e);
        }
        consumer.shutdown();
    }


    public long getDumpSize() {
        return dumpSize;
    }

    /**
     * openDump and add read it on each write, but a dump's mapping keeps the size it was mapped
     * with, so change it before the first dump exists.
     */
    public void setDumpSize(long dumpSize) {
        this.dumpSize = dumpSize;
    }

    /**
     * Null in grouping mode.
     */
    public LinkedList<Dump> getDumps() {
        return dumps;
    }

    public int getCurrPage() {
        return currPage;
    }

    public void setCurrPage(int currPage) {
        this.currPage = currPage;
    }

    public int getTotal() {
        return total;
    }

    public void setTotal(int total) {
        this.total = total;
    }

    public long getFreeMemThreshold() {
        return freeMemThreshold;
    }

    /**
     * Takes effect on the next in-memory check in add(Object[]).
     */
    public void setFreeMemThreshold(long freeMemThreshold) {
        this.freeMemThreshold = freeMemThreshold;
    }

    /**
     * Returns true when the wait timed out, not when it succeeded. A consumer failure is rethrown
     * here as DS_1004, even if the latch was released in time.
     */
    public boolean consumerAwait(long sec) throws InterruptedException {
        boolean timedOut = !latch.await(sec, TimeUnit.SECONDS);
        if (null != consumerError) {
            throw new EpbsDBException(DataEngineErrorCode.DS_1004, consumerError.getMessage(), consumerError);
        }
        return timedOut;
    }

    /**
     * Shuts the producer pool, so the executor rejects any further filtering add, then waits and
     * returns true on timeout. A false result means every surviving row has been put, so
     * producerStop can follow.
     */
    public boolean producerAwaitTermination(long sec) throws InterruptedException {
        producer.shutdown();
        return !producer.awaitTermination(sec, TimeUnit.SECONDS);
    }

    public boolean isConsumerStarted() {
        return consumerStarted;
    }

    /**
     * Decides whether producerStop sends the end marker or releases the latch itself.
     */
    public void setConsumerStarted(boolean consumerStarted) {
        this.consumerStarted = consumerStarted;
    }
}
