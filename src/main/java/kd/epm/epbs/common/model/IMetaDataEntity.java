package kd.epm.epbs.common.model;

public interface IMetaDataEntity {
}
