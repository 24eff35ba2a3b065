/*
 * Serializes objects to bytes or Base64 text with Kryo and reads them back. Each thread gets its
 * own Kryo instance with a fixed set of registered classes, since a Kryo instance is not
 * thread-safe. Class information is written with each object, so deserialization recovers the type
 * from the data and then casts it to the requested class.
 */
package kd.epm.epbs.business.dataengine.computing;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.Row;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.epbs.business.mservice.MDDStreamData;
import kd.epm.epbs.business.olap.bean.MDColumn;
import kd.epm.epbs.business.olap.bean.MDResultSet;
import kd.epm.epbs.business.olap.bean.MDResultSetMetaData;
import kd.epm.epbs.business.olap.bean.SimpleRow;
import kd.epm.epbs.business.relation.model.RdRow;

/**
 * Kryo序列化工具类
 */
public class KryoUtil {
    private static final Log log = LogFactory.getLog(KryoUtil.class);
    /**
     * Registration order sets the class ids Kryo writes, so writer and reader must register the
     * same classes in the same order; bytes written under one list may not read back under
     * another.
     */
    private static final ThreadLocal<Kryo> kryoThreadLocal = ThreadLocal.withInitial(() -> {
        Kryo kryo = new Kryo();
        kryo.register(MDDStreamData.class);
        kryo.register(Row.class);
        kryo.register(ArrayList.class);
        kryo.register(MDResultSetMetaData.class);
        kryo.register(MDColumn.class);
        kryo.register(MDResultSet.class);
        kryo.register(MDResultSet.MemberMeta.class);
        kryo.register(Map.class);
        kryo.register(Set.class);
        kryo.register(byte[].class);
        kryo.register(HashMap.class);
        kryo.register(HashSet.class);
        kryo.register(BigDecimal.class);
        kryo.register(Timestamp.class);
        kryo.register(RdRow[].class);
        kryo.register(RdRow.class);
        kryo.register(BigDecimal.class);
        kryo.register(Date.class);
        kryo.register(SimpleRow.class);
        kryo.register(LinkedHashMap.class);

        return kryo;
    });

    /**
     * 序列化对象并转换为Base64字符串
     *
     * @param object 需要序列化的对象
     * @return Base64字符串
     */
    public static String serializeAndBase64(Object object) {
        return Base64.getEncoder().encodeToString(serialize(object));
    }

    /**
     * 序列化对象为字节数组
     *
     * @param object 需要序列化的对象
     * @return 字节数组
     */
    public static byte[] serialize(Object object) {
        try (ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
             Output output = new Output(byteArrayOutputStream)) {
            Kryo kryo = kryoThreadLocal.get();
            // Writing the class with the object lets deserialize use readClassAndObject without
            // knowing the type in advance.
            kryo.writeClassAndObject(output, object);
            // Output buffers its writes, so it must be flushed before the byte stream holds all
            // the data.
            output.flush();
            return byteArrayOutputStream.toByteArray();
        } catch (Exception ex) {
            log.error(ex.getMessage(), ex);
            // Any failure is logged and rethrown as KDBizException with a fixed message.
            throw new KDBizException("Serialization failed");
        }
    }

    /**
     * 反序列化Base64字符串为对象
     *
     * @param base64String Base64字符串
     * @param clazz        反序列化目标对象的类型
     * @param <T>          目标类型
     * @return 反序列化后的对象
     */
    public static <T> T deserialize(String base64String, Class<T> clazz) {
        // Base64 decoding happens before the try block, so malformed text surfaces as
        // IllegalArgumentException rather than KDBizException.
        return deserialize(Base64.getDecoder().decode(base64String), clazz);
    }

    /**
     * 反序列化字节数组为对象
     *
     * @param bytes 字节数组
     * @param clazz 反序列化目标对象的类型
     * @param <T>   目标类型
     * @return 反序列化后的对象
     */
    public static <T> T deserialize(byte[] bytes, Class<T> clazz) {
        try (ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(bytes);
             Input input = new Input(byteArrayInputStream)) {
            Kryo kryo = kryoThreadLocal.get();
            // If the stored object is not of the requested type, the cast fails inside the try and
            // is reported as a deserialization failure.
            return clazz.cast(kryo.readClassAndObject(input));
        } catch (Exception ex) {
            log.error(ex.getMessage(), ex);
            throw new KDBizException("Deserialization failed");
        }
    }
}
