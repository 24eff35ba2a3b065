/*
 * Derives balance rows from period voucher totals. For each input row, process builds an output
 * row from the matching input columns and reads period flags, keys and the partition count from
 * the function environment. It then loads cached balances that share the row's dimension values
 * and fills the year-start, period-start, current, ending and year-to-date debit and credit
 * columns. The fill runs twice, on the plain columns and on the columns renamed by getBKey and
 * getVKey, and then the system columns are stamped. Per-row values live in instance fields that
 * process assigns and doBalance and setSystemField read.
 */
package kd.epm.epbs.business.dataengine.computing.funcs.map;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

import kd.bos.algo.Algo;
import kd.bos.algo.CachedDataSet;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algox.RowX;
import kd.bos.id.ID;
import kd.epm.epbs.business.dataengine.computing.FuncEnv;
import kd.epm.epbs.business.dataengine.computing.FuncExpress;
import kd.epm.epbs.business.dataengine.computing.IFunction;
import kd.epm.epbs.business.dataengine.computing.funcs.FunctionUtils;
import kd.epm.epbs.business.dataengine.schedule.helper.RuleJobServiceHelper;
import kd.epm.epbs.common.constant.epdm.EPMDBalanceConstant;
import kd.epm.epbs.common.enums.AppTypeEnum;
import kd.epm.epbs.common.util.JSONUtils;
import kd.epm.epbs.common.util.StringUtils;

public class BalanceMapFunction extends AbsMapFunction implements IFunction {
    
    private static final String BASE_PREFIX = "fbase";
    private static final String BC_PREFIX = "fbc";
    
    // 常量Key
    public static final String isInitPeriod = "isInitPeriod";
    public static final String periodNum = "periodNum";
    public static final String isYearFirstPeriod = "isYearFirstPeriod";
    public static final String lastYearLastClosed = "lastYearLastClosed";
    public static final String preClosed = "preClosed";
    public static final String periodSrcNum = "periodSrcNum";
    public static final String dims = "dims";
    public static final String cache_partitions = "partitions";
    
    public static final String field_entity = "fentity";
    public static final String field_period = "fperiod";
    public static final String field_periodtype = "fperiodtype";
    public static final String field_id = "fid";
    public static final String field_sourcetype = "fsourcetype";
    public static final String field_sourcesystem = "fsourcesystem";
    public static final String field_batchno = "fbatchno";
    public static final String field_collecttime = "fcollecttime";
    public static final String field_basecurrency = "fbasecurrency";
    
    public static final String field_account = "faccount";
    public static final String CacheJobOutputNumber = "balance_data_output";
    
    // fields/相关
    public static final List<String> fields_voucher_metric = Lists.newArrayList("fdebitlocal", "fcreditlocal");
    public static final List<String> fields_balance_metric = Lists.newArrayList("finitialbalance",
        "finitialbalance_ytd", "fbybalance_d", "fbybalance_c", "fbpbalance_d", "fbpbalance_c", "fcurperiod_d",
        "fcurperiod_c", "fendingbalance_d", "fendingbalance_c", "fytd_d", "fytd_c");
    public static final List<String> fields_system = Lists.newArrayList("fid", "fsourcetype", "fsourcesystem",
        "fcollecttime", "fbatchno", "fbasecurrency");
    
    private static final String CACHE_KEY_COMPUTEORG = "computingorg.";
    
    /**
     * Per-row working state. process overwrites these fields for each row before doBalance reads
     * them, so overlapping calls on one instance would mix values from different rows.
     */
    String periodNumValue;
    Boolean isInitPeriodValue;
    String lastYearLastClosedValue;
    String preClosedValue;
    String periodSrcNumValue;
    Boolean isYearFirstPeriodValue;
    List<String> dimsValue;
    /**
     * Cached balance metrics keyed by period value, as built by getBalanceInfoByPeriod; empty when
     * no cache id is found.
     */
    Map<String, Map<String, BigDecimal>> periodBalanceMap;
    String batchno;
    String basecurrency;
    int partitionsValue;
    
    Map<String, BigDecimal> voucherMetric;
    
    public List<String> getFields_voucher_metric() {
        return fields_voucher_metric;
    }
    
    public List<String> getFields_balance_metric() {
        return fields_balance_metric;
    }
    
