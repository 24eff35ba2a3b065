package kd.epm.epbs.common.util;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.entity.property.TextProp;

/**
 * Checks of values against entity metadata.
 */
public class MetaUtils {

    /**
     * Whether the text fits the field's maximum length; a field without a length limit takes any.
     */
    public static boolean verifyMetaLength(IDataEntityType entityType, String field, String value) {
        if (value == null) {
            return true;
        }
        IDataEntityProperty property = entityType.getProperties().get(field);
        if (property instanceof TextProp) {
            int maxLength = ((TextProp) property).getMaxLenth();
            return maxLength <= 0 || value.length() <= maxLength;
        }
        return true;
    }
}
