package kd.epm.epbs.business.dataengine;

/**
 * Names the data engine's background work; the engine's helpers log under this class.
 */
public class DataEngineTask {
}
