package kd.epm.epbs.business.rules.api;

import kd.epm.epbs.business.rules.core.ComputingContext;

/**
 * Runs rule scripts in a computing context.
 */
public interface RulesEngine {

    <T> T execute(String script);

    ComputingContext getRulesEngineContext();
}
