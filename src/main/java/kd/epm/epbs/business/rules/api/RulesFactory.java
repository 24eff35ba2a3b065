/*
 * Abstraction over the five Rules constructors, each method mirroring one, so callers obtain rule
 * sets without calling those protected constructors.
 */
package kd.epm.epbs.business.rules.api;

public interface RulesFactory {

    Rules createRule(long model, long id);

    Rules createRule(long model, long id, boolean debug);

    Rules createRule(long model, long domainId, String content);

    Rules createRule(long model, long domainId, String scriptName, String content);

    Rules createRule(long id, Long modelId, Long domainId, String number,int seq,int type);

}
