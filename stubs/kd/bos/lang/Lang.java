// Stand-in for the platform's language enum.
package kd.bos.lang;

public enum Lang {
    zh_CN, en_US, zh_TW;

    public static Lang from(String name) {
        for (Lang lang : values()) {
            if (lang.name().equalsIgnoreCase(name)) {
                return lang;
            }
        }
        return zh_CN;
    }

    public static Lang get() {
        return kd.bos.context.RequestContext.get().getLang();
    }

    public static Lang defaultLang() {
        return zh_CN;
    }
}
