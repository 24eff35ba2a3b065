/*
 * Produces a fixed number of synthetic rows, drawing each field value at random for every row. A
 * field takes a uniform pick from its entry in values when that entry is non-empty, otherwise a
 * random value chosen by its data type. The row counter belongs to the input rather than the
 * iterator, so all iterators from one instance share the batchSize limit.
 */
package kd.epm.epbs.business.dataengine.computing.inputs;

import com.alibaba.fastjson.JSON;

import java.math.BigDecimal;
import java.math.MathContext;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;
import java.util.Random;

import kd.bos.algo.CustomizedInput;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.epbs.business.dataengine.DataEngineException;
import kd.epm.epbs.common.constant.epdm.DataEngineErrorCode;

public class RandomStreamInput implements CustomizedInput {
    private final static Log log = LogFactory.getLog(RandomStreamInput.class);
    private final RowMeta rowMeta;
    private final int batchSize;
    private final Map<String, Object[]> values;
    /**
     * Counts rows handed out across all iterators and is never reset, so once batchSize rows are
     * produced any new iterator has none.
     */
    private int count = 0;
    private final Random random;

    public RandomStreamInput(RowMeta rowMeta, int batchSize, Map<String, Object[]> values) {
        this.rowMeta = rowMeta;
        // A batchSize of zero or less falls back to 10000 rows.
        if (batchSize > 0) {
            this.batchSize = batchSize;
        } else {
            this.batchSize = 10000;
        }
        this.values = values;
        try {
            // A strong SecureRandom is required; if none is available, construction fails with
            // DataEngineException INPUT_1000.
            this.random = SecureRandom.getInstanceStrong();
        } catch (NoSuchAlgorithmException e) {
            throw new DataEngineException(DataEngineErrorCode.INPUT_1000, e.getMessage(), e);
        }
    }


    @Override
    public Iterator<Object[]> createIterator() {
        return new Iterator<Object[]>()
        {
            @Override
            public boolean hasNext() {
                return count < batchSize;
            }

            @Override
            public Object[] next() {
                // next does not check hasNext, so calls past the limit still build rows and keep
                // raising count.
                count ++;
                Object[] value = new Object[rowMeta.getFieldCount()];
                for (int i=0;i<rowMeta.getFieldCount();i++) {
                    Field field = rowMeta.getField(i);
                    // Each supplied value is equally likely to be chosen.
                    if (null != values && !values.isEmpty() && null != values.get(field.getName()) && values.get(field.getName()).length > 0) {
                        Object[] objects = values.get(field.getName());
                        value[i] = objects[random.nextInt(objects.length)];
                    } else {
                        if (field.getDataType().equals(DataType.LongType)) {
                            // Long fields take the current nanosecond timer value rather than a
                            // random draw.
                            value[i] = System.nanoTime();
                        } else if (field.getDataType().equals(DataType.BigDecimalType)) {
                            // Example: draws 123 and 45 give 123 + 0.045 = 123.045, so values run
                            // from 0 to 999.999 in steps of 0.001.
                            int randomInt = random.nextInt(1000);
                            int randomFraction = random.nextInt(1000);
                            value[i] = new BigDecimal(randomInt).add(new BigDecimal(randomFraction).divide(new BigDecimal(1000), MathContext.DECIMAL64));
                        } else if (field.getDataType().equals(DataType.BooleanType)) {
                            value[i] = random.nextInt(1000) % 2 == 0;
                        } else if (field.getDataType().equals(DataType.DateType) || field.getDataType().equals(DataType.TimestampType)) {
                            // Dates fall uniformly within 5 × 365 days before or after now; the
                            // int product 157,680,000 stays in range before the 1000L factor turns
                            // it into milliseconds as a long.
                            long start = System.currentTimeMillis() - 5 * 365 * 24 * 60 * 60 * 1000L;
                            long end = System.currentTimeMillis() + 5 * 365 * 24 * 60 * 60 * 1000L;
                            long randomTime = start + (long) (random.nextDouble() * (end - start));
                            value[i] = new Date(randomTime);
                        } else if (field.getDataType().equals(DataType.IntegerType)) {
                            value[i] = random.nextInt(1000);
                        } else if (field.getDataType().equals(DataType.DoubleType)) {
                            value[i] = random.nextDouble();
                        } else {
                            // Any other type gets a string of 1 to 10 characters drawn from the 62
                            // letters and digits.
                            value[i] = generateRandomString(random.nextInt(10) + 1);
                        }
                    }
                }
                // Every generated row is logged at info level together with the field names.
                log.info("\r\n"+ JSON.toJSONString(rowMeta.getFieldNames()) + "\r\n" + JSON.toJSONString(value));
                return value;
            }

            private String generateRandomString(int length) {
                String characters = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
                StringBuilder sb = new StringBuilder(length);
                for (int i = 0; i < length; i++) {
                    int index = random.nextInt(characters.length());
                    sb.append(characters.charAt(index));
                }
                return sb.toString();
            }
        };
    }

    @Override
    public void close() {
    }

    @Override
    public RowMeta getRowMeta() {
        return this.rowMeta;
    }
}
