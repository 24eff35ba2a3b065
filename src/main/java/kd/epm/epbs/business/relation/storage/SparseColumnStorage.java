/*
 * Stores a column sparsely, as a map from zero-based row index to value that keeps only non-null
 * cells. Every add must name its row. For digital data types a new value is summed into the
 * existing cell as a BigDecimal; for other types it replaces the cell, and a null result removes
 * the cell. Searches scan the map and report matches as one-based positions in a RoaringBitmap.
 */
package kd.epm.epbs.business.relation.storage;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.epm.epbs.business.relation.storage.filter.IColumnFilter;
import kd.epm.epbs.common.enums.BizModelErDataTypeEnum;
import kd.epm.epbs.common.enums.model.MDDimTypeEnum;

import org.agrona.collections.Int2ObjectHashMap;
import org.roaringbitmap.RoaringBitmap;

/**
 * @Description 稀疏列存
 * 其中的Map结构
 * 作为存储替代；
 *
 */
@SuppressWarnings({"unchecked","rawtypes"})
public class SparseColumnStorage<T> extends AbstractColumnStorage<T> {

	// key从0开始 转换为position的时候  坐标是基于1的
	private final Int2ObjectHashMap<T> data = new Int2ObjectHashMap<>();

	private static final long serialVersionUID = 1L;

	public SparseColumnStorage(String name, Class<T> dataType, MDDimTypeEnum dimTypeEnum, BizModelErDataTypeEnum realyDataTypeEnum) {
		super(name, dataType, dimTypeEnum, realyDataTypeEnum);
	}

	@Override
	public void addValue(T value) {
		// Rows are sparse, so an add without an index has no position to land on.
		throw new UnsupportedOperationException("please use function addValue(int index,T value)");
	}

	@Override
	public void addValue(int index, T value) {
		// A missing index yields null from the map, which handleCalcValue treats as no prior
		// value.
		T oldVal = data.get(index);
		oldVal = (T) handleCalcValue(value, oldVal);
		// Removing the cell on null keeps the map free of null values, which searchOf relies on
		// when it calls equals.
		if(oldVal == null) {
			data.remove(index);
		} else {
			data.put(index, oldVal);
		}
	}

	// Example: old BigDecimal 1.5 plus new Long 2 gives 3.5, and old Integer 5 plus new Integer 3
	// falls to the last branch and gives BigDecimal 8. A first Number value is stored as given,
	// and a null new value keeps the old one.
	private Object handleCalcValue(T newVal, T oldVal){
		if(getRealyDataTypeEnum().isDigital()){
			if(oldVal==null) {
				if(newVal instanceof Number) {
					return newVal;
				}else if(newVal==null) {
					return null;
				}else if(newVal instanceof Long) {
					return new BigDecimal((Long)newVal);
				}else if(newVal instanceof BigDecimal) {
					return newVal;
				}else {
					// Non-number input such as a String is parsed; text that is not a number
					// throws NumberFormatException.
					return new BigDecimal(newVal.toString());
				}
			}
			if(newVal==null) {
				return oldVal;
			}
			if(oldVal instanceof BigDecimal && newVal instanceof BigDecimal){
				return ((BigDecimal)oldVal).add((BigDecimal)newVal);
			}else if(oldVal instanceof BigDecimal && newVal instanceof Long) {
				return ((BigDecimal)oldVal).add(new BigDecimal((Long)newVal));
			}else if(oldVal instanceof BigDecimal && newVal instanceof Number) {
				return ((BigDecimal)oldVal).add(new BigDecimal(newVal.toString()));
			}else {
				return new BigDecimal(oldVal.toString()).add(new BigDecimal(newVal.toString()));
			}
		}else {
			// Non-digital columns keep the last value written, and a null write clears the cell.
			return newVal;
		}
	}

	@Override
	public List<T> getData() {
		// Values come back in map iteration order, not row order, and rows without a cell are
		// absent.
		return new ArrayList<>(data.values());
	}

	@Override
	public Set<T> getDistinctData() {
		return new HashSet<>(data.values());
	}

	@Override
	public RoaringBitmap searchOf(T value) {
		// 全列扫描
		RoaringBitmap bitSet = new RoaringBitmap();
		//key 从0开始
		for(Iterator<Map.Entry<Integer, T>> iterator = data.entrySet().iterator(); iterator.hasNext();) {
			Map.Entry<Integer, T> entry = iterator.next();
			if(entry.getValue().equals(value)) {
				// Keys are zero-based, so row key 0 is reported as position 1.
				bitSet.add(entry.getKey()+1);
			}
		}
		return bitSet;
	}

	@Override
    public RoaringBitmap filter(IColumnFilter filter,int[] actualRowIndexes) {
		RoaringBitmap bitSet = new RoaringBitmap();
        // Only the given indexes are tested; an index with no cell passes null to the filter.
        for(int i:actualRowIndexes) {
            if(filter.isMatched(getValue(i))) {
                // Uses the same one-based shift as searchOf.
                bitSet.add(i+1);
            }
        }
        return bitSet;
    }


	@Override
	public T getValue(int index) {
		return data.get(index);
	}

	@Override
	public boolean contains(T value) {
		return data.containsValue(value);
	}

	@Override
	public IColumnStorage<T> cloneSelf() {
		// Copies the metadata only; the new column starts with no cells.
		return new SparseColumnStorage<>(getName(), getDataType(), getDimTypeEnum(), getRealyDataTypeEnum());
	}


	@Override
	public int getDistinctCount(){
		// Counts stored cells, and none of them hold null.
		return data.size();
	}

	@Override
	public void compress() {
	}

}
