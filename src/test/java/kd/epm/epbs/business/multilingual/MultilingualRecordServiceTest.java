/*
 * MultilingualRecordService stores names by number within a source type and reads them back. It
 * also writes KSQL that deletes and reinserts records. Saving a number again replaces its name,
 * the same number under another source type is kept apart, and a record with a null name is not
 * returned by the query.
 */
package kd.epm.epbs.business.multilingual;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Map;

import org.junit.Test;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.orm.query.QFilter;

/**
 * Multilingual records saved per source type, read back by number and exported as KSQL.
 */
public class MultilingualRecordServiceTest {

    @Test
    public void recordsAreSavedUpdatedReadAndExported() {
        new MultilingualRecordService("h8rule").addRecord("R1", new LocaleString("Rule one")).addRecord("R'2", new LocaleString("Rule two"))
                .addRecord("R3", null).save();
        new MultilingualRecordService("h8rule").addRecord("R1", new LocaleString("Rule 1")).save();
        // The same number R1 under h8other must leave h8rule's R1 as "Rule 1".
        new MultilingualRecordService("h8other").addRecord("R1", new LocaleString("Other")).save();

        Map<String, ILocaleString> names = new MultilingualRecordService("h8rule").queryLocale(new QFilter("sourcetype", "=", "h8rule"));
        assertEquals(2, names.size());
        assertEquals("Rule 1", names.get("R1").getLocaleValue());

        // The script takes the stored name "Rule two", not the "x" passed here. The quote in R'2
        // is doubled to 'R''2' inside the SQL literals.
        String ksql = new MultilingualRecordService("h8rule").addRecord("R'2", new LocaleString("x")).genKsql();
        assertTrue(ksql, ksql.startsWith("DELETE FROM t_epbs_multilingual_record WHERE FNUMBER IN ('R''2') AND FSOURCETYPE='h8rule';"));
        assertTrue(ksql, ksql.contains("VALUES (") && ksql.contains("'R''2','Rule two','h8rule')"));
        assertTrue(ksql, ksql.contains("INSERT INTO t_epbs_multilingual_record_l"));
        // With no records added, the script is the empty string.
        assertEquals("", new MultilingualRecordService("h8rule").genKsql());
    }

    @Test
    public void everyLanguageIsKeptAndExported() {
        LocaleString name = new LocaleString("zh_CN", "规则一");
        name.setItem("en_US", "Rule one");
        new MultilingualRecordService("h8lang").addRecord("L1", name).save();

        ILocaleString read = new MultilingualRecordService("h8lang").queryLocale(new QFilter("sourcetype", "=", "h8lang")).get("L1");
        // equals compares every language, so both zh_CN and en_US values must survive the save and
        // read.
        assertEquals(name, read);

        // With epbs.lang set to en_US, the expected script puts the zh_CN name in the main row and
        // writes the en_US name in a locale row. The property is cleared in finally so later tests
        // do not see it.
        System.setProperty("epbs.lang", "en_US");
        try {
            String ksql = new MultilingualRecordService("h8lang").genKsql("L1");
            assertTrue(ksql, ksql.contains("'L1','规则一','h8lang')"));
            assertTrue(ksql, ksql.contains("flocaleid='en_US'") && ksql.contains(",'en_US','Rule one');"));
        } finally {
            System.clearProperty("epbs.lang");
        }
    }
}
