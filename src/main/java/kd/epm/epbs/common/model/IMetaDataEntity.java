package kd.epm.epbs.common.model;

/**
 * Marks a class that names the entities of a model's data.
 */
public interface IMetaDataEntity {
}
