/*
 * Builds "SimpleName[field=value, ...]" text by reflection and skips static fields.
 * reflectionToString reads only the fields declared by the object's own class. deepToString also
 * walks each superclass up to Object and writes out object arrays. Both read every value through
 * valueText, which turns any read failure into "?".
 */
package kd.epm.epbs.common.util;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Arrays;

/**
 * toString through reflection, for logs and messages.
 */
public class ToStringHelper {

    /**
     * The class name and its own fields' values.
     */
    public static String reflectionToString(Object obj) {
        if (obj == null) {
            return "null";
        }
        // For example, a class Point with x=1 and y=2 gives "Point[x=1, y=2]". An anonymous class
        // has an empty simple name, so its text starts with "[".
        StringBuilder sb = new StringBuilder(obj.getClass().getSimpleName()).append('[');
        boolean first = true;
        // Inherited fields are left out here. The reflection API does not promise any order for
        // declared fields.
        for (Field field : obj.getClass().getDeclaredFields()) {
            if (Modifier.isStatic(field.getModifiers())) {
                continue;
            }
            if (!first) {
                sb.append(", ");
            }
            first = false;
            sb.append(field.getName()).append('=').append(valueText(obj, field, false));
        }
        return sb.append(']').toString();
    }

    /**
     * Like reflectionToString, over the fields of the class and its superclasses, with arrays
     * written out.
     */
    public static String deepToString(Object obj) {
        if (obj == null) {
            return "null";
        }
        StringBuilder sb = new StringBuilder(obj.getClass().getSimpleName()).append('[');
        boolean first = true;
        // Subclass fields are written first, then those of each superclass. A field name hidden by
        // a subclass appears twice.
        for (Class<?> c = obj.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                if (Modifier.isStatic(field.getModifiers())) {
                    continue;
                }
                if (!first) {
                    sb.append(", ");
                }
                first = false;
                sb.append(field.getName()).append('=').append(valueText(obj, field, true));
            }
        }
        return sb.append(']').toString();
    }

    private static String valueText(Object obj, Field field, boolean deep) {
        try {
            // setAccessible can throw a RuntimeException under module access rules. It is caught
            // below, so one unreadable field gives "?" and does not stop the whole text.
            field.setAccessible(true);
            Object value = field.get(obj);
            // Only Object[] is written out. Primitive arrays such as int[] go to String.valueOf
            // and print as type and hash text.
            if (deep && value instanceof Object[]) {
                return Arrays.deepToString((Object[]) value);
            }
            return String.valueOf(value);
        } catch (RuntimeException | IllegalAccessException e) {
            return "?";
        }
    }
}
