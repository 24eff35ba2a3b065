// Stand-in for the platform's entity property contract.
package kd.bos.dataentity.metadata;

public interface IDataEntityProperty {
    String getName();

    String getAlias();

    Class<?> getPropertyType();

    IDataEntityType getParent();

    boolean isDbIgnore();

    int getOrdinal();

    Object getValue(Object dataEntity);

    void setValue(Object dataEntity, Object value);

    kd.bos.dataentity.entity.LocaleString getDisplayName();
}
