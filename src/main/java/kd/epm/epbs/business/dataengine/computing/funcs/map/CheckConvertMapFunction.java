/*
 * Converts one balance row from its source currency into the target currency held in the map
 * environment. It writes base-currency beginning, current-period and ending amounts, plus the rate
 * used, into a new output row. process re-reads its settings (period, rate plan, account catalog,
 * group-by fields, period history) from the environment on every call, looks up the account and
 * the source@target rate, and picks a rate rule by account type. Average-rate profit-and-loss or
 * cash accounts without a source period rebuild the ending balance from cached per-period
 * movements, each converted at its own period's rate, through getConvertCacheDataByPeriod and
 * getDimValueMap. For catalogued accounts the beginning balance is derived as ending minus current
 * period.
 */
package kd.epm.epbs.business.dataengine.computing.funcs.map;

import com.fasterxml.jackson.core.type.TypeReference;
import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Lists;
import com.google.common.collect.Table;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;

import kd.bos.algo.Algo;
import kd.bos.algo.CachedDataSet;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algox.RowX;
import kd.epm.epbs.business.check.AccountInfo;
import kd.epm.epbs.business.check.AccountServiceHelper;
import kd.epm.epbs.business.check.ExchangeRate;
import kd.epm.epbs.business.check.ExchangeRateHelper;
import kd.epm.epbs.business.dataengine.computing.FuncEnv;
import kd.epm.epbs.business.dataengine.computing.FuncExpress;
import kd.epm.epbs.business.dataengine.computing.IFunction;
import kd.epm.epbs.business.dataengine.computing.funcs.FunctionUtils;
import kd.epm.epbs.business.dataengine.schedule.helper.RuleJobServiceHelper;
import kd.epm.epbs.common.cache.helper.GlobalCacheServiceHelper;
import kd.epm.epbs.common.check.AccountTypeEnum;
import kd.epm.epbs.common.check.ExchangeTypeEnum;
import kd.epm.epbs.common.util.GlobalIdUtil;
import kd.epm.epbs.common.util.IDUtils;
import kd.epm.epbs.common.util.JSONUtils;
import kd.epm.epbs.common.util.Pair;
import kd.epm.epbs.common.util.StringUtils;

public class CheckConvertMapFunction extends AbsMapFunction implements IFunction {

    /**
     * Environment key for the number of cache partitions; process passes it with the account to
     * FunctionUtils.partition to pick which cache entry holds the account's earlier-period
     * movements.
     */
    public static final String cache_partitions = "partitions";
    /**
     * Column names for the period and account; the period column is also left out of the dimension
     * keys built by getDimValueMap, so cached rows from different periods share one key.
     */
    public static final String field_period = "fperiod", field_account = "faccount";
    /**
     * Job output number passed to RuleJobServiceHelper.getCacheEnvKey; that result plus "_" plus
     * the partition index names the environment entry whose value is the cache id.
     */
    public static final String CacheJobOutputNumber = "balance_data_output";
    /**
     * Overwritten from the tarCurrencyNum environment entry at the start of each process call; it
     * becomes the second half of the rate key and the output fbasecurrency value.
     */
    private String targetCurrency;
    /**
     * Replaced on each process call by the JSON list in the groupByFields environment entry; these
     * columns decide which cached rows belong to the current row.
     */
    private List<String> groupByFields = new ArrayList<>(8);

    /**
     * Per-period movement columns copied out of each cached row; the cache-based ending balance
     * sums exactly these three after conversion.
     */
    public static final List<String> CHECK_CONVERT_CACHE_FIELDS = Lists.newArrayList(
            "fcurperiod_d", "fcurperiod_c", "fcurperiod_s");

    public CheckConvertMapFunction(RowMeta inRowMeta, FuncExpress express, RowMeta outRowMeta, String jobName) {
        super(inRowMeta, express, outRowMeta, jobName);
    }

