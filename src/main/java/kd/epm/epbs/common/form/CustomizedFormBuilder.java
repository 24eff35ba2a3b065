/*
 * Holds the form design and entity design of one generated form between the steps that fill and
 * deploy them. A builder is either loaded from the deployed designs of a form number, or
 * configured through its setters and then given empty designs by createNewMetadata. In both cases
 * the getters hand out the same design objects, so callers such as BizModelMetaDataHelper change
 * them in place. deployMetadata comes last: it rebuilds both indexes and saves the pair under the
 * form number.
 */
package kd.epm.epbs.common.form;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.form.FormMetadata;

/**
 * Builds the form design and the entity design of a generated form, either new or loaded from a
 * deployed form, and deploys them.
 */
public class CustomizedFormBuilder {

    private String formNumber;

    private String formName;

    private String bizAppNum;

    private String parentFormId;

    private String bizUnitNum;

    private String formModelType;

    /**
     * Both designs stay null until loadFormModelMeta or createNewMetadata fills them, and the
     * getters and deployMetadata depend on one of those having run.
     */
    private FormMetadata formMeta;

    private EntityMetadata entityMeta;

    /**
     * A builder over the deployed designs of the form number.
     */
    public static CustomizedFormBuilder loadFormModelMeta(String formNumber) {
        CustomizedFormBuilder builder = new CustomizedFormBuilder();
        builder.formNumber = formNumber;
        builder.formMeta = MetadataDao.readFormMeta(formNumber);
        builder.entityMeta = MetadataDao.readEntityMeta(formNumber);
        // A deployed form may have no entity design; one is made with the form's name and parent
        // so that deployMetadata always has a pair to save.
        if (builder.entityMeta == null) {
            builder.entityMeta = newEntityMeta(formNumber, builder.formMeta.getName(), builder.formMeta.getParentId());
        }
        // A form without a name gives a null form name instead of failing on getLocaleValue.
        builder.formName = builder.formMeta.getName() == null ? null : builder.formMeta.getName().getLocaleValue();
        builder.parentFormId = builder.formMeta.getParentId();
        return builder;
    }

    /**
     * Creates empty designs from the number, name and parent form set before.
     */
    public void createNewMetadata() {
        // Uses whatever formName, formNumber and parentFormId the setters stored; both designs get
        // this one name object.
        LocaleString name = new LocaleString(formName);
        formMeta = new FormMetadata();
        formMeta.setKey(formNumber);
        formMeta.setName(name);
        formMeta.setParentId(parentFormId);
        entityMeta = newEntityMeta(formNumber, name, parentFormId);
    }

    private static EntityMetadata newEntityMeta(String number, LocaleString name, String parentId) {
        EntityMetadata meta = new EntityMetadata();
        meta.setKey(number);
        meta.setName(name);
        meta.setParentId(parentId);
        return meta;
    }

    /**
     * Rebuilds the indexes and deploys both designs under the form number.
     */
    public void deployMetadata() {
        // Indexes are rebuilt just before the save, after callers have added their items through
        // the getters.
        formMeta.createIndex(true);
        entityMeta.createIndex(true);
        MetadataDao.save(formMeta, entityMeta);
    }

    public FormMetadata getFormMeta() {
        return formMeta;
    }

    public EntityMetadata getEntityMeta() {
        return entityMeta;
    }

    public String getFormNumber() {
        return formNumber;
    }

    public void setFormNumber(String formNumber) {
        this.formNumber = formNumber;
    }

    public void setFormName(String formName) {
        this.formName = formName;
    }

    public void setBizAppNum(String bizAppNum) {
        this.bizAppNum = bizAppNum;
    }

    public void setParentFormId(String parentFormId) {
        this.parentFormId = parentFormId;
    }

    public void setBizUnitNum(String bizUnitNum) {
        this.bizUnitNum = bizUnitNum;
    }

    public void setFormModelType(String formModelType) {
        this.formModelType = formModelType;
    }
}
