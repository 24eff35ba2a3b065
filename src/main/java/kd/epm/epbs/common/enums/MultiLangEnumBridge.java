package kd.epm.epbs.common.enums;

import java.io.Serializable;

import kd.bos.dataentity.resource.ResManager;

/**
 * Holds a user text with its resource key and project, so that the text is loaded in the current
 * language when it is shown, not when it is defined.
 */
public class MultiLangEnumBridge implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String text;

    private final String key;

    private final String project;

    private final Object[] args;

    public MultiLangEnumBridge(String text, String key, String project, Object... args) {
        this.text = text;
        this.key = key;
        this.project = project;
        this.args = args;
    }

    public String loadKDString() {
        return ResManager.loadKDString(text, key, project, args);
    }

    /**
     * The text in the current language.
     */
    public String getLocaleString() {
        return loadKDString();
    }

    /**
     * The text in the current language.
     */
    public String getDescription() {
        return loadKDString();
    }

    /**
     * The text in the current language, so the bridge can be stored where text is.
     */
    @Override
    public String toString() {
        return loadKDString();
    }
}
