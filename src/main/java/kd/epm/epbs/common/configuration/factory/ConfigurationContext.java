/*
 * Serves each application's configuration values from Properties loaded on first use and cached
 * per app. loadProp gets or creates the app's Properties through readProps, then looks up the
 * property's key. The cache lasts as long as the enum singleton.
 */
package kd.epm.epbs.common.configuration.factory;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.epbs.common.configuration.enums.IAppConfigProp;

/**
 * Per-application configuration. Each application's properties are read once from the class-path
 * resource epbs/config/&lt;appnum&gt;.properties, keyed by the property keys.
 */
public enum ConfigurationContext {

    INSTANCE;

    private static final Log log = LogFactory.getLog(ConfigurationContext.class);

    private static final String CONFIG_PATH = "epbs/config/%s.properties";

    private final Map<String, Properties> appProps = new ConcurrentHashMap<>(16);

    /**
     * The value the application sets for the property, or null when it sets none.
     */
    public String loadProp(String appNum, IAppConfigProp prop) {
        if (appNum == null || prop == null) {
            return null;
        }
        // A missing resource still caches an empty Properties, so later calls for that app return
        // null without reading again. Values are trimmed, e.g. " x " becomes "x".
        String value = appProps.computeIfAbsent(appNum, this::readProps).getProperty(prop.getKey());
        return value == null ? null : value.trim();
    }

    private Properties readProps(String appNum) {
        Properties props = new Properties();
        String path = String.format(CONFIG_PATH, appNum);
        // The thread's context class loader is tried first, and this class's own loader is used
        // when the thread has none.
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        if (loader == null) {
            loader = ConfigurationContext.class.getClassLoader();
        }
        try (InputStream in = loader.getResourceAsStream(path)) {
            if (in != null) {
                try (Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
                    props.load(reader);
                }
            }
        } catch (IOException e) {
            // The error is logged, not thrown, and the properties read up to that point, possibly
            // none, are returned and cached.
            log.error("read config error: " + path, e);
        }
        return props;
    }
}
