/*
 * Stores most of a calculation's state in one string-keyed property map: the hooks and the service
 * are read back from it by fixed keys with a cast, and the second constructor puts the year and
 * period in it. Model, organisation and common dimensions are plain fields instead. getOrg
 * combines the model and organisation with the "mainDim" property to look the member up in the
 * member cache.
 */
package kd.epm.epbs.business.formula.calculate.ctx;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import kd.epm.epbs.business.formula.calculate.CalculateService;
import kd.epm.epbs.business.formula.calculate.model.CalCommonDim;
import kd.epm.epbs.business.formula.calculate.model.ICollectResultHandle;
import kd.epm.epbs.business.formula.calculate.model.ICollectStableResultHandle;
import kd.epm.epbs.business.rules.support.formulas.IFormula;
import kd.epm.epbs.business.rules.support.formulas.NestDataProvider;
import kd.epm.epbs.common.model.bean.MemberBean;
import kd.epm.epbs.common.model.cache.EpbsMemberCacheHelper;

/**
 * Calculation context kept in a property map. The hooks are read from the properties
 * "formulaHandle", "collectResultHandle", "checkFormulaHandle" and "collectStableResultHandle",
 * the service from "calculateService" (which CalculateService sets on itself).
 */
public class CalContext implements ICalContext {

    /**
     * Shared by setProperty and every hook getter, so setting a property under a hook's key
     * replaces that hook.
     */
    private final Map<String, Object> properties = new HashMap<>(16);

    private NestDataProvider nestDataProvider;

    private long modelId;

    private long orgId;

    private List<CalCommonDim> calCommonDims;

    public CalContext() {
        // Model and organisation stay 0 and no year or period property is set; only the dimension
        // list is filled, and it starts empty.
        this.calCommonDims = new ArrayList<>(4);
    }

    /**
     * The year and period are kept as the properties "fyId" and "periodId".
     */
    public CalContext(long modelId, long orgId, long fyId, long periodId, List<CalCommonDim> calCommonDims) {
        this.modelId = modelId;
        this.orgId = orgId;
        // Stored boxed as Long, so a reader casting getProperty("fyId") or getProperty("periodId")
        // to Integer gets a ClassCastException.
        this.properties.put("fyId", fyId);
        this.properties.put("periodId", periodId);
        // A null list becomes an empty one, and the field has no setter, so getCalCommonDims never
        // returns null.
        this.calCommonDims = calCommonDims == null ? new ArrayList<>(4) : calCommonDims;
    }

    @Override
    public Object getProperty(String key) {
        return properties.get(key);
    }

    @Override
    public void setProperty(String key, Object value) {
        properties.put(key, value);
    }

    @Override
    public NestDataProvider getNestDataProvider() {
        return nestDataProvider;
    }

    @Override
    public void setNestDataProvider(NestDataProvider provider) {
        this.nestDataProvider = provider;
    }

    @Override
    public IFormulaHandle getFormulaHandle() {
        // Returns null when the key is absent. A value of another type under the key throws
        // ClassCastException here, not when it was set.
        return (IFormulaHandle) properties.get("formulaHandle");
    }

    @Override
    public ICollectResultHandle getCollectResultHandle() {
        return (ICollectResultHandle) properties.get("collectResultHandle");
    }

    @Override
    @SuppressWarnings("unchecked")
    public Predicate<IFormula> getCheckFormulaHandle() {
        return (Predicate<IFormula>) properties.get("checkFormulaHandle");
    }

    @Override
    public ICollectStableResultHandle getCollectStableResultHandle() {
        return (ICollectStableResultHandle) properties.get("collectStableResultHandle");
    }

    @Override
    public CalculateService getCalculateService() {
        return (CalculateService) properties.get("calculateService");
    }

    @Override
    public long getModelId() {
        return modelId;
    }

    @Override
    public long getOrgId() {
        return orgId;
    }

    @Override
    public String getOrg() {
        // Null when "mainDim" was never set. Otherwise the organisation id is looked up among that
        // dimension's members, and the result is null again when it is not found.
        String mainDim = (String) properties.get("mainDim");
        if (mainDim == null) {
            return null;
        }
        MemberBean member = EpbsMemberCacheHelper.get(modelId, mainDim).getMember(orgId);
        return member == null ? null : member.getNumber();
    }

    @Override
    public List<CalCommonDim> getCalCommonDims() {
        return calCommonDims;
    }
}
