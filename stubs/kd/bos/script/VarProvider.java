// Stand-in for the platform's variable provider: gives the value of a global name a script uses
// and no script defines.
package kd.bos.script;

public interface VarProvider {
    Object get(String name, Object arg);
}
