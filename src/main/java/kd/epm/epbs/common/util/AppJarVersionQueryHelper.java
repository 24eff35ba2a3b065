package kd.epm.epbs.common.util;

import java.io.File;
import java.io.IOException;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * The version of a jar the application runs with, found on the class path by the jar's name.
 */
public class AppJarVersionQueryHelper {

    private static final Log log = LogFactory.getLog(AppJarVersionQueryHelper.class);

    /**
     * The version from the jar's manifest (Implementation-Version), else from its file name
     * ("name-version.jar"); a failure when no jar of that name is on the class path.
     */
    public static EpbsOperationResult<String> getAppJarVersion(String appNum, String jarName) {
        if (StringUtils.isEmpty(jarName)) {
            return new EpbsOperationResult<>(false, ResManager.loadKDString("请填写jar包名称。", "AppJarVersionQueryHelper_1", "epm-epbs-common"));
        }
        for (String entry : System.getProperty("java.class.path", "").split(File.pathSeparator)) {
            String fileName = new File(entry).getName();
            if (!fileName.endsWith(".jar") || !(fileName.equals(jarName + ".jar") || (fileName.startsWith(jarName + "-") && Character.isDigit(fileName.charAt(jarName.length() + 1))))) {
                continue;
            }
            String version = null;
            try (JarFile jar = new JarFile(entry)) {
                Manifest manifest = jar.getManifest();
                if (manifest != null) {
                    version = manifest.getMainAttributes().getValue("Implementation-Version");
                }
            } catch (IOException e) {
                log.error("read jar error: " + entry, e);
            }
            if (StringUtils.isEmpty(version) && fileName.startsWith(jarName + "-")) {
                version = fileName.substring(jarName.length() + 1, fileName.length() - ".jar".length());
            }
            log.info(String.format("app %s jar %s version %s", appNum, fileName, version));
            return EpbsOperationResult.successOf(version);
        }
        return new EpbsOperationResult<>(false, String.format(ResManager.loadKDString("未找到jar包“%s”。", "AppJarVersionQueryHelper_2", "epm-epbs-common"), jarName));
    }
}