    /**
     * Swaps the leading character of a voucher column for "fbase", e.g. fdebitlocal becomes
     * fbasedebitlocal. With isBc false the key comes back unchanged. The key must have at least
     * one character or substring throws.
     */
    public static String getVKey(String fkey, boolean isBc) {
        if (isBc) {
            return BASE_PREFIX + fkey.substring(1, fkey.length());
        }
        return fkey;
    }
    
    /**
     * Same swap for balance columns with "fbc", e.g. finitialbalance becomes fbcinitialbalance and
     * fytd_d becomes fbcytd_d.
     */
    public static String getBKey(String fkey, boolean isBc) {
        if (isBc) {
            return BC_PREFIX + fkey.substring(1, fkey.length());
        }
        return fkey;
    }
    
    public BalanceMapFunction(RowMeta inRowMeta, FuncExpress express, RowMeta outRowMeta, String jobName) {
        super(inRowMeta, express, outRowMeta, jobName);
    }
    
    /**
     * Order matters here. The new row is built first because the account and dimension values are
     * read from it. The voucher totals, environment values and cached balances must all be in the
     * fields before doBalance runs.
     */
    @Override
    public RowX process(RowX rowX) {
        // 构建行对象
        RowX newRow = buildRowX(null, rowX);
        
        // 取当期凭证数据
        voucherMetric = getVoucherMetric(rowX);
        // 获取信息
        periodNumValue = (String)getEnv(periodNum, null);
        // Missing flags count as false, so a row without them is treated as a later period that is
        // not the first of its year.
        isInitPeriodValue = (Boolean)getEnv(isInitPeriod, false);
        lastYearLastClosedValue = (String)getEnv(lastYearLastClosed, null);
        preClosedValue = (String)getEnv(preClosed, null);
        periodSrcNumValue = (String)getEnv(periodSrcNum, null);
        isYearFirstPeriodValue = (Boolean)getEnv(isYearFirstPeriod, false);
        // The dims entry is JSON array text; its names, minus fperiod, form the key that selects
        // this row's cached balances.
        dimsValue = (List<String>)JSONUtils.parse((String)getEnv(dims, ""), List.class);
        batchno = (String)getEnv(field_batchno, null);
        basecurrency = (String)getEnv(field_basecurrency, null);
        // Without a partitions entry the count is 0; the cast means a present entry must hold an
        // Integer.
        partitionsValue = (Integer)getEnv(cache_partitions, 0);
        // 根据科目计算分区号
        int index = FunctionUtils.partition(partitionsValue, newRow.getString(getIndexBy(field_account)));
        // 从环境变量中获取计算组织的cacheId
        String cacheKey = String.join("_", RuleJobServiceHelper.getCacheEnvKey(CacheJobOutputNumber),
            String.valueOf(index));
        // The cache id is stored under the balance output env key joined with "_" and the
        // account's partition index, so a row reads only its own partition's cached set. With no
        // entry the id stays null, the balance map comes back empty, and a non-initial row ends up
        // with zero opening and carried figures.
        FuncEnv cacheEnv = getMapEnv().get(cacheKey);
        String cacheId = null != cacheEnv ? (String)cacheEnv.getValue() : null;
        // 取年初/上期数据
        periodBalanceMap = getBalanceInfoByPeriod(cacheId, dimsValue, getDimValueMap(dimsValue, newRow));
        
        // 处理余额
        doBalance(newRow, false);
        // The second pass reads the fbase voucher totals and writes the fbc balance columns, using
        // the same flags and cached map as the first.
        doBalance(newRow, true);
        // 系统字段
        setSystemField(newRow);
        return newRow;
    }
    
    @Override
    public RowX buildRowX(RowX newRow, Object value, RowX rowX, String alias) {
        RowMeta outRowMeta = getOutRowMeta();
        RowMeta inRowMeta = getSourceRowMeta();
        int size = outRowMeta.getFieldCount();
        int inSize = rowX.size();
        for (int i = 0; i < size; i++) {
            
            if (outRowMeta.getField(i).getName().equals(alias)) {
                newRow.set(i, value);
            } else {
                int idx = getIndexBy(outRowMeta.getField(i).getName(), inRowMeta);
                if (idx >= 0 && idx < inSize) {
                    newRow.set(i, rowX.get(idx));
                }
            }
        }
        return newRow;
    }
    
    /**
     * Returns defValue only when no entry exists; an entry whose value is null yields null.
     */
    protected Object getEnv(String envKey, Object defValue) {
        FuncEnv env = getMapEnv().get(envKey);
        return null != env ? env.getValue() : defValue;
    }
    
