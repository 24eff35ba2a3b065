// Stand-in for the platform's script function handed to Java: calling it runs the script function.
package kd.bos.script;

public interface ScriptFunction {
    Object call(Object... args);
}