    /**
     * Every base-currency amount starts at zero, so an account missing from the catalog, or a
     * missing rate, yields zero amounts while fbasecurrency and a new fid are still written.
     */
    @Override
    public RowX process(RowX rowX) {
        RowX newRow = buildRowX(null, rowX);
        BigDecimal fbcbbalance_d = BigDecimal.ZERO;
        BigDecimal fbcbbalance_c = BigDecimal.ZERO;
        BigDecimal fbcbbalance_s = BigDecimal.ZERO;

        BigDecimal fbc_curperiod_d = BigDecimal.ZERO;
        BigDecimal fbc_curperiod_c = BigDecimal.ZERO;
        BigDecimal fbc_curperiod_s = BigDecimal.ZERO;

        BigDecimal fbc_endingbalance_d = BigDecimal.ZERO;
        BigDecimal fbc_endingbalance_c = BigDecimal.ZERO;
        BigDecimal fbc_endingbalance_s = BigDecimal.ZERO;

        // Settings are re-read from the environment for each row; getEnv returns the given default
        // when a key is absent.
        int partitionsValue = (int) this.getEnv(cache_partitions, 0);
        Long accountCatalogId = IDUtils.toLong2(this.getEnv("accountCatalogId", 0L));
        Long periodId = IDUtils.toLong2(this.getEnv("periodId", 0L));
        Long ratePlanId = IDUtils.toLong2(this.getEnv("ratePlanId", 0L));
        //targetCurrency目标币别
        targetCurrency = (String) this.getEnv("tarCurrencyNum", "");
        this.groupByFields = JSONUtils.parse((String) this.getEnv("groupByFields", ""), List.class);
        // Ordered period history: p1 is a period id and p2 the period value as it appears in the
        // period columns. The order matters because the cache walk below stops at the current
        // period.
        List<Pair<Long, String>> periodHisPairs = JSONUtils.parse((String) this.getEnv("periodHisPairs", ""),
                new TypeReference<List<Pair<Long, String>>>() {
                });

        Map<String, AccountInfo> accountInfoMap = AccountServiceHelper.getAccountListByCatalogId(accountCatalogId);
        String account = rowX.getString(getIndexBy(field_account));
        String sourceCurrency = rowX.getString(getIndexBy("fcurrency"));
        AccountInfo accountInfo = accountInfoMap.get(account);
        if (Objects.nonNull(accountInfo)) {
            Map<String, ExchangeRate> exchangeRates = ExchangeRateHelper.getExchangeRate(periodId, ratePlanId);
            // Rates are keyed "source@target", so USD rows converted to CNY look up "USD@CNY"; a
            // null result leaves the affected amounts at zero in the branches below.
            ExchangeRate exchangeRate = exchangeRates.get(String.join("@", sourceCurrency, targetCurrency));
            // Only profit-and-loss or cash accounts set to average rate take the period-by-period
            // path; every other account uses one rate chosen by getRateByAccountInfo.
            boolean isAvgRateAccount = AccountTypeEnum.isLossOrCash(accountInfo.getAccountType()) && accountInfo.getExchangeType() == ExchangeTypeEnum.avgrate;
            if(isAvgRateAccount) {
                //平均汇率折算的损益或现金类科目
                if (StringUtils.isNotBlank(rowX.getString(getIndexBy("srcperiod")))) {
                    // The source period value is mapped back to its id through the history list;
                    // an unmatched value gives id 0.
                    Long srcPeriodId = periodHisPairs.stream().filter(p -> Objects.equals(p.p2, rowX.getString(getIndexBy("srcperiod")))).map(p -> p.p1).findFirst().orElse(0L);
                    Map<String, ExchangeRate> srcExchangeRates = ExchangeRateHelper.getExchangeRate(srcPeriodId, ratePlanId);
                    ExchangeRate srcExchangeRate = srcExchangeRates.get(String.join("@", sourceCurrency, targetCurrency));
                    if (srcExchangeRate != null) {
                        BigDecimal rate = srcExchangeRate.getAverageRate();
                        Integer scale = srcExchangeRate.getPrecision();
                        newRow.set(getIndexBy("fexrate"), rate);
                        // Movements and ending balances both use the source period's average rate,
                        // rounded HALF_UP to the rate's precision: with rate 6.5 and precision 2,
                        // a movement of 12.345 gives 80.2425 and then 80.24.
                        fbc_curperiod_d = rowX.getBigDecimal(getIndexBy("fcurperiod_d")).multiply(rate).setScale(scale, RoundingMode.HALF_UP);
                        fbc_curperiod_c = rowX.getBigDecimal(getIndexBy("fcurperiod_c")).multiply(rate).setScale(scale, RoundingMode.HALF_UP);
                        fbc_curperiod_s = rowX.getBigDecimal(getIndexBy("fcurperiod_s")).multiply(rate).setScale(scale, RoundingMode.HALF_UP);
                        //当期外币期末直接取源币别期末
                        fbc_endingbalance_d = rowX.getBigDecimal(getIndexBy("fendingbalance_d")).multiply(rate).setScale(scale, RoundingMode.HALF_UP);
                        fbc_endingbalance_c = rowX.getBigDecimal(getIndexBy("fendingbalance_c")).multiply(rate).setScale(scale, RoundingMode.HALF_UP);
                        fbc_endingbalance_s = rowX.getBigDecimal(getIndexBy("fendingbalance_s")).multiply(rate).setScale(scale, RoundingMode.HALF_UP);
                    }
                } else {
                    // Without a source period, the current movements use this period's average
                    // rate, while the ending balance below is built only from cached movements,
                    // not from the row's own fendingbalance columns.
                    if (exchangeRate != null) {
                        BigDecimal rate = exchangeRate.getAverageRate();
                        Integer scale = exchangeRate.getPrecision();
                        newRow.set(getIndexBy("fexrate"), rate);
                        fbc_curperiod_d = rowX.getBigDecimal(getIndexBy("fcurperiod_d")).multiply(rate).setScale(scale, RoundingMode.HALF_UP);
                        fbc_curperiod_c = rowX.getBigDecimal(getIndexBy("fcurperiod_c")).multiply(rate).setScale(scale, RoundingMode.HALF_UP);
                        fbc_curperiod_s = rowX.getBigDecimal(getIndexBy("fcurperiod_s")).multiply(rate).setScale(scale, RoundingMode.HALF_UP);
                    }

                    //获取期末缓存
                    String srcperiod = rowX.getString(getIndexBy(field_period));
                    // Selects the cache partition for this account. If the environment holds no
                    // cache id for it, the ending balance stays zero.
                    int index = FunctionUtils.partition(partitionsValue, account);
                    String cacheKey = String.join("_", RuleJobServiceHelper.getCacheEnvKey(CacheJobOutputNumber), String.valueOf(index));
                    FuncEnv cacheEnv = getMapEnv().get(cacheKey);
                    String cacheId = (null != cacheEnv) ? (String) cacheEnv.getValue() : null;
                    if (StringUtils.isNotEmpty(cacheId)) {
                        //获取到当前及之前期间
                        Set<String> tarPeriods = new HashSet<>(16);
                        // Collects the history from its first entry up to and including the row's
                        // period. For history A,B,C,D and period C the set is A,B,C; if the period
                        // is absent from the history, every entry is included.
                        for (Pair<Long, String> pair : periodHisPairs) {
                            tarPeriods.add(pair.p2);
                            if (Objects.equals(srcperiod, pair.p2)) break;
                        }
                        // Fetches the cached movements of rows sharing the current row's group-by
                        // dimension values, as a map from period to movement columns.
                        Map<String, Map<String, BigDecimal>> cacheDataByPeriod = this.getConvertCacheDataByPeriod(cacheId, groupByFields, getDimValueMap(groupByFields, newRow));
                        if (null != cacheDataByPeriod && !cacheDataByPeriod.isEmpty()) {
                            // Each period's cached movements are converted at that period's own
                            // average rate and added to the ending balance; a period with no
                            // cached row or no rate adds nothing. For example, 100 in A at 6.0 and
                            // 50 in B at 7.0 give 600 + 350 = 950.
                            for (String tarPeriod : tarPeriods) {
                                Map<String, BigDecimal> cacheRow = cacheDataByPeriod.getOrDefault(tarPeriod, new HashMap<>(8));
                                Long cachePeriodId = periodHisPairs.stream().filter(p -> Objects.equals(p.p2, tarPeriod)).map(p -> p.p1).findFirst().orElse(0L);
                                Map<String, ExchangeRate> cacheExchangeRates = ExchangeRateHelper.getExchangeRate(cachePeriodId, ratePlanId);
                                ExchangeRate cacheExchangeRate = cacheExchangeRates.get(String.join("@", sourceCurrency, targetCurrency));
                                if (cacheExchangeRate != null && !cacheRow.isEmpty()) {
                                    fbc_endingbalance_d = fbc_endingbalance_d.add(cacheRow.get("fcurperiod_d").multiply(cacheExchangeRate.getAverageRate()).setScale(cacheExchangeRate.getPrecision(), RoundingMode.HALF_UP));
                                    fbc_endingbalance_c = fbc_endingbalance_c.add(cacheRow.get("fcurperiod_c").multiply(cacheExchangeRate.getAverageRate()).setScale(cacheExchangeRate.getPrecision(), RoundingMode.HALF_UP));
                                    fbc_endingbalance_s = fbc_endingbalance_s.add(cacheRow.get("fcurperiod_s").multiply(cacheExchangeRate.getAverageRate()).setScale(cacheExchangeRate.getPrecision(), RoundingMode.HALF_UP));
                                }
                            }
                        }
                    }
                }
            } else {
                // The single current rate is picked by exchange type, and both movements and
                // ending balances are converted with it.
                if (exchangeRate != null) {
                    BigDecimal rate = this.getRateByAccountInfo(accountInfo, exchangeRate);
                    Integer scale = exchangeRate.getPrecision();
                    newRow.set(getIndexBy("fexrate"), rate);
                    fbc_curperiod_d = rowX.getBigDecimal(getIndexBy("fcurperiod_d")).multiply(rate).setScale(scale, RoundingMode.HALF_UP);
                    fbc_curperiod_c = rowX.getBigDecimal(getIndexBy("fcurperiod_c")).multiply(rate).setScale(scale, RoundingMode.HALF_UP);
                    fbc_curperiod_s = rowX.getBigDecimal(getIndexBy("fcurperiod_s")).multiply(rate).setScale(scale, RoundingMode.HALF_UP);
                    fbc_endingbalance_d = rowX.getBigDecimal(getIndexBy("fendingbalance_d")).multiply(rate).setScale(scale, RoundingMode.HALF_UP);
                    fbc_endingbalance_c = rowX.getBigDecimal(getIndexBy("fendingbalance_c")).multiply(rate).setScale(scale, RoundingMode.HALF_UP);
                    fbc_endingbalance_s = rowX.getBigDecimal(getIndexBy("fendingbalance_s")).multiply(rate).setScale(scale, RoundingMode.HALF_UP);
                }
            }
            //本位币期初由期末减本期发生额计算得到
            fbcbbalance_d = fbc_endingbalance_d.subtract(fbc_curperiod_d);
            fbcbbalance_c = fbc_endingbalance_c.subtract(fbc_curperiod_c);
            fbcbbalance_s = fbc_endingbalance_s.subtract(fbc_curperiod_s);
        }
        newRow.set(getIndexBy("fbcbbalance_d"), fbcbbalance_d);
        newRow.set(getIndexBy("fbcbbalance_c"), fbcbbalance_c);
        newRow.set(getIndexBy("fbcbbalance_s"), fbcbbalance_s);
        newRow.set(getIndexBy("fbc_curperiod_d"), fbc_curperiod_d);
        newRow.set(getIndexBy("fbc_curperiod_c"), fbc_curperiod_c);
        newRow.set(getIndexBy("fbc_curperiod_s"), fbc_curperiod_s);
        newRow.set(getIndexBy("fbc_endingbalance_d"), fbc_endingbalance_d);
        newRow.set(getIndexBy("fbc_endingbalance_c"), fbc_endingbalance_c);
        newRow.set(getIndexBy("fbc_endingbalance_s"), fbc_endingbalance_s);
        newRow.set(getIndexBy("fbasecurrency"), targetCurrency);
        // Each output row gets a freshly generated global id.
        newRow.set(getIndexBy("fid"), GlobalIdUtil.genGlobalLongId());
        return newRow;
    }

