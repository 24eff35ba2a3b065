/*
 * zipByPwd collects every regular file under a folder and writes them into one archive, with entry
 * names relative to that folder. unzip reverses this. It creates folders as needed and refuses
 * entries whose normalized path leaves the target folder. Both use only java.util.zip and
 * java.nio.file.
 */
package kd.epm.epbs.common.util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Enumeration;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

/**
 * Zips a folder and unzips an archive.
 */
public class ZipFileUtil {

    /**
     * Zips the files under srcDir into zipPath. Only archives without a password are written:
     * a password is refused.
     */
    public static File zipByPwd(String srcDir, String zipPath, String password) throws IOException {
        // A null or empty password goes ahead. Any other password throws before anything is read
        // or written.
        if (password != null && !password.isEmpty()) {
            throw new IOException("password-protected zip files are not supported");
        }
        Path src = Paths.get(srcDir);
        List<Path> files;
        // The stream from Files.walk holds open directory handles until it is closed, hence
        // try-with-resources. The file list is complete before the archive is opened.
        try (Stream<Path> walk = Files.walk(src)) {
            files = walk.filter(Files::isRegularFile).collect(Collectors.toList());
        }
        File zip = new File(zipPath);
        // Files.newOutputStream creates or truncates, so an existing file at zipPath is
        // overwritten.
        try (ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(zip.toPath()))) {
            for (Path file : files) {
                // For srcDir /a, the file /a/b/c.txt becomes entry "b/c.txt". Separators become
                // '/' as the zip format expects. Empty folders produce no entry.
                out.putNextEntry(new ZipEntry(src.relativize(file).toString().replace(File.separatorChar, '/')));
                Files.copy(file, out);
                out.closeEntry();
            }
        }
        return zip;
    }

    /**
     * Unpacks the archive into destDir; entries reaching outside it are refused.
     */
    public static void unzip(String zipPath, String destDir) throws IOException {
        // The path is made absolute and normalized so that the startsWith check below compares
        // like with like, component by component.
        Path dest = Paths.get(destDir).toAbsolutePath().normalize();
        Files.createDirectories(dest);
        try (ZipFile zip = new ZipFile(zipPath)) {
            Enumeration<? extends ZipEntry> entries = zip.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                // normalize collapses "..": with dest /out, entry "../x" resolves to /x, fails the
                // check and stops the unzip with an IOException. Entries already written stay on
                // disk.
                Path target = dest.resolve(entry.getName()).normalize();
                if (!target.startsWith(dest)) {
                    throw new IOException("zip entry outside the target folder: " + entry.getName());
                }
                if (entry.isDirectory()) {
                    Files.createDirectories(target);
                    continue;
                }
                // The parent folder is created because an archive may list a file without a
                // separate entry for its folder.
                Files.createDirectories(target.getParent());
                // An existing target file is overwritten.
                try (InputStream in = zip.getInputStream(entry); OutputStream out = Files.newOutputStream(target)) {
                    in.transferTo(out);
                }
            }
        }
    }
}
