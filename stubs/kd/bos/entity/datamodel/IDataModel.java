// Stand-in for the platform's form data model: the data object the page edits.
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;

public interface IDataModel {
    Object getValue(String name);

    DynamicObject getDataEntity();

    kd.bos.entity.MainEntityType getDataEntityType();

    kd.bos.dataentity.entity.DynamicObjectCollection getEntryEntity(String entryName);

    void setValue(String name, Object value);
}