    /**
     * Returns, for the group whose dimension values equal dimValues, a map from period to its
     * three movement columns, or an empty map when cacheId is empty. The whole cached dataset is
     * read and indexed once per cacheId through getOrLoad, so later rows reuse the table. The row
     * key is the toString of a sorted dimension map, so dimValues must be built the same way, via
     * getDimValueMap.
     */
    public Map<String, Map<String, BigDecimal>> getConvertCacheDataByPeriod(final String cacheId, List<String> dims, Map<String, String> dimValues) {
        if (StringUtils.isEmpty(cacheId)) return Collections.emptyMap();
        return GlobalCacheServiceHelper.getTemporaryCache().getOrLoad(cacheId, () -> {
            Table<String, String, Map<String, BigDecimal>> table = HashBasedTable.create();
            CachedDataSet cacheDataSet = Algo.getCacheDataSet(cacheId);
            List<Row> rows = cacheDataSet.getList(0, cacheDataSet.getRowCount());
            for (Row row : rows) {
                Map<String, BigDecimal> periodBalance = new HashMap<>(16);
                for (String field : CHECK_CONVERT_CACHE_FIELDS) {
                    periodBalance.put(field, row.getBigDecimal(field));
                }
                // A later cached row with the same dimensions and period replaces an earlier one
                // in the table.
                table.put(getDimValueMap(dims, row).toString(),
                        row.getString(field_period),
                        periodBalance);
            }
            return table;
        }).row(dimValues.toString());
    }