    /**
     * Builds the dimension key for a RowX. Each dim except fperiod maps to its string value in a
     * TreeMap, so keys are sorted. Its toString is compared with the key that the Row overload
     * builds, so both must skip the same names.
     */
    public Map<String, String> getDimValueMap(List<String> dims, RowX newRow) {
        TreeMap<String, String> treeMap = new TreeMap<>();
        for (String dim : dims) {
            if (Objects.equals(dim, field_period)) {
                continue;
            }
            treeMap.put(dim, newRow.getString(getIndexBy(dim)));
        }
        return treeMap;
    }
    
    /**
     * Reads both voucher columns and their fbase twins from the source row, giving four entries:
     * fdebitlocal, fbasedebitlocal, fcreditlocal and fbasecreditlocal. Indexes come from the
     * source row meta, not inRowMeta.
     */
    protected Map<String, BigDecimal> getVoucherMetric(RowX rowX) {
        Map<String, BigDecimal> voucherMetric = new HashMap<>(4);
        for (String field : getFields_voucher_metric()) {
            String field_bc = getVKey(field, true);
            voucherMetric.put(field, rowX.getBigDecimal(getIndexBy(field, getSourceRowMeta())));
            voucherMetric.put(field_bc, rowX.getBigDecimal(getIndexBy(field_bc, getSourceRowMeta())));
        }
        return voucherMetric;
    }
    
