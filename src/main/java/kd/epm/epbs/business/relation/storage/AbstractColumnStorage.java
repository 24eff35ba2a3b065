/*
 * Base for one named column of a column store, fixing at construction its Java value type, a
 * dimension type and a business data type; only the name can change later, through fixName.
 */
package kd.epm.epbs.business.relation.storage;

import kd.epm.epbs.common.enums.BizModelErDataTypeEnum;
import kd.epm.epbs.common.enums.model.MDDimTypeEnum;

public abstract class AbstractColumnStorage<T> implements IColumnStorage<T> {

    private String name;

    private final Class<T> dataType;

    private final MDDimTypeEnum dimTypeEnum;

    private final BizModelErDataTypeEnum realyDataTypeEnum;


    public AbstractColumnStorage(String name,Class<T> dataType,MDDimTypeEnum dimTypeEnum,BizModelErDataTypeEnum realyDataTypeEnum){
        this.name = name;
        this.dataType = dataType;
        this.dimTypeEnum = dimTypeEnum;
        this.realyDataTypeEnum = realyDataTypeEnum;
    }
    @Override
    public String getName() {
        return name;
    }

    @Override
    public void fixName(String name) {
        this.name = name;
    }

    /**
     * Does nothing by default; a subclass overrides it when its column needs a storage step.
     */
    @Override
    public void storage() {

    }

    @Override
    public Class<T> getDataType() {
        return dataType;
    }

    @Override
    public MDDimTypeEnum getDimTypeEnum() {
        return dimTypeEnum;
    }

    @Override
    public BizModelErDataTypeEnum getRealyDataTypeEnum() {
        return realyDataTypeEnum;
    }

    @Override
    public String toString() {
        // Only the name and data type appear; the two enum types are left out.
        return "name:" + name + ",dataType:"+ this.dataType;
    }
}