    /**
     * Maps the account's exchange type to the matching field of the rate. No type, or a type not
     * listed, gives zero, which zeroes the converted amounts.
     */
    private BigDecimal getRateByAccountInfo(AccountInfo accountInfo, ExchangeRate exchangeRate) {
        if (Objects.isNull(accountInfo.getExchangeType())) {
            return BigDecimal.ZERO;
        }
        switch (accountInfo.getExchangeType()) {
            case avgrate:
                return exchangeRate.getAverageRate();
            case endrate:
                return exchangeRate.getPeriodEndRate();
            case custom:
                return exchangeRate.getUserDefineRate();
            case isOne:
                return BigDecimal.ONE;
            default:
                return BigDecimal.ZERO;
        }
    }

    /**
     * Builds the sorted dimension map used as the cache row key from a cached Row, skipping the
     * period column; the TreeMap ordering makes its toString independent of the order of dims.
     */
    protected Map<String, String> getDimValueMap(List<String> dims, Row row) {
        TreeMap<String, String> treeMap = new TreeMap<>();
        for (String dim : dims) {
            if (Objects.equals(dim, field_period)) continue;
            treeMap.put(dim, row.getString(dim));
        }
        return treeMap;
    }

    /**
     * Counterpart for the output row, reading each column by index so that its key string matches
     * the one built from cached rows.
     */
    public Map<String, String> getDimValueMap(List<String> dims, RowX newRow) {
        TreeMap<String, String> treeMap = new TreeMap<>();
        for (String dim : dims) {
            if (Objects.equals(dim, field_period)) continue;
            treeMap.put(dim, newRow.getString(this.getIndexBy(dim)));
        }
        return treeMap;
    }

    /**
     * Reads a value from the map environment, returning defValue when the key has no entry.
     */
    protected Object getEnv(String envKey, Object defValue) {
        FuncEnv env = getMapEnv().get(envKey);
        return (null != env) ? env.getValue() : defValue;
    }
}
