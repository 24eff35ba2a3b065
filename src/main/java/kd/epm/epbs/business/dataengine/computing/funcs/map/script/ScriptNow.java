/*
 * Returns a new Date holding the current time on each call and ignores every parameter.
 */
package kd.epm.epbs.business.dataengine.computing.funcs.map.script;

import java.util.Date;

import kd.bos.algox.RowX;

public class ScriptNow extends AbsScript {
    @Override
    public Object exec(ScriptExpress express, RowX rowX, ScriptMapFunction mapFunction) {
        return new Date();
    }
}