    /**
     * Computes twelve balance figures for one column set. isBc selects plain or fbc columns for
     * balances, and plain or fbase columns for voucher totals. An initial period takes its opening
     * figures from the row itself. Later periods carry them from cached records keyed by the
     * preClosed, periodSrcNum and lastYearLastClosed period values.
     */
    protected void doBalance(RowX newRow, boolean isBc) {
        BigDecimal finitialbalance = BigDecimal.ZERO;
        BigDecimal finitialbalance_ytd = BigDecimal.ZERO;
        // In the initial period the opening balance and opening YTD come from the row's own
        // columns, with null read as zero.
        if (isInitPeriodValue) {
            finitialbalance = newRow.getBigDecimal(getIndexBy(getBKey("finitialbalance", isBc)));
            finitialbalance_ytd = newRow.getBigDecimal(getIndexBy(getBKey("finitialbalance_ytd", isBc)));
            if (null == finitialbalance) {
                finitialbalance = BigDecimal.ZERO;
            }
            if (null == finitialbalance_ytd) {
                finitialbalance_ytd = BigDecimal.ZERO;
            }
        } else {
            // Otherwise both carry over from the previous closed period's cached record, staying
            // zero when that record is absent.
            if (StringUtils.isNotEmpty(preClosedValue) && periodBalanceMap.containsKey(preClosedValue)) {
                Map<String, BigDecimal> periodBalancePre = periodBalanceMap.get(preClosedValue);
                finitialbalance = periodBalancePre.get(getBKey("finitialbalance", isBc));
                finitialbalance_ytd = periodBalancePre.get(getBKey("finitialbalance_ytd", isBc));
            }
        }
        boolean noLastYearLast = false;
        BigDecimal fendingbalance_d_old = BigDecimal.ZERO;
        BigDecimal fendingbalance_c_old = BigDecimal.ZERO;
        BigDecimal fytd_d_old = BigDecimal.ZERO;
        BigDecimal fytd_c_old = BigDecimal.ZERO;
        // The old ending balances, which become the year-start, come from the periodSrcNum record
        // first and the lastYearLastClosed record second. When neither is cached, noLastYearLast
        // makes the year-start come from the opening figures instead.
        if (!isInitPeriodValue) {
            if (StringUtils.isNotEmpty(periodSrcNumValue) && periodBalanceMap.containsKey(periodSrcNumValue)) {
                Map<String, BigDecimal> periodBalanceSrc = periodBalanceMap.get(periodSrcNumValue);
                fendingbalance_d_old = periodBalanceSrc.get(getBKey("fendingbalance_d", isBc));
                fendingbalance_c_old = periodBalanceSrc.get(getBKey("fendingbalance_c", isBc));
            } else if (periodBalanceMap.containsKey(lastYearLastClosedValue)) {
                Map<String, BigDecimal> periodBalanceLastYear = periodBalanceMap.get(lastYearLastClosedValue);
                fendingbalance_d_old = periodBalanceLastYear.get(getBKey("fendingbalance_d", isBc));
                fendingbalance_c_old = periodBalanceLastYear.get(getBKey("fendingbalance_c", isBc));
            } else {
                noLastYearLast = true;
            }
            // Prior year-to-date totals come from the previous closed period, or stay zero when it
            // is not cached.
            if (periodBalanceMap.containsKey(preClosedValue)) {
                Map<String, BigDecimal> periodBalancePre = periodBalanceMap.get(preClosedValue);
                fytd_d_old = periodBalancePre.get(getBKey("fytd_d", isBc));
                fytd_c_old = periodBalancePre.get(getBKey("fytd_c", isBc));
            }
        }
        
        // 年初
        BigDecimal fbybalance_d = BigDecimal.ZERO;
        BigDecimal fbybalance_c = BigDecimal.ZERO;
        // Year-start is carried from the old ending balances when found. Otherwise the net of
        // opening balance minus opening YTD goes wholly to one side by sign, e.g. 100 − 30 gives
        // debit 70 and credit 0, while 20 − 50 gives debit 0 and credit 30.
        if (!isInitPeriodValue && !noLastYearLast) {
            fbybalance_d = fendingbalance_d_old;
            fbybalance_c = fendingbalance_c_old;
        } else {
            BigDecimal finitsubtract = finitialbalance.subtract(finitialbalance_ytd);
            if (finitsubtract.compareTo(BigDecimal.ZERO) >= 0) {
                fbybalance_d = finitsubtract;
                fbybalance_c = BigDecimal.ZERO;
            } else {
                fbybalance_d = BigDecimal.ZERO;
                fbybalance_c = finitsubtract.abs();
            }
        }
        // 期初
        BigDecimal fbpbalance_d = BigDecimal.ZERO;
        BigDecimal fbpbalance_c = BigDecimal.ZERO;
        // In the initial period, period-start is the opening balance split by sign, e.g. −40 gives
        // debit 0 and credit 40.
        if (isInitPeriodValue) {
            if (finitialbalance.compareTo(BigDecimal.ZERO) >= 0) {
                fbpbalance_d = finitialbalance;
                fbpbalance_c = BigDecimal.ZERO;
            } else {
                fbpbalance_d = BigDecimal.ZERO;
                fbpbalance_c = finitialbalance.abs();
            }
        } else {
            // Period-begin is year-start plus the previous closed period's year-to-date, per side,
            // or year-start alone in the first period of a year.
            // E.g. year-start debit 70 and prior YTD debit 15 give 85.
            fbpbalance_d = isYearFirstPeriodValue ? fbybalance_d : fbybalance_d.add(fytd_d_old);
            fbpbalance_c = isYearFirstPeriodValue ? fbybalance_c : fbybalance_c.add(fytd_c_old);
        }
        // 本期
        BigDecimal fcurperiod_d = voucherMetric.get(getVKey("fdebitlocal", isBc));
        BigDecimal fcurperiod_c = voucherMetric.get(getVKey("fcreditlocal", isBc));
        // 期末
        BigDecimal fendingbalance_d = fbpbalance_d.add(fcurperiod_d);
        BigDecimal fendingbalance_c = fbpbalance_c.add(fcurperiod_c);
        // 截止本期
        BigDecimal fytd_d = BigDecimal.ZERO;
        BigDecimal fytd_c = BigDecimal.ZERO;
        // In the initial period, opening YTD joins the debit side when non-negative and the credit
        // side as an absolute value when negative, e.g. opening YTD −30 with current credit 5
        // gives credit YTD 35. In later periods, the first period of a year holds only the current
        // movement, and other periods add it to the previous closed period's YTD.
        if (isInitPeriodValue) {
            if (finitialbalance_ytd.compareTo(BigDecimal.ZERO) >= 0) {
                fytd_d = fcurperiod_d.add(finitialbalance_ytd);
                fytd_c = fcurperiod_c;
            } else {
                fytd_d = fcurperiod_d;
                fytd_c = fcurperiod_c.add(finitialbalance_ytd.abs());
            }
        } else {
            if (isYearFirstPeriodValue) {
                fytd_d = fcurperiod_d;
                fytd_c = fcurperiod_c;
            } else {
                fytd_d = fcurperiod_d.add(fytd_d_old);
                fytd_c = fcurperiod_c.add(fytd_c_old);
            }
        }
        // All twelve figures are written back by column name, including the opening figures, so a
        // later-period row records what it carried over.
        newRow.set(getIndexBy(getBKey("finitialbalance", isBc)), finitialbalance);
        newRow.set(getIndexBy(getBKey("finitialbalance_ytd", isBc)), finitialbalance_ytd);
        newRow.set(getIndexBy(getBKey("fbybalance_d", isBc)), fbybalance_d);
        newRow.set(getIndexBy(getBKey("fbybalance_c", isBc)), fbybalance_c);
        newRow.set(getIndexBy(getBKey("fbpbalance_d", isBc)), fbpbalance_d);
        newRow.set(getIndexBy(getBKey("fbpbalance_c", isBc)), fbpbalance_c);
        newRow.set(getIndexBy(getBKey("fcurperiod_d", isBc)), fcurperiod_d);
        newRow.set(getIndexBy(getBKey("fcurperiod_c", isBc)), fcurperiod_c);
        newRow.set(getIndexBy(getBKey("fendingbalance_d", isBc)), fendingbalance_d);
        newRow.set(getIndexBy(getBKey("fendingbalance_c", isBc)), fendingbalance_c);
        newRow.set(getIndexBy(getBKey("fytd_d", isBc)), fytd_d);
        newRow.set(getIndexBy(getBKey("fytd_c", isBc)), fytd_c);
    }
    
