// Stand-in for the platform's contract of an entity's creation-time property.
package kd.bos.dataentity.metadata;

public interface ICreateTimeProperty extends IDataEntityProperty {
}
