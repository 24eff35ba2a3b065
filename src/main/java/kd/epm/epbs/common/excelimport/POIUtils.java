package kd.epm.epbs.common.excelimport;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * Helpers around reading workbooks.
 */
public class POIUtils {

    private static final Log log = LogFactory.getLog(POIUtils.class);

    /**
     * Closes every stream; a failure is logged and the rest are still closed.
     */
    public static void safeClose(List<InputStream> streams) {
        if (streams == null) {
            return;
        }
        for (InputStream in : streams) {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    log.error("close import stream failed", e);
                }
            }
        }
    }
}
