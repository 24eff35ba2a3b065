package kd.epm.epbs.common.cache.model.epdm;

import java.util.function.Function;

/**
 * A data model catalog and its parent catalog.
 */
public class EpdmDataModelCateBean {

    private final long id;

    private final String nameString;

    private EpdmDataModelCateBean parent;

    public EpdmDataModelCateBean(long id, String nameString) {
        this.id = id;
        this.nameString = nameString;
    }

    public long getId() {
        return id;
    }

    public String getNameString() {
        return nameString;
    }

    /**
     * Null for a top catalog.
     */
    public EpdmDataModelCateBean getParent() {
        return parent;
    }

    void setParent(EpdmDataModelCateBean parent) {
        this.parent = parent;
    }

    /**
     * Hands this catalog and then each catalog above it to the function, until it gives false.
     */
    public void iterateUpContainSelf(Function<EpdmDataModelCateBean, Boolean> fun) {
        EpdmDataModelCateBean bean = this;
        while (bean != null && fun.apply(bean)) {
            bean = bean.parent;
        }
    }
}
