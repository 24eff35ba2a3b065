// Stand-in for the platform's script: a name (the source name in messages) and its text.
package kd.bos.script;

public interface ScriptInfo {
    String getName();

    String getContent();
}
