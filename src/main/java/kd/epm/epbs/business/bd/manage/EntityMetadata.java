package kd.epm.epbs.business.bd.manage;

import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.metadata.IComplexProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;

/**
 * The metadata of one entity, resolving a field number (a plain field, an entry field, or a path
 * through references such as "group.name") to its property.
 */
public class EntityMetadata {
    private final MainEntityType entityType;

    public EntityMetadata(String entityName) {
        this.entityType = EntityMetadataCache.getDataEntityType(entityName);
    }

    /**
     * The property the field number ends on; it holds null when the number names no property.
     */
    public RefFieldProp getRefFieldProp(String fieldNumber) {
        IDataEntityType type = entityType;
        IDataEntityProperty prop = null;
        for (String name : fieldNumber.split("\\.")) {
            if (type == null) {
                return new RefFieldProp(null);
            }
            prop = findProperty(type, name);
            if (prop == null) {
                return new RefFieldProp(null);
            }
            type = prop instanceof IComplexProperty ? ((IComplexProperty) prop).getComplexType() : null;
        }
        return new RefFieldProp(prop);
    }

    /**
     * A property of the type itself, or else of one of its entries.
     */
    private static IDataEntityProperty findProperty(IDataEntityType type, String name) {
        IDataEntityProperty prop = type.getProperties().get(name);
        if (prop != null) {
            return prop;
        }
        for (IDataEntityProperty p : type.getProperties()) {
            if (p instanceof ICollectionProperty && ((ICollectionProperty) p).getItemType() != null) {
                prop = findProperty(((ICollectionProperty) p).getItemType(), name);
                if (prop != null) {
                    return prop;
                }
            }
        }
        return null;
    }

    public static class RefFieldProp {
        private final IDataEntityProperty refProp;

        public RefFieldProp(IDataEntityProperty refProp) {
            this.refProp = refProp;
        }

        public IDataEntityProperty getRefProp() {
            return refProp;
        }
    }
}
