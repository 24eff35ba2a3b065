package kd.epm.epbs.common.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.UncheckedIOException;
import java.util.Base64;

import kd.bos.dataentity.entity.DynamicObject;

public class ObjectSerialUtil {

    /**
     * The classes a serialized text may build: this suite's own and the JDK's. Any other class in
     * the text is refused.
     */
    private static final ObjectInputFilter CLASS_FILTER = ObjectInputFilter.Config.createFilter("kd.**;java.**;!*");

    /**
     * The object's Java serialization, as Base64 text.
     */
    public static String toByteSerialized(Object obj) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(obj);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return Base64.getEncoder().encodeToString(bytes.toByteArray());
    }

    /**
     * The object whose serialization the text is (see toByteSerialized); a class outside
     * CLASS_FILTER fails as an InvalidClassException.
     */
    public static Object deSerializedBytes(String serialized) {
        byte[] bytes = Base64.getDecoder().decode(serialized);
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes))) {
            in.setObjectInputFilter(CLASS_FILTER);
            return in.readObject();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The data object, its type and its values (entries and loaded references included), as text
     * for an export file.
     */
    public static String toSerializedToDynaObj(DynamicObject dynamicObject) {
        return toByteSerialized(dynamicObject);
    }

    /**
     * The data object of the entity written by toSerializedToDynaObj.
     */
    public static Object deSerializedToDynaObj(String entityKey, String serialized) {
        return deSerializedBytes(serialized);
    }
}
