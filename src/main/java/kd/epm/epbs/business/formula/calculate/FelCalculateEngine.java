package kd.epm.epbs.business.formula.calculate;

import java.util.function.Function;

import kd.bos.cache.ThreadCache;
import kd.epm.epbs.business.computing.fel.FelEngine;
import kd.epm.epbs.business.formula.calculate.model.value.IValue;
import kd.epm.epbs.business.formula.calculate.refrence.CalcQueue;

/**
 * Evaluates encoded formula text, looking names up through the given resolver. A name the
 * resolver marks as not existing is an error; a cell reference resolves to its queue's value. When
 * a name gives a non-null value, the thread marker "allnull" is removed, so the caller can tell
 * whether every value read was empty. Errors come back as the Exception, not thrown.
 */
public class FelCalculateEngine {

    private final FelEngine felEngine;

    private FelCalculateEngine(Function<String, IValue> resolver) {
        this.felEngine = new FelEngine(name -> {
            IValue value = resolver.apply(name);
            if (value == null || value.isNotExist()) {
                return new IllegalArgumentException("Unknown name: " + name);
            }
            Object v = value.ofValue();
            if (v instanceof CalcQueue) {
                v = ((CalcQueue) v).getValue();
            }
            if (v != null) {
                ThreadCache.remove("allnull");
            }
            return v;
        });
    }

    public static FelCalculateEngine engine(Function<String, IValue> resolver) {
        return new FelCalculateEngine(resolver);
    }

    public Object calculate(String express) {
        try {
            return felEngine.evalOrError(express);
        } catch (Exception e) {
            return e;
        }
    }
}
