/*
 * Static helpers for the computing functions: a per-thread Kryo serializer, case-insensitive field
 * lookup in a row, Cartesian products either streamed through a CartesianHandler or built as a
 * full list, hash partitioning of keys, in-place key sorting, gzip compression and k-element
 * subset generation. Apart from the thread-local Kryo, the helpers hold no shared state, so each
 * can be called independently.
 */
package kd.epm.epbs.business.dataengine.computing.funcs;

import com.esotericsoftware.kryo.Kryo;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.algox.RowX;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.epm.epbs.common.util.epdm.EtlUtil;

import org.apache.commons.codec.digest.MurmurHash2;

/**
 * @Description 计算函数工具
 */
public class FunctionUtils {

    /**
     * Kryo instances are not thread-safe, so each thread gets its own, created on first use. A few
     * collection types are registered, and reference tracking is on so that repeated or cyclic
     * references in an object graph are written once.
     */
    public static ThreadLocal<Kryo> kryoThreadLocal = ThreadLocal.withInitial(() -> {
        Kryo kryo = new Kryo();
        kryo.register(ArrayList.class);
        kryo.register(Map.class);
        kryo.register(Set.class);
        kryo.register(byte[].class);
        kryo.register(HashMap.class);
        kryo.register(HashSet.class);
        kryo.setReferences(true);
        return kryo;
    });

    public static Kryo getKryo() {
        return kryoThreadLocal.get();
    }

    /**
     * Field names are matched ignoring case, and the first match wins. When no field matches, the
     * call throws if throwsException is set; otherwise the name itself is returned as the value. A
     * null or field-less RowMeta always throws.
     */
    public static Object getValueBy(RowX rowX, String name, RowMeta rowMeta, boolean throwsException) {
        if (null != rowMeta && rowMeta.getFieldCount() >= 1) {
            int size = rowMeta.getFieldCount();
            int idx = -1;
            Field field;
            for (int i = 0; i < size; i++) {
                field = rowMeta.getField(i);
                if (field.getName().equalsIgnoreCase(name)) {
                    idx = i;
                    break;
                }
            }
            if (idx < 0) {
                if (throwsException) {
                    throw new KDBizException(String.format(ResManager.loadKDString("RowMeta中没有字段%s的定义。",
                            "FunctionUtils_2", "epm-epml-business", new Object[0]), name));
                } else {
                    return name;
                }
            }
            return rowX.get(idx);
        } else {
            throw new KDBizException(ResManager.loadKDString("RowMeta为空或者没有定义。",
                    "FunctionUtils_1", "epm-epml-business", new Object[0]));
        }
    }

    // 笛卡尔计算
    public static <T> void calculateCartesianCollection(List<List<T>> listOfSets, CartesianHandler<T> handler) {
        // The handler runs once per combination, each time with a new list. If the outer list is
        // empty or any inner set is empty, the handler never runs.
        CartesianProductIterator<T> iterator = new CartesianProductIterator<T>(listOfSets);
        while (iterator.hasNext()) {
            List<T> combination = iterator.next();
            handler.access(combination);
        }
    }

    /**
     * Builds every combination in memory, extending each partial combination by one element from
     * each input collection in turn.
     */
    public static <T> List<Collection<T>> calculateCartesianCollection(List<Collection<T>> listOfSets) {
        // The product size is checked first: sizes 1000, 1000 and 3000 give 3,000,000,000, which
        // exceeds the int limit and throws. The negative check catches a product whose overflow
        // wrapped below zero.
        long size = 1;
        for (Collection sub : listOfSets) {
            size *= sub.size();
        }
        if(size < 0 || size >= Long.parseLong("2147483647")) {
            throw new KDBizException("Cartesian product is too large.");
        }
        List<Collection<T>> result = new ArrayList<>();
        // The result starts with one empty combination, so an empty input list yields a single
        // empty combination, while any empty collection leaves the result empty.
        result.add(new ArrayList<>());
        for (Collection<T> set : listOfSets) {
            List<Collection<T>> newResult = new ArrayList<>();
            for (Collection<T> combination : result) {
                for (T element : set) {
                    List<T> newCombination = new ArrayList<>(combination);
                    newCombination.add(element);
                    newResult.add(newCombination);
                }
            }
            result = newResult;
        }
        return result;
    }

    /**
     * Appends an underscore after each key, so ("a","b") hashes the string "a_b_". It then takes
     * the 32-bit MurmurHash2 of that string modulo partitions; the absolute value of the remainder
     * is always below partitions. Fewer than two partitions, or a null key array, maps to
     * partition 0.
     */
    public static int partition(int partitions, String... numbers) {
        if (partitions >= 2 && null != numbers) {
            StringBuilder value = new StringBuilder();
            for (String s : numbers) {
                value.append(s).append("_");
            }
            return Math.abs(MurmurHash2.hash32(value.toString()) % partitions);
        } else {
            return 0;
        }
    }

    public static String[] hash(String... numbers) {
        return EtlUtil.hash(numbers);
    }

    /**
     * Sorts the given array in place and returns that same array. A null or single-element array
     * is returned as is.
     */
    public static String[] sortKeys(String[] keys){
        if(null != keys && keys.length >= 2) {
            Arrays.sort(keys);
            return keys;
        } else {
            return keys;
        }
    }

    /**
     * 数据压缩
     */
    public static byte[] zip(byte[] bytes) {
        // Null or empty input gives null. Closing the gzip stream before reading the buffer writes
        // out the remaining compressed data and the trailer, without which the output would be
        // incomplete. An IOException becomes a KDBizException carrying its message.
        if (bytes != null && bytes.length != 0) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try {
                GZIPOutputStream gzip = new GZIPOutputStream(out);
                gzip.write(bytes);
                gzip.close();
            } catch (IOException e) {
                throw new KDBizException(e.getMessage());
            }
            return out.toByteArray();
        } else {
            return null;
        }
    }

    /**
     *  数据解压
     */
    public static byte[] unzip(byte[] bytes) {
        // Null or empty input gives null. Decompressed data is read in 256-byte chunks until end
        // of stream, and malformed gzip input surfaces as a KDBizException.
        if (bytes != null && bytes.length != 0) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ByteArrayInputStream in = new ByteArrayInputStream(bytes);
            try (GZIPInputStream ungzip = new GZIPInputStream(in)) {
                byte[] buffer = new byte[256];
                int n;
                while ((n = ungzip.read(buffer)) >= 0) {
                    out.write(buffer, 0, n);
                }
            } catch (IOException e) {
                throw new KDBizException(e.getMessage());
            }
            return out.toByteArray();
        } else {
            return null;
        }
    }

    /**
     * Backtracks in index order; callers start with start = 0 and an empty current list. Each call
     * tries every element from start onward, so [a, b, c] with k = 2 gives [a, b], [a, c], [b, c].
     * A handler receives the live current list, which changes after the handler returns; without a
     * handler, copies are added to result.
     */
    public static <T> void generateSubsets(List<T> originalSet, int k, int start, List<T> current, List<List<T>> result, CartesianHandler<T> handler) {
        if (current.size() == k) {
            if(null != handler) {
                handler.access(current);
            } else {
                result.add(new ArrayList<>(current));
            }
            return;
        }
        for (int i = start; i < originalSet.size(); i++) {
            current.add(originalSet.get(i));
            generateSubsets(originalSet, k, i + 1, current, result, handler);
            // Removing the last element restores current before the next candidate at this depth
            // is tried.
            current.remove(current.size() - 1);
        }
    }
}
