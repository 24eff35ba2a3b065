package kd.epm.epbs.common.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;

import org.apache.poi.xssf.streaming.SXSSFWorkbook;

import kd.bos.cache.CacheFactory;

/**
 * Excel files handed to the user.
 */
public class ImportAndExportUtil {

    private static final int FILE_TIMEOUT_SECONDS = 30 * 60;

    /**
     * Writes the workbook into the temporary file cache and returns the URL of the file.
     */
    public static String writeFile(SXSSFWorkbook wb, String fileName) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            wb.write(out);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        String name = fileName.endsWith(".xlsx") ? fileName : fileName + ".xlsx";
        return CacheFactory.getCommonCacheFactory().getTempFileCache()
                .saveAsUrl(name, new ByteArrayInputStream(out.toByteArray()), FILE_TIMEOUT_SECONDS);
    }
}
