// Part of the platform stand-in: the local folder that stands for the file server. A URL names a
// file in it: "/<path>" relative to the folder, optionally after the domain context URL.
// Folder: the system property epbs.files, default <tmp>/epbs-files.
package host;

import java.io.File;

public final class FileStore {
    private FileStore() {
    }

    public static File folder() {
        File dir = new File(System.getProperty("epbs.files",
                new File(System.getProperty("java.io.tmpdir"), "epbs-files").getPath()));
        dir.mkdirs();
        return dir;
    }

    public static String domainUrl() {
        String uri = folder().toURI().toString();
        return uri.endsWith("/") ? uri.substring(0, uri.length() - 1) : uri;
    }

    public static File file(String url) {
        String path = url;
        String domain = domainUrl();
        if (path.startsWith(domain)) {
            path = path.substring(domain.length());
        } else if (path.startsWith("file:")) {
            return new File(java.net.URI.create(path));
        }
        int q = path.indexOf('?');
        if (q >= 0) {
            path = path.substring(0, q);
        }
        return new File(folder(), path);
    }
}
