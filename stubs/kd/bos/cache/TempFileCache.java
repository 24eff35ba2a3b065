// Stand-in for the platform's temporary file cache: saveAsUrl writes the stream to a file under
// tempfile/<id>/ in the local file folder and returns its URL; getInputStream opens the file a URL
// names. The timeout is recorded in the log only.
package kd.bos.cache;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import host.FileStore;
import kd.bos.id.ID;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class TempFileCache {
    private static final Log log = LogFactory.getLog(TempFileCache.class);

    public String saveAsUrl(String name, InputStream in, int timeout) {
        String url = "/tempfile/" + ID.genLongId() + "/" + name;
        File file = FileStore.file(url);
        file.getParentFile().mkdirs();
        try {
            Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        log.info(String.format("temp file %s saved for %ds", file, timeout));
        return url;
    }

    public InputStream getInputStream(String url) {
        try {
            return new FileInputStream(FileStore.file(url));
        } catch (FileNotFoundException e) {
            throw new UncheckedIOException(e);
        }
    }
}
