/*
 * Stores a column as runs of equal consecutive values. addValue either extends the last run or
 * opens a new one, and runEnd finds where a run stops from the next run's start or from the row
 * count. getData expands the runs, getValue binary-searches them, and searchOf, contains and the
 * distinct methods scan them. A value that comes back after other values opens a separate run.
 */
package kd.epm.epbs.business.relation.storage;

import com.carrotsearch.hppc.IntArrayList;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import kd.epm.epbs.business.relation.storage.filter.IColumnFilter;
import kd.epm.epbs.common.enums.BizModelErDataTypeEnum;
import kd.epm.epbs.common.enums.model.MDDimTypeEnum;

import org.roaringbitmap.RoaringBitmap;

/**
 * @Description 行程编码列存
 * 连续相同的值只存一次：第k段的值为 runValues[k]，从第 runStarts[k] 行开始（行号从0开始）。
 * 值按行顺序追加，适合已排序、重复多的维度列
 */
public class RLEColumnStorage<T> extends AbstractColumnStorage<T> {

    private static final long serialVersionUID = 1L;

    private final List<T> runValues = new ArrayList<>(64);

    private final IntArrayList runStarts = new IntArrayList();

    private int rowCount = 0;

    public RLEColumnStorage(String name, Class<T> dataType, MDDimTypeEnum dimTypeEnum, BizModelErDataTypeEnum realyDataTypeEnum) {
        super(name, dataType, dimTypeEnum, realyDataTypeEnum);
    }

    @Override
    public void addValue(T value) {
        int runs = runValues.size();
        // Objects.equals lets null values form runs too. For example, A, A, B, A gives runValues
        // A, B, A, runStarts 0, 2, 3 and a rowCount of 4.
        if (runs == 0 || !Objects.equals(runValues.get(runs - 1), value)) {
            runValues.add(value);
            runStarts.add(rowCount);
        }
        rowCount++;
    }

    @Override
    public List<T> getData() {
        List<T> data = new ArrayList<>(rowCount);
        for (int k = 0; k < runValues.size(); k++) {
            T value = runValues.get(k);
            for (int i = runStarts.get(k), end = runEnd(k); i < end; i++) {
                data.add(value);
            }
        }
        return data;
    }

    @Override
    public Set<T> getDistinctData() {
        return new HashSet<>(runValues);
    }

    @Override
    public int getDistinctCount() {
        // Builds a new set on each call, because one value can appear in several runs.
        return getDistinctData().size();
    }

    /**
     * 位图中的坐标是行号加1
     */
    @Override
    public RoaringBitmap searchOf(T value) {
        RoaringBitmap bitSet = new RoaringBitmap();
        for (int k = 0; k < runValues.size(); k++) {
            if (Objects.equals(runValues.get(k), value)) {
                // The range add is half-open, so run k covers positions runStarts[k]+1 through
                // runEnd(k). For A, A, B, A, run 0 sets positions 1 and 2.
                bitSet.add(runStarts.get(k) + 1L, runEnd(k) + 1L);
            }
        }
        return bitSet;
    }

    @Override
    public RoaringBitmap filter(IColumnFilter filter, int[] rows) {
        RoaringBitmap bitSet = new RoaringBitmap();
        for (int i : rows) {
            if (filter.isMatched(getValue(i))) {
                bitSet.add(i + 1);
            }
        }
        return bitSet;
    }

    /**
     * 二分查找所在的段；超出已存行数返回null
     */
    @Override
    public T getValue(int index) {
        if (index < 0 || index >= rowCount) {
            return null;
        }
        int low = 0;
        int high = runStarts.size() - 1;
        while (low < high) {
            // Rounding mid up keeps the loop moving when low takes mid. The loop stops at the last
            // run whose start is at or below the index: for starts 0, 2, 3 and index 2, it ends on
            // run 1.
            int mid = (low + high + 1) >>> 1;
            if (runStarts.get(mid) <= index) {
                low = mid;
            } else {
                high = mid - 1;
            }
        }
        return runValues.get(low);
    }

    @Override
    public boolean contains(T value) {
        return runValues.contains(value);
    }

    /**
     * 只复制字段名称与类型，不带数据
     */
    @Override
    public IColumnStorage<T> cloneSelf() {
        return new RLEColumnStorage<>(getName(), getDataType(), getDimTypeEnum(), getRealyDataTypeEnum());
    }

    @Override
    public void compress() {
        // Only the start array is trimmed; runValues keeps its capacity.
        runStarts.trimToSize();
    }

    // 第k段结束的行（不含）
    private int runEnd(int k) {
        return k + 1 < runStarts.size() ? runStarts.get(k + 1) : rowCount;
    }
}
