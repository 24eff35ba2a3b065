package kd.epm.epbs.common.model.bean;

/**
 * What a member has wherever it comes from (the member cache, an import row): its id, number,
 * place in the tree and view, and whether it is a share.
 */
public interface IMemberBean {

    Long getId();

    String getNumber();

    String getLongNumber();

    Integer getLevel();

    Long getViewId();

    boolean isShare();
}
