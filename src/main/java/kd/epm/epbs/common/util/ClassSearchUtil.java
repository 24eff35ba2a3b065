/*
 * Turns a package name into fully qualified class names. It asks the class loader for every
 * class-path root that holds the package, then walks a directory tree for file URLs or the entry
 * list for jar URLs. Both walks add to one insertion-ordered set, so a class present in several
 * roots is listed once, in the order first found. Other URL protocols are ignored.
 */
package kd.epm.epbs.common.util;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.JarURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

/**
 * Finds the classes of a package on the class path, in directories and in jars.
 */
public class ClassSearchUtil {

    private static final String CLASS_SUFFIX = ".class";

    /**
     * Names of the classes in the package; with recursive, also those of its sub-packages.
     */
    public static List<String> getClazzName(String packageName, boolean recursive) {
        Set<String> names = new LinkedHashSet<>();
        // Resource paths use slashes, e.g. kd.epm.epbs becomes kd/epm/epbs.
        String packagePath = packageName.trim().replace('.', '/');
        try {
            Enumeration<URL> urls = ReflectUtils.getClassLoader().getResources(packagePath);
            while (urls.hasMoreElements()) {
                URL url = urls.nextElement();
                if ("file".equals(url.getProtocol())) {
                    // URL paths are percent-encoded, so a folder whose name has a space would not
                    // be found without decoding.
                    File dir = new File(URLDecoder.decode(url.getFile(), StandardCharsets.UTF_8.name()));
                    findInDirectory(dir, packageName.trim(), recursive, names);
                } else if ("jar".equals(url.getProtocol())) {
                    findInJar(((JarURLConnection) url.openConnection()).getJarFile(), packagePath, recursive, names);
                }
            }
        } catch (IOException e) {
            // I/O failures surface unchecked, so the caller gets no partial list.
            throw new UncheckedIOException(e);
        }
        return new ArrayList<>(names);
    }

    private static void findInDirectory(File dir, String packageName, boolean recursive, Set<String> names) {
        File[] files = dir.listFiles();
        if (files == null) {
            // listFiles gives null when the path is not a readable directory.
            return;
        }
        for (File file : files) {
            String fileName = file.getName();
            if (file.isDirectory()) {
                if (recursive) {
                    findInDirectory(file, packageName + "." + fileName, true, names);
                }
            } else if (isClassFile(fileName)) {
                // Inner and anonymous classes such as Outer$Inner.class are kept, since only
                // package and module descriptors are excluded.
                names.add(packageName + "." + fileName.substring(0, fileName.length() - CLASS_SUFFIX.length()));
            }
        }
    }

    private static void findInJar(JarFile jar, String packagePath, boolean recursive, Set<String> names) {
        Enumeration<JarEntry> entries = jar.entries();
        // The trailing slash keeps a sibling package such as kd/epm/epbsx from matching
        // kd/epm/epbs.
        String prefix = packagePath + "/";
        while (entries.hasMoreElements()) {
            String entryName = entries.nextElement().getName();
            if (!entryName.startsWith(prefix) || !entryName.endsWith(CLASS_SUFFIX)) {
                continue;
            }
            String rest = entryName.substring(prefix.length());
            // With prefix kd/x/, entry kd/x/sub/A.class leaves sub/A.class, which is skipped
            // unless recursive.
            if (!recursive && rest.contains("/")) {
                continue;
            }
            if (isClassFile(entryName.substring(entryName.lastIndexOf('/') + 1))) {
                // Entry kd/x/A.class becomes kd.x.A.
                names.add(entryName.substring(0, entryName.length() - CLASS_SUFFIX.length()).replace('/', '.'));
            }
        }
    }

    private static boolean isClassFile(String fileName) {
        return fileName.endsWith(CLASS_SUFFIX) && !"package-info.class".equals(fileName)
                && !"module-info.class".equals(fileName);
    }
}
