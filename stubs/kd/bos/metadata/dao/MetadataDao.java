// Stand-in for the platform's metadata store: designed forms and their entities are kept in the
// one H2 database (entity bos_formmeta: number, name, category, parent id, and the form and entity
// designs serialized in Base64).
package kd.bos.metadata.dao;

import host.db.Metadata;
import host.db.Orm;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.orm.query.QFilter;

public class MetadataDao {
    private static final String ENTITY = "bos_formmeta";

    /** Whether a form of the number is deployed. */
    public static boolean checkNumber(String number) {
        return !Orm.queryIds(ENTITY, new QFilter("number", "=", number).toArray(), null, 1).isEmpty();
    }

    /** The id of the deployed metadata of the number and category, or null. */
    public static String getIdByNumber(String number, MetaCategory category) {
        DynamicObjectCollection rows = Orm.query(ENTITY, "id", new QFilter[]{new QFilter("number", "=", number),
                new QFilter("category", "=", category.name())}, null, 1);
        return rows.isEmpty() ? null : String.valueOf(rows.get(0).getLong("id"));
    }

    /** Deploys the designs: a form of the same number is replaced. Returns the form's id. */
    public static String save(FormMetadata formMeta, EntityMetadata entityMeta) {
        DynamicObject[] found = Orm.load(ENTITY, new QFilter("number", "=", formMeta.getKey()).toArray(), null, 1);
        DynamicObject row = found.length > 0 ? found[0] : new DynamicObject(Metadata.get(ENTITY));
        row.set("number", formMeta.getKey());
        row.set("name", formMeta.getName() == null ? null : formMeta.getName().getLocaleValue());
        row.set("category", MetaCategory.Form.name());
        row.set("parentid", formMeta.getParentId());
        Orm.save(new DynamicObject[]{row});
        String id = String.valueOf(row.getLong("id"));
        formMeta.setId(id);
        if (entityMeta != null) {
            entityMeta.setId(id);
        }
        row.set("formdata", SerializationUtils.serializeToBase64(formMeta));
        row.set("entitydata", entityMeta == null ? null : SerializationUtils.serializeToBase64(entityMeta));
        Orm.save(new DynamicObject[]{row});
        return id;
    }

    /** Removes the deployed designs of the form number. */
    public static void deleteByNumber(String number) {
        Orm.delete(Metadata.get(ENTITY), Orm.queryIds(ENTITY, new QFilter("number", "=", number).toArray(), null, -1));
    }

    /** The deployed form design of the number, or null. */
    public static FormMetadata readFormMeta(String number) {
        return (FormMetadata) read(number, "formdata");
    }

    /** The deployed entity design of the form number, or null. */
    public static EntityMetadata readEntityMeta(String number) {
        return (EntityMetadata) read(number, "entitydata");
    }

    private static Object read(String number, String field) {
        DynamicObjectCollection rows = Orm.query(ENTITY, field, new QFilter("number", "=", number).toArray(), null, 1);
        return rows.isEmpty() ? null : SerializationUtils.deSerializeFromBase64(rows.get(0).getString(field));
    }
}
