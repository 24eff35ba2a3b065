/*
 * Keeps measure rows per dimension key in a ConcurrentHashMap. put merges an incoming row into a
 * stored one, letting non-null columns overwrite. aggregate parses each incoming column as a
 * number and, per column, either adds it to the stored value or replaces it. Adding happens only
 * for columns whose measure meta field name is a key in measures. The no-arg constructor has no
 * measure meta, so its aggregate only replaces.
 */
package kd.epm.epbs.business.mservice.bean.store;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.algo.RowMeta;
import kd.epm.epbs.business.mservice.BizDataModelRequest;
import kd.epm.epbs.common.util.D;
import kd.epm.epbs.common.util.epdm.DataSetRowUtil;

public class Segment {
	private final ConcurrentHashMap<ArrayKey, Object[]> rows;
	private final Map<String, BizDataModelRequest.SelectField> measures;
	private final RowMeta measureMeta;

	public Segment(Map<String, BizDataModelRequest.SelectField> measures, RowMeta measureMeta) {
		this.measures = measures;
		this.measureMeta = measureMeta;
		this.rows = new ConcurrentHashMap<>(16);
	}
	public Segment() {
		this.measures =new HashMap<>(8);
		this.measureMeta=null;
		this.rows = new ConcurrentHashMap<>(16);
	}

	public Map<ArrayKey, Object[]> getRows() {
		return rows;
	}

	/**
	 * Null or empty rows are ignored.
	 */
	public void put(ArrayKey key, Object[] row) {
		if (null == row || row.length ==0) {
			return;
		}
		// compute runs atomically per key, so concurrent puts to one key do not interleave. The
		// loop uses the stored length, so the incoming row must be at least as long.
		rows.compute(key, (__, stored) -> {
			// 1) 首次放入：直接把新数组放进去
			if (stored == null) {
				return row;
			}

			// 2) 已存在：逐列合并（原子）
			for (int i = 0; i < stored.length; i++) {
				if (row[i] != null) {      // 新值非空才覆盖
					stored[i] = row[i];
				}
				// 否则保持 stored[i] 旧值，无需任何写操作
			}
			return stored;   // 返回原数组，不产生新对象
		});
	}

	public void aggregate(ArrayKey key, Object[] row) {
		if (null == row || row.length ==0) {
			return;
		}
		// 不存在则放入，已存在则逐列合并
		Object[] stored = rows.putIfAbsent(key, row);
		if (null != stored) {
			for (int i = 0; i < stored.length; i++) {
				// 获取字符串值
				String num = D.s(row[i]);
				boolean needAggregate = false;
				String fieldName = "";
				// Adding happens only with measure meta present, a non-empty measures map and
				// field name i among its keys.
				if(null != measureMeta && !measures.isEmpty()){
					fieldName = measureMeta.getFieldName(i);
                    if (measures.containsKey(fieldName)){
                        needAggregate = true;
                    }
				}

				// An incoming value that isNumeric rejects leaves the stored column unchanged.
				if (DataSetRowUtil.isNumeric(num)) {
					Object obj = stored[i];
					// The stored type decides the result. BigDecimal, Double and Float become
					// BigDecimal. Long and Integer keep their type unless the new text has a '.':
					// stored Long 5 plus "3" gives Long 8, while plus "2.5" gives BigDecimal 7.5.
					if (obj instanceof BigDecimal) {
						BigDecimal newVal = new BigDecimal(num);
						if (needAggregate){
							stored[i] = newVal.add((BigDecimal) obj);
						}else{
							stored[i] = newVal;
						}
					} else if (obj instanceof Double) {
						BigDecimal newVal = new BigDecimal(num);
						if (needAggregate){
							stored[i] = newVal.add(BigDecimal.valueOf((Double) obj));
						}else{
							stored[i] = newVal;
						}
					} else if (obj instanceof Float) {
						BigDecimal newVal = new BigDecimal(num);
						if (needAggregate){
							stored[i] = newVal.add(BigDecimal.valueOf((Float) obj));
						}else{
							stored[i] = newVal;
						}
					} else if (obj instanceof Long) {
						if (num.contains(".")) {
							BigDecimal newVal = new BigDecimal(num);
							if (needAggregate){
								stored[i] = newVal.add(BigDecimal.valueOf((Long) obj));
							}else{
								stored[i] = newVal;
							}
						} else {
							long newVal =Long.parseLong(num);
							if (needAggregate){
								stored[i] = newVal + (Long)obj ;
							}else{
								stored[i] = newVal;
							}
						}
					} else if (obj instanceof Integer) {
						if (num.contains(".")) {
							BigDecimal newVal = new BigDecimal(num);
							if (needAggregate){
								stored[i] = newVal.add(BigDecimal.valueOf((Integer) obj));
							}else{
								stored[i] = newVal;
							}
						} else {
							int newVal =Integer.parseInt(num);
							if (needAggregate){
								stored[i] = newVal + (Integer)obj ;
							}else{
								stored[i] = newVal;
							}

						}
					}else if(obj instanceof String) {
						String s = String.valueOf(obj);
						if(DataSetRowUtil.isNumeric(s)){
							if (!s.contains(".") && !num.contains(".")){
								long newVal =Long.parseLong(num);
								if (needAggregate){
									stored[i] =newVal + Long.parseLong(s);
								}else{
									stored[i] = newVal;
								}

							}else {
								BigDecimal newVal = new BigDecimal(num);
								if (needAggregate){
									stored[i] =newVal.add(new BigDecimal(s));
								}else{
									stored[i] = newVal;
								}
							}
						}
						else if(null == stored[i] || "NULL".equals(stored[i])){
							stored[i] = row[i];
						}
					}
					else {
						// 原值是 NULL
						if (null == stored[i] || "NULL".equals(stored[i])) {
							stored[i] = row[i];
						}
					}
				}
			}
		}
	}
}
