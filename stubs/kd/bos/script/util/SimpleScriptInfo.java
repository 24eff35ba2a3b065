// Stand-in for the platform's plain script: name, text, and whether it is the user's own script.
package kd.bos.script.util;

import kd.bos.script.ScriptInfo;

public class SimpleScriptInfo implements ScriptInfo {
    private final String name;
    private final String content;
    private final boolean userScript;

    public SimpleScriptInfo(String name, String content) {
        this(name, content, false);
    }

    public SimpleScriptInfo(String name, String content, boolean userScript) {
        this.name = name;
        this.content = content;
        this.userScript = userScript;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getContent() {
        return content;
    }

    public boolean isUserScript() {
        return userScript;
    }
}
