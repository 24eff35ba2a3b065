package kd.epm.epbs.common.model.cache;

/**
 * Access to the dimension types, shared by every model.
 */
public class DimTypeCacheHelper {

    private static final DimTypeCache CACHE = new DimTypeCache();

    public static DimTypeCache get() {
        return CACHE;
    }
}
