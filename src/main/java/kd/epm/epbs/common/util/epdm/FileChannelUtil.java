/*
 * Creates and deletes spill files in the default temp folder, named "epbs_" plus the id, then a
 * random part and ".dump". A creation failure becomes UncheckedIOException. A deletion failure is
 * logged and reported as false.
 */
package kd.epm.epbs.common.util.epdm;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * Temporary spill files of paged data sets.
 */
public class FileChannelUtil {

    private static final Log log = LogFactory.getLog(FileChannelUtil.class);

    public static Path createTempFile(String id) {
        try {
            // Files.createTempFile adds a random part, so repeated ids do not clash.
            return Files.createTempFile("epbs_" + id + "_", ".dump");
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static boolean deleteTempFile(Path file) {
        try {
            // Returns false for a null path or a file that is already gone.
            return file != null && Files.deleteIfExists(file);
        } catch (IOException e) {
            log.error("delete temp file failed: " + file, e);
            return false;
        }
    }
}
