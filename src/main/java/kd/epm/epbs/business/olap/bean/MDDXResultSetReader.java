/*
 * Reads multi-measure olap records one at a time instead of loading them all. nextValues pulls raw
 * arrays from the reader in the CellSetResultSet and drops all-null or non-numeric records
 * according to its settings; fill reorders a raw array into a row with dimensions first;
 * isAccepted applies the lazy checker and the row filter. next refills the one reused row,
 * nextAndReturn builds a fresh row for each call, and nextAndReturnArray hands back the raw array
 * without the checker or row filter.
 */
package kd.epm.epbs.business.olap.bean;

import kd.epm.epbs.common.util.DateTimeUtils;

/**
 * <p>
 * 多度量（MDDX）模型的读取：reader 每行先是全部度量、后是维度；读出的行先是维度、后是度量，同列信息的顺序
 * </P>
 */
public class MDDXResultSetReader extends MDResultSetReader {

    private static final long serialVersionUID = 1L;

    @Override
    public boolean next() {
        hasNextRow = false;
        Object[] values;
        while ((values = nextValues()) != null) {
            // The same row object serves every candidate, so its values must be cleared before
            // refilling; anyone holding this row from an earlier call sees it change.
            row.reSetValues();
            fill(row, values);
            if (isAccepted(row)) {
                hasNextRow = true;
                break;
            }
        }
        return hasNextRow;
    }

    @Override
    public Row nextAndReturn() {
        hasNextRow = false;
        Object[] values;
        while ((values = nextValues()) != null) {
            // A new row for each record keeps returned rows independent of later reads.
            Row newRow = new SimpleRow(metaData);
            fill(newRow, values);
            if (isAccepted(newRow)) {
                hasNextRow = true;
                return newRow;
            }
        }
        return null;
    }

    /**
     * 下一条度量不全为null（或允许null）的原始行；number-only 时含非数值度量的行跳过。到末尾返回null
     */
    @Override
    public Object[] nextAndReturnArray() {
        hasNextRow = false;
        // The raw order stays measures then dimensions, and neither the lazy checker nor the row
        // filter runs on this path.
        Object[] values = nextValues();
        hasNextRow = values != null;
        return values;
    }

    private Object[] nextValues() {
        int measureSize = cs.getMeasures().size();
        int rowColumnSize = metaData.getColumCount();
        // Keeps reading until a record survives both skips or the reader runs out; null then means
        // the end.
        while (cs.getOlapDataReader().next()) {
            Object[] values = new Object[rowColumnSize];
            cs.getOlapDataReader().getValues(values);
            boolean allNull = true;
            boolean notNumber = false;
            // Only the first measureSize slots are measures. For example, with two measures [null,
            // "x"], allNull becomes false and notNumber becomes true, so the record is skipped
            // when number-only is set.
            for (int i = 0; i < measureSize; i++) {
                if (values[i] != null) {
                    allNull = false;
                    notNumber |= !(values[i] instanceof Number);
                }
            }
            // 度量都是null 且需要不包含null
            if (allNull && !cs.isIncludeNull()) {
                continue;
            }
            if (notNumber && cs.isOnlyNumber()) {
                continue;
            }
            return values;
        }
        return null;
    }

    private void fill(Row target, Object[] values) {
        int measureSize = cs.getMeasures().size();
        // Dimensions, from index measureSize onward, go in first and measures after them, matching
        // the column-info order. For example, raw [100, E01, FY24] with one measure becomes E01,
        // FY24, 100.
        for (int i = measureSize; i < values.length; i++) {
            target.addColumnValue(values[i]);
        }
        for (int i = 0; i < measureSize; i++) {
            Object value = values[i];
            // Measure strings starting with /OADate are converted through DateTimeUtils before
            // they are stored; all other values pass unchanged.
            if (value instanceof String && ((String) value).startsWith("/OADate")) {
                value = DateTimeUtils.formatDateToUTC((String) value);
            }
            target.addMeasureValue(value);
        }
    }

    private boolean isAccepted(Row target) {
        // A row passes only if the lazy checker accepts it and, when a row filter is set, that
        // filter also matches it; the checker runs first and short-circuits.
        return isValidated(cs.getModelNum(), target, cs.getDataChecker())
                && (cs.getRowLazyFilter() == null || cs.getRowLazyFilter().isMatched(true, target));
    }
}
