/*
 * Checks the setup helpers for accounts and exchange rates. The root account catalog and the
 * preset rate plan are each created only once, however often their init methods are called.
 * Accounts of a catalog come back keyed by account number. A period's rates come back keyed by
 * source@target currency, with the period number attached.
 */
package kd.epm.epbs.business.check;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.util.Map;

import org.junit.Test;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class AccountAndExchangeRateTest {

    @Test
    public void rootCatalogIsCreatedOnceAndAccountsAreListed() {
        // Called twice to show that the second call adds no further root.
        AccountServiceHelper.initRootNode();
        AccountServiceHelper.initRootNode();
        QFilter root = new QFilter("number", "=", "root");
        assertEquals(1, QueryServiceHelper.query("epml_account_catalog", "id", root.toArray()).size());
        long rootId = QueryServiceHelper.queryOne("epml_account_catalog", "id", root.toArray()).getLong("id");
        DB.execute(DBRoute.basedata, "insert into t_epml_account(fid, fnumber, faccounttype, fcatalogid) values (?, ?, ?, ?)",
                new Object[]{880001L, "1001", "asset", rootId});
        Map<String, AccountInfo> accounts = AccountServiceHelper.getAccountListByCatalogId(rootId);
        assertEquals(1, accounts.size());
        assertTrue(accounts.containsKey("1001"));
    }

    @Test
    public void presetPlanAndRatesOfAPeriod() {
        // Three calls with ids 0 and 770001 still leave exactly one preset plan.
        ExchangeRateHelper.initDefaultExchangeRatePlan(0L);
        ExchangeRateHelper.initDefaultExchangeRatePlan(770001L);
        ExchangeRateHelper.initDefaultExchangeRatePlan(770001L);
        QFilter preset = new QFilter("number", "=", ExchangeRateHelper.RATEPRESET_NUMBER);
        assertEquals(1, QueryServiceHelper.query("epml_exchangerateplan", "id", preset.toArray()).size());
        long planId = QueryServiceHelper.queryOne("epml_exchangerateplan", "id", preset.toArray()).getLong("id");
        DB.execute(DBRoute.basedata, "insert into t_epml_period(fid, fnumber) values (?, ?)", new Object[]{770002L, "M01"});
        DB.execute(DBRoute.basedata, "insert into t_epml_exchangerate(fid, fscurrency, ftcurrency, fperiodend, fperiodid, frateplanid) values (?, ?, ?, ?, ?, ?)",
                new Object[]{770003L, "USD", "CNY", new BigDecimal("7.1"), 770002L, planId});
        // Rates are keyed by the source and target currency joined with @.
        ExchangeRate rate = ExchangeRateHelper.getExchangeRate(770002L, planId).get("USD@CNY");
        // compareTo ignores scale, so 7.1 matches whatever scale the stored value comes back with.
        assertEquals(0, new BigDecimal("7.1").compareTo(rate.getPeriodEndRate()));
        assertEquals("M01", rate.getPeriodNum());
        // The decimal format drops trailing zeros, so 6.5000 prints as 6.5.
        assertEquals("6.5", ExchangeRateHelper.getDecimalFormat().format(new BigDecimal("6.5000")));
    }
}
