/*
 * Tests the row validators against relation model RM8500, built by RuleFixture, with the business
 * model read from the model cache at id M + 9. Each validator takes field/value pairs or Rows
 * together with the model id and business model. validate() returns false on a problem and leaves
 * the message in ThreadCache under Validator.ERROR_LOG_KEY, which error() reads right after each
 * failing call. UniqueFieldsValidator is checked against a duplicate inside the batch and against
 * a row already stored.
 */
package kd.epm.epbs.business.rules.support.validator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.dataset.PersistedArrayRow;
import kd.bos.cache.ThreadCache;
import kd.epm.epbs.business.rules.RuleFixture;
import kd.epm.epbs.common.model.bean.BizModelBean;
import kd.epm.epbs.common.model.cache.EpbsModelCacheHelper;
import kd.epm.epbs.common.util.Pair;

/**
 * The row validators on the relation model RM8500 (see RuleFixture.relation): members of the
 * fields, fields of the model, and unique field combinations against the batch and the stored rows.
 */
public class ValidatorTest {
    private static final long M = 8500;
    private static BizModelBean bizModel;

    @BeforeClass
    public static void setUp() {
        RuleFixture.model(M);
        RuleFixture.relation(M);
        // Looked up only after the fixture calls have set up model M.
        bizModel = EpbsModelCacheHelper.get(M).getBizModelById(M + 9);
    }

    /**
     * Builds an Entity/Account/Amount row with Amount always 1, which is why the expected message
     * shows the row as "[E2, A1, 1]".
     */
    private static Row row(String entity, String account) {
        RowMeta meta = new RowMeta(new Field[]{new Field("Entity", DataType.StringType), new Field("Account", DataType.StringType),
                new Field("Amount", DataType.BigDecimalType)});
        return new PersistedArrayRow(meta, new Object[]{entity, account, BigDecimal.ONE});
    }

    /**
     * Validators report through the thread cache instead of a return value, so this must be read
     * after the failing validate() and before the next one.
     */
    private static String error() {
        return ThreadCache.get(Validator.ERROR_LOG_KEY);
    }

    @Test
    public void fieldsAndMembersAreChecked() {
        // The null Account value passes both validators, so a pair with no value is not rejected.
        List<Pair<String, Object>> good = Arrays.asList(Pair.onePair("Entity", "E1"), Pair.onePair("Account", null));
        assertTrue(new DimensionValidator(good, M, bizModel).validate());
        assertFalse(new DimensionValidator(Arrays.asList(Pair.onePair("Entity", "E1"), Pair.onePair("Account", "A9")), M, bizModel).validate());
        assertEquals("关系模型“RM8500”字段“Account”不包含成员“A9”。", error());
        assertTrue(new EnumFieldValidator(good, M, bizModel).validate());
        // A field name the model lacks makes EnumFieldValidator fail.
        assertFalse(new EnumFieldValidator(Arrays.asList(Pair.onePair("Nope", "x")), M, bizModel).validate());
        assertEquals("关系模型RM8500没有字段Nope。", error());
    }

    @Test
    public void uniqueCombinationsAreCheckedInTheBatchAndTheModel() {
        // E1/A3 and E2/A3 pass while two E1/A3 rows fail, so Entity is among the unique fields.
        assertTrue(new UniqueFieldsValidator(Arrays.asList(row("E1", "A3"), row("E2", "A3")), M, bizModel).validate());
        assertFalse(new UniqueFieldsValidator(Arrays.asList(row("E1", "A3"), row("E1", "A3")), M, bizModel).validate());
        assertTrue(error().endsWith("违反唯一性字段条件，当前关系模型已经存在相同数据。"));
        // E2/A1 is stored
        assertFalse(new UniqueFieldsValidator(Arrays.asList(row("E1", "A3"), row("E2", "A1")), M, bizModel).validate());
        // The message names the whole offending row, Amount included.
        assertEquals("“[E2, A1, 1]”违反唯一性字段条件，当前关系模型已经存在相同数据。", error());
        // A row with a null Account clashes with neither the batch nor the stored rows.
        assertTrue(new UniqueFieldsValidator(Arrays.asList(row("E1", null), row("E2", "A3")), M, bizModel).validate());
    }
}
