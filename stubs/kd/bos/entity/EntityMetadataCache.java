// Stand-in for the platform's entity metadata cache: types read from the metadata files.
package kd.bos.entity;

import host.db.Metadata;

public class EntityMetadataCache {
    public static MainEntityType getDataEntityType(String entityName) {
        return Metadata.get(entityName);
    }
}
