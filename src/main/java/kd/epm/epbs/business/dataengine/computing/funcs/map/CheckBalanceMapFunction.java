/*
 * Builds balance rows for a balance check. Voucher amounts (local debit, credit and summary) come
 * from the source row, and opening figures come from the row itself. These are combined with
 * prior-period balances for the same dimension values, then written as opening, beginning-of-year,
 * prior-period, current-period, year-to-date and ending balances, plus base-currency copies.
 * getBalanceInfoByPeriod loads a cached dataset once per cache id into a dimension-by-period table
 * and returns the periods for one dimension combination. doBalance reads inherited state
 * (periodBalanceMap, voucherMetric, the period flags and period keys), so that state must describe
 * the current row before doBalance runs.
 */
package kd.epm.epbs.business.dataengine.computing.funcs.map;

import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Lists;
import com.google.common.collect.Table;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.Algo;
import kd.bos.algo.CachedDataSet;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algox.RowX;
import kd.bos.id.ID;
import kd.epm.epbs.business.check.AccountInfo;
import kd.epm.epbs.business.check.AccountServiceHelper;
import kd.epm.epbs.business.dataengine.computing.FuncExpress;
import kd.epm.epbs.common.cache.helper.GlobalCacheServiceHelper;
import kd.epm.epbs.common.check.AccountTypeEnum;
import kd.epm.epbs.common.constant.epdm.EPMDBalanceConstant;
import kd.epm.epbs.common.enums.AppTypeEnum;
import kd.epm.epbs.common.util.IDUtils;
import kd.epm.epbs.common.util.StringUtils;

public class CheckBalanceMapFunction extends BalanceMapFunction {
    /**
     * Column names read from the source row by getVoucherMetric; doBalance reads them back as the
     * current-period debit, credit and summary amounts.
     */
    public static final List<String> check_fields_voucher_metric = Lists.newArrayList("fdebitlocal", "fcreditlocal", "fsummarylocal");
    /**
     * Columns copied from each cached dataset row into the per-period balance map built in
     * getBalanceInfoByPeriod.
     */
    public static final List<String> check_fields_balance_metric = Lists.newArrayList("finitialbalance", "finitialbalance_ytd", "fbybalance_d", "fbybalance_c",
            "fbybalance_s", "fbpbalance_d", "fbpbalance_c", "fbpbalance_s",
            "fcurperiod_d", "fcurperiod_c", "fcurperiod_s", "fendingbalance_d",
            "fendingbalance_c", "fendingbalance_s", "fytd_d", "fytd_c", "fytd_s");

    public CheckBalanceMapFunction(RowMeta inRowMeta, FuncExpress express, RowMeta outRowMeta, String jobName) {
        super(inRowMeta, express, outRowMeta, jobName);
    }

    @Override
    protected Map<String, BigDecimal> getVoucherMetric(RowX rowX) {
        // Keyed by column name; each value is read by index from the source row meta, not the
        // output meta.
        Map<String,BigDecimal> voucherMetric = new HashMap<>(4);
        for(String field:getFields_voucher_metric()) {
            voucherMetric.put(field, rowX.getBigDecimal(getIndexBy(field, getSourceRowMeta())));
        }
        return voucherMetric;
    }