    // 设置主键/来源类型/来源系统/收集时间/批次号/本位币
    protected void setSystemField(RowX newRow) {
        // Columns are looked up by position in fields_system, so that list's order must match
        // these six writes. Each row gets a newly generated long id and the current time, and a
        // missing base currency is written as an empty string.
        newRow.set(getIndexBy(fields_system.get(0)), ID.genLongId());
        newRow.set(getIndexBy(fields_system.get(1)), EPMDBalanceConstant.SourceType.D.getCode());
        newRow.set(getIndexBy(fields_system.get(2)), AppTypeEnum.EPML.getAppNum());
        newRow.set(getIndexBy(fields_system.get(3)), new Date());
        newRow.set(getIndexBy(fields_system.get(4)), batchno);
        newRow.set(getIndexBy(fields_system.get(5)), StringUtils.isNotEmpty(basecurrency) ? basecurrency : "");
    }
    
    // 从缓存中获取计算组织中的数据
    public Map<String, Map<String, BigDecimal>> getBalanceInfoByPeriod(String cacheId, List<String> dims,
        Map<String, String> dimValues) {
        // Without a cache id nothing is looked up and the result is empty.
        if (StringUtils.isEmpty(cacheId)) {
            return Collections.emptyMap();
        }
        Map<String, Map<String, BigDecimal>> periodBalanceMap = new HashMap<>(4);
        CachedDataSet cacheDataSet = Algo.getCacheDataSet(cacheId);
        // Loads and scans every cached row; only rows whose dimension key string equals this row's
        // are kept, one record per period.
        List<Row> rows = cacheDataSet.getList(0, cacheDataSet.getRowCount());
        // 取出同维度下的数据
        String dimValuesKey = dimValues.toString();
        for (Row row : rows) {
            String period = row.getString(field_period);
            // The first matching row for a period wins; later rows for that period are skipped
            // without comparing dimensions.
            if (periodBalanceMap.containsKey(period)) {
                continue;
            }
            Map<String, String> DimValueMap = getDimValueMap(dims, row);
            if (DimValueMap.toString().equals(dimValuesKey)) {
                Map<String, BigDecimal> periodBalance = new HashMap<>(16);
                // Each period record holds the twelve balance metrics and their fbc twins, 24
                // entries in all.
                for (String field : getFields_balance_metric()) {
                    String field_bc = getBKey(field, true);
                    periodBalance.put(field, row.getBigDecimal(field));
                    periodBalance.put(field_bc, row.getBigDecimal(field_bc));
                }
                periodBalanceMap.put(row.getString(field_period), periodBalance);
            }
        }
        return periodBalanceMap;
    }
    
    /**
     * Same key as the RowX overload, but read from a cached Row by column name instead of by
     * index.
     */
    protected Map<String, String> getDimValueMap(List<String> dims, Row row) {
        TreeMap<String, String> treeMap = new TreeMap<>();
        for (String dim : dims) {
            if (Objects.equals(dim, field_period)) {
                continue;
            }
            treeMap.put(dim, row.getString(dim));
        }
        return treeMap;
    }
}
