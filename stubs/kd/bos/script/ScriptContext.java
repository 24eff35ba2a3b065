// Stand-in for the platform's script context as init hands it to the caller.
package kd.bos.script;

public interface ScriptContext {
    void setVarProvider(VarProvider varProvider);

    VarProvider getVarProvider();
}
