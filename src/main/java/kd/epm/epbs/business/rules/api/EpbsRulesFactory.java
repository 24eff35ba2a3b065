/*
 * A singleton RulesFactory whose methods each forward their arguments unchanged to the matching
 * Rules constructor; being in the same package, it can reach those protected constructors on
 * behalf of callers elsewhere.
 */
package kd.epm.epbs.business.rules.api;

public class EpbsRulesFactory implements RulesFactory {


    /**
     * Created eagerly when the class loads; the private constructor keeps this the only instance.
     */
    private static final EpbsRulesFactory INSTANCE = new EpbsRulesFactory();

    private EpbsRulesFactory() {
    }

    public static EpbsRulesFactory getInstance() {
        return INSTANCE;
    }

    @Override
    public Rules createRule(long model, long id) {
        return new Rules(model, id);
    }

    @Override
    public Rules createRule(long model, long id, boolean debug) {
        return new Rules(model, id, debug);
    }

    @Override
    public Rules createRule(long model, long domainId, java.lang.String content) {
        return new Rules(model, domainId, content);
    }

    @Override
    public Rules createRule(long model, long domainId, java.lang.String scriptName, String content) {
        return new Rules(model, domainId, scriptName, content);
    }


    @Override
    public Rules createRule(long id, Long modelId, Long domainId, String number,int seq,int type){
        return new Rules(id,modelId,domainId,number,seq,type);
    }

}
