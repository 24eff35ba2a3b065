// Stand-in for the platform's script environment: exit leaves the thread's script context.
package kd.bos.script.jsengine.mate;

import org.mozilla.javascript.Context;

import kd.bos.script.jsengine.KContext;

public class KContextEnv {
    public static void exit() {
        while (KContext.get() != null) {
            Context.exit();
        }
    }
}