    @Override
    protected void doBalance(RowX newRow, boolean isBc) {
        // Base-currency rows get no balance columns from this method.
        if(isBc){
            return;
        }

        //期间分类 期初
        BigDecimal finitialbalance = BigDecimal.ZERO;
        BigDecimal finitialbalance_ytd = BigDecimal.ZERO;
        // Opening values exist only in the initial period; a null becomes zero so the subtraction
        // and comparisons below can run.
        if(isInitPeriodValue){
            finitialbalance= newRow.getBigDecimal(getIndexBy("finitialbalance"));
            finitialbalance_ytd=newRow.getBigDecimal(getIndexBy("finitialbalance_ytd"));
            if(null == finitialbalance){
                finitialbalance = BigDecimal.ZERO;
            }
            if(null == finitialbalance_ytd){
                finitialbalance_ytd = BigDecimal.ZERO;
            }
        }

        //取上期期末 合并成老期末
        BigDecimal fendingbalance_d_old = BigDecimal.ZERO;
        BigDecimal fendingbalance_c_old = BigDecimal.ZERO;
        BigDecimal fendingbalance_s_old = BigDecimal.ZERO;

        BigDecimal fytd_d_old = BigDecimal.ZERO;
        BigDecimal fytd_c_old = BigDecimal.ZERO;
        BigDecimal fytd_s_old = BigDecimal.ZERO;
        // Outside the initial period, beginning-of-year balances come from the period in
        // periodSrcNumValue if cached, else from last year's last closed period. Year-to-date
        // balances come from the previous closed period. Anything not found stays zero.
        if(!isInitPeriodValue){
            if(StringUtils.isNotEmpty(periodSrcNumValue) && periodBalanceMap.containsKey(periodSrcNumValue)){
                Map<String, BigDecimal> periodBalanceSrc= periodBalanceMap.get(periodSrcNumValue);
                fendingbalance_d_old =periodBalanceSrc.get("fendingbalance_d");
                fendingbalance_c_old = periodBalanceSrc.get("fendingbalance_c");
                fendingbalance_s_old = periodBalanceSrc.get("fendingbalance_s");
            }else if(periodBalanceMap.containsKey(lastYearLastClosedValue)){
                Map<String, BigDecimal>  periodBalanceLastYear= periodBalanceMap.get(lastYearLastClosedValue);
                fendingbalance_d_old =periodBalanceLastYear.get("fendingbalance_d");
                fendingbalance_c_old = periodBalanceLastYear.get("fendingbalance_c");
                fendingbalance_s_old = periodBalanceLastYear.get("fendingbalance_s");
            }
            if(periodBalanceMap.containsKey(preClosedValue)){
                Map<String, BigDecimal>  periodBalancePre= periodBalanceMap.get(preClosedValue);
                fytd_d_old =periodBalancePre.get("fytd_d");
                fytd_c_old = periodBalancePre.get("fytd_c");
                fytd_s_old = periodBalancePre.get("fytd_s");
            }

        }

        //期初期间分类和初始化影响
        BigDecimal fbybalance_d = BigDecimal.ZERO;
        BigDecimal fbybalance_c = BigDecimal.ZERO;
        BigDecimal fbybalance_s = BigDecimal.ZERO;
        if(isInitPeriodValue){
            // The opening balance minus its year-to-date part is split by sign. For example, 500
            // and 200 give 300: debit 300, credit 0, summary 300. Values of 100 and 250 give -150:
            // debit 0, credit 150, summary -150.
            BigDecimal finitsubtract = finitialbalance.subtract(finitialbalance_ytd);
            if(finitsubtract.compareTo(BigDecimal.ZERO)>=0){
                fbybalance_d = finitsubtract;
                fbybalance_c = BigDecimal.ZERO;
            }else{
                fbybalance_d = BigDecimal.ZERO;
                fbybalance_c =  finitsubtract.abs();
            }
            fbybalance_s = finitsubtract;
        }else{
            fbybalance_d = fendingbalance_d_old;
            fbybalance_c= fendingbalance_c_old;
            fbybalance_s = fendingbalance_s_old;
        }

        //上期期末
        BigDecimal fbpbalance_d = BigDecimal.ZERO;
        BigDecimal fbpbalance_c = BigDecimal.ZERO;
        BigDecimal fbpbalance_s = BigDecimal.ZERO;
        // The first period of a year looks back to last year's last closed period, other periods
        // to the previous closed period. If no entry is cached, the prior balances stay zero.
        String  prePeriodStr =  isYearFirstPeriodValue?lastYearLastClosedValue:preClosedValue;
        Map<String, BigDecimal>  prePeriodBalance =periodBalanceMap.get(prePeriodStr);
        if(null!=prePeriodBalance) {
            fbpbalance_d = prePeriodBalance.get("fendingbalance_d");
            fbpbalance_c = prePeriodBalance.get("fendingbalance_c");
            fbpbalance_s = prePeriodBalance.get("fendingbalance_s");
        }

        //本期
        BigDecimal fcurperiod_d = voucherMetric.get("fdebitlocal");
        BigDecimal fcurperiod_c = voucherMetric.get("fcreditlocal");
        BigDecimal fcurperiod_s = voucherMetric.get("fsummarylocal");

        //期末余额
        BigDecimal fendingbalance_d =  fbpbalance_d.add(fcurperiod_d);
        BigDecimal fendingbalance_c = fbpbalance_c.add(fcurperiod_c);
        BigDecimal fendingbalance_s = fbpbalance_s.add(fcurperiod_s);

        //本年累计
        BigDecimal fytd_d= BigDecimal.ZERO;
        BigDecimal fytd_c = BigDecimal.ZERO;
        BigDecimal fytd_s = BigDecimal.ZERO;
        // In the initial period, a non-negative opening year-to-date is added to debit; a negative
        // one goes to credit as its absolute value. For example, -80 with current credit 20 gives
        // credit 100, and summary is current summary minus 80. The first period of a year restarts
        // from the current amounts; later periods add the previous closed period's totals.
        if(isInitPeriodValue){
            if(finitialbalance_ytd.compareTo(BigDecimal.ZERO) >=0){
                fytd_d=fcurperiod_d.add(finitialbalance_ytd);
                fytd_c = fcurperiod_c;
            }else{
                fytd_d= fcurperiod_d;
                fytd_c=fcurperiod_c.add(finitialbalance_ytd.abs());
            }
            fytd_s= fcurperiod_s.add(finitialbalance_ytd);
        }else if(isYearFirstPeriodValue){
            fytd_d= fcurperiod_d;
            fytd_c=fcurperiod_c;
            fytd_s= fcurperiod_s;
        }else{
            fytd_d=fcurperiod_d.add(fytd_d_old);
            fytd_c= fcurperiod_c.add(fytd_c_old);
            fytd_s=fcurperiod_s.add(fytd_s_old);
        }

        // These columns are written the same way for every account type; only prior-period and
        // ending balances depend on the account branch below.
        newRow.set(getIndexBy("finitialbalance"),finitialbalance);
        newRow.set(getIndexBy("finitialbalance_ytd"),finitialbalance_ytd);
        newRow.set(getIndexBy("fbybalance_d"),fbybalance_d);
        newRow.set(getIndexBy("fbybalance_c"),fbybalance_c);
        newRow.set(getIndexBy("fbybalance_s"),fbybalance_s);

        newRow.set(getIndexBy("fcurperiod_d"),fcurperiod_d);
        newRow.set(getIndexBy("fcurperiod_c"),fcurperiod_c);
        newRow.set(getIndexBy("fcurperiod_s"),fcurperiod_s);
        newRow.set(getIndexBy("fytd_d"),fytd_d);
        newRow.set(getIndexBy("fytd_c"),fytd_c);
        newRow.set(getIndexBy("fytd_s"),fytd_s);

        // The account catalog id falls back to 0 when the environment has none. Accounts are then
        // looked up by the row's account code.
        Long accountCatalogId = IDUtils.toLong2(getEnv("accountCatalogId", 0L));
        long fdiff = newRow.getLong(getIndexBy("diff"));
        String faccount = newRow.getString(getIndexBy("faccount"));//会计科目编码
        Map<String, AccountInfo> owSubjectMap = AccountServiceHelper.getAccountListByCatalogId(accountCatalogId);//会计科目
        AccountInfo accountInfo = owSubjectMap.get(faccount);
        // An unknown account, or a diff that IDUtils.isNotNull accepts, drops the carried balance.
        // Prior ending becomes zero and ending equals the current period alone.
        if(accountInfo == null || IDUtils.isNotNull(fdiff)) {//上期期末=0 ; 期末=本期
            newRow.set(getIndexBy("fbpbalance_d"), BigDecimal.ZERO);//上期期末置为0
            newRow.set(getIndexBy("fbpbalance_c"), BigDecimal.ZERO);
            newRow.set(getIndexBy("fbpbalance_s"), BigDecimal.ZERO);
            newRow.set(getIndexBy("fendingbalance_d"), fcurperiod_d);//期末余额
            newRow.set(getIndexBy("fendingbalance_c"), fcurperiod_c);
            newRow.set(getIndexBy("fendingbalance_s"), fcurperiod_s);
        }else if(accountInfo.getAccountType()==AccountTypeEnum.liab||accountInfo.getAccountType()==AccountTypeEnum.asset){
            //负债类及资产类按照期间累计看待
            newRow.set(getIndexBy("fbpbalance_d"), fbpbalance_d);
            newRow.set(getIndexBy("fbpbalance_c"), fbpbalance_c);
            newRow.set(getIndexBy("fbpbalance_s"), fbpbalance_s);
            newRow.set(getIndexBy("fendingbalance_d"), fendingbalance_d);
            newRow.set(getIndexBy("fendingbalance_c"), fendingbalance_c);
            newRow.set(getIndexBy("fendingbalance_s"), fendingbalance_s);
        } else {//其他科目类别按照年累计看待
            // Other account types reset each year. Prior ending is zero in the first period, and
            // ending equals year-to-date, for example 60 in any period where the year's total is
            // 60.
            if(isYearFirstPeriodValue){
                newRow.set(getIndexBy("fbpbalance_d"), BigDecimal.ZERO);//期初-0  年初
                newRow.set(getIndexBy("fbpbalance_c"), BigDecimal.ZERO);
                newRow.set(getIndexBy("fbpbalance_s"), BigDecimal.ZERO);
            }else {
                newRow.set(getIndexBy("fbpbalance_d"), fbpbalance_d);
                newRow.set(getIndexBy("fbpbalance_c"), fbpbalance_c);
                newRow.set(getIndexBy("fbpbalance_s"), fbpbalance_s);
            }
            newRow.set(getIndexBy("fendingbalance_d"), fytd_d);//期末余额-本年累计
            newRow.set(getIndexBy("fendingbalance_c"), fytd_c);
            newRow.set(getIndexBy("fendingbalance_s"), fytd_s);
        }
        //默认本币取值
        newRow.set(getIndexBy("fbasecurrency"), newRow.getString(getIndexBy("fcurrency")));//币别
        newRow.set(getIndexBy("fexrate"), BigDecimal.ONE);//汇率
        newRow.set(getIndexBy("fbcbbalance_d"), newRow.get(getIndexBy("fbpbalance_d")));
        newRow.set(getIndexBy("fbcbbalance_c"), newRow.get(getIndexBy("fbpbalance_c")));
        newRow.set(getIndexBy("fbcbbalance_s"), newRow.get(getIndexBy("fbpbalance_s")));
        newRow.set(getIndexBy("fbc_curperiod_d"), newRow.get(getIndexBy("fcurperiod_d")));
        newRow.set(getIndexBy("fbc_curperiod_c"), newRow.get(getIndexBy("fcurperiod_c")));
        newRow.set(getIndexBy("fbc_curperiod_s"), newRow.get(getIndexBy("fcurperiod_s")));
        newRow.set(getIndexBy("fbc_endingbalance_d"), newRow.get(getIndexBy("fendingbalance_d")));
        newRow.set(getIndexBy("fbc_endingbalance_c"), newRow.get(getIndexBy("fendingbalance_c")));
        newRow.set(getIndexBy("fbc_endingbalance_s"), newRow.get(getIndexBy("fendingbalance_s")));
    }

