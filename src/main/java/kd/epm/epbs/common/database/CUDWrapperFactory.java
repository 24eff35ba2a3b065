package kd.epm.epbs.common.database;

/**
 * The CUD wrapper of a data source.
 */
public class CUDWrapperFactory {

    public static CUDWrapper factory(AbsDataSource ds) {
        return CUDWrapper.factory(ds);
    }
}
