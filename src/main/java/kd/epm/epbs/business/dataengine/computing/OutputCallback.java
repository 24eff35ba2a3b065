/*
 * Callback that receives a job session and a map of outputs keyed by name.
 */
package kd.epm.epbs.business.dataengine.computing;

import java.util.Map;

import kd.bos.algo.Output;
import kd.bos.algox.JobSession;

public interface OutputCallback {

    void access(JobSession session, Map<String, Output> outputs);
}