    @Override
    protected void setSystemField(RowX newRow) {
        // Relies on fields_system holding, in order, the key, source, application, creation time
        // and batch number columns. Each row gets a fresh generated id.
        newRow.set(getIndexBy(fields_system.get(0)), ID.genLongId());//主键
        newRow.set(getIndexBy(fields_system.get(1)),EPMDBalanceConstant.SourceType.D.getCode());//来源
        //应用编码写死
        newRow.set(getIndexBy(fields_system.get(2)),AppTypeEnum.EPML.getAppNum());//应用编码
        newRow.set(getIndexBy(fields_system.get(3)),new Date());//创建时间
        // 批次号
        newRow.set(getIndexBy(fields_system.get(4)), batchno);
    }

    @Override
    public Map<String, Map<String,BigDecimal>> getBalanceInfoByPeriod(String cacheId, List<String> dims, Map<String, String> dimValues){
        // An empty cache id yields an empty map, so doBalance finds no prior balances and uses
        // zeros.
        if(StringUtils.isEmpty(cacheId)){
            return Collections.emptyMap();
        }
        //缓存上期初期数据： <维值,期间，金额>
        Table<String, String,Map<String,BigDecimal>> result = GlobalCacheServiceHelper.getTemporaryCache().getOrLoad(cacheId, () -> {
            Table<String, String,Map<String,BigDecimal>> balanceInfoTable = HashBasedTable.create();
            CachedDataSet cacheDataSet = Algo.getCacheDataSet(cacheId);
            List<Row> rows = cacheDataSet.getList(0, cacheDataSet.getRowCount());
            for(Row row:rows){
                Map<String,BigDecimal> periodBalance = new HashMap<>(16);
                for(String field:getFields_balance_metric()) {
                    periodBalance.put(field,row.getBigDecimal(field));
                }
                balanceInfoTable.put(getDimValueMap(dims, row).toString(), row.getString("fperiod"),periodBalance);
            }
            return balanceInfoTable;
        });
        // Matches only when dimValues prints exactly like the map from getDimValueMap. Otherwise
        // the result is an empty map.
        return result.row(dimValues.toString());
    }

    @Override
    public List<String> getFields_voucher_metric() {
        return check_fields_voucher_metric;
    }

    @Override
    public List<String> getFields_balance_metric() {
        return check_fields_balance_metric;
    }

}
