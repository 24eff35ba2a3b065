package kd.epm.epbs.common.util;

import java.io.PrintWriter;
import java.io.StringWriter;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.servicehelper.MetadataServiceHelper;

public class CommonServiceHelper {

    /**
     * The field of the bill entity that references the catalog entity, or null when it has none.
     */
    public static String getRefField(String catalogFormId, String billFormId) {
        MainEntityType billType = MetadataServiceHelper.getDataEntityType(billFormId);
        for (IDataEntityProperty p : billType.getProperties()) {
            if (p instanceof BasedataProp && catalogFormId.equals(((BasedataProp) p).getBaseEntityId())) {
                return p.getName();
            }
        }
        return null;
    }

    /**
     * The throwable's stack trace as text.
     */
    public static String getStackTraceStr(Throwable e) {
        StringWriter writer = new StringWriter();
        e.printStackTrace(new PrintWriter(writer));
        return writer.toString();
    }
}
