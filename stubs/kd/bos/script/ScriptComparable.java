// Stand-in for the platform's script-comparable object: scripts compare it through scriptCompareTo.
package kd.bos.script;

public interface ScriptComparable {
    int scriptCompareTo(Object o);
}
