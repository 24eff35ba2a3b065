// Stand-in for the platform's data-entity serializer: the object as JSON; complex values are
// written as their ids unless the option includes them.
package kd.bos.dataentity.serialization;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.alibaba.fastjson.serializer.ValueFilter;

import kd.bos.dataentity.entity.DynamicObject;

public class DataEntitySerializer {
    public static String serializerToString(Object value, DataEntitySerializerOption option) {
        ValueFilter filter = (object, name, v) -> {
            if (v instanceof DynamicObject) {
                DynamicObject d = (DynamicObject) v;
                return option != null && option.isIncludeComplexProperty() ? v : d.getPkValue();
            }
            return v;
        };
        return JSON.toJSONString(value, filter, SerializerFeature.DisableCircularReferenceDetect);
    }
}
