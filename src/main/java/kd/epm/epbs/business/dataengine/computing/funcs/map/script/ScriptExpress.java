/*
 * Marks a function expression as a script call; it adds nothing to FuncExpress.
 */
package kd.epm.epbs.business.dataengine.computing.funcs.map.script;

import kd.epm.epbs.business.dataengine.computing.FuncExpress;

public class ScriptExpress extends FuncExpress {
}
