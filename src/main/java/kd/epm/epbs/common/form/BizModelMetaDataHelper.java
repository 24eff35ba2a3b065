package kd.epm.epbs.common.form;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.entity.BaseEntity;
import kd.bos.metadata.entity.EntityItem;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.form.BasedataFormAp;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.FormMetadata;
import kd.epm.epbs.common.model.bean.BizModelBean;
import kd.epm.epbs.common.model.bean.IBizModelDim;

/**
 * Fills the generated form of a business model: the header entity, one field and one control per
 * business-model field (a base-data control for a field that takes its members from a dimension),
 * and the list layout. Items already in the designs (kept base-data controls) are not added again.
 */
public class BizModelMetaDataHelper {

    /**
     * Suffix of the number of the list layout deployed next to the form.
     */
    public static final String LIST_SUFFIX = "_list";

    private BizModelMetaDataHelper() {
    }

    /**
     * A multi-dimensional model: its dimensions as base-data fields, then its measures.
     */
    public static void genMuit(long modelId, BizModelBean bizModel, CustomizedFormBuilder builder) {
        addHeadEntity(builder);
        List<IBizModelDim> measures = new ArrayList<>(8);
        for (IBizModelDim field : bizModel.getBizModelDimCollection()) {
            if (Boolean.TRUE.equals(field.isMetric())) {
                measures.add(field);
            } else {
                addField(builder, field, isDimField(field));
            }
        }
        for (IBizModelDim measure : measures) {
            addField(builder, measure, false);
        }
    }

    /**
     * A relational model: its fields in their order, base-data fields where they take their
     * members from a dimension.
     */
    public static void genRelation(long modelId, BizModelBean bizModel, CustomizedFormBuilder builder) {
        addHeadEntity(builder);
        for (IBizModelDim field : bizModel.getBizModelDimCollection()) {
            addField(builder, field, isDimField(field) && !Boolean.TRUE.equals(field.isMetric()));
        }
    }

    /**
     * Deploys the list layout of the form: one column per control of the form, under the form
     * number with the suffix _list.
     */
    public static void buildListMetaTemplate(FormMetadata formMeta, LocaleString name, long modelId,
            BizModelBean bizModel) {
        FormMetadata listMeta = new FormMetadata();
        listMeta.setKey(formMeta.getKey() + LIST_SUFFIX);
        listMeta.setName(name);
        for (ControlAp control : formMeta.getItems()) {
            ControlAp column = new ControlAp();
            column.setKey(control.getKey());
            column.setName(control.getName());
            listMeta.getItems().add(column);
        }
        listMeta.createIndex(true);
        EntityMetadata listEntity = new EntityMetadata();
        listEntity.setKey(listMeta.getKey());
        listEntity.setName(name);
        MetadataDao.save(listMeta, listEntity);
    }

    private static boolean isDimField(IBizModelDim field) {
        return field.getDimensionId() != null && field.getDimensionId() != 0L;
    }

    private static void addHeadEntity(CustomizedFormBuilder builder) {
        EntityMetadata entityMeta = builder.getEntityMeta();
        for (EntityItem item : entityMeta.getItems()) {
            if (item instanceof BaseEntity) {
                return;
            }
        }
        BaseEntity head = new BaseEntity();
        head.setKey(builder.getFormNumber());
        head.setName(builder.getFormMeta().getName());
        entityMeta.getItems().add(0, head);
    }

    private static void addField(CustomizedFormBuilder builder, IBizModelDim field, boolean basedata) {
        String key = field.getNumber();
        LocaleString name = new LocaleString(field.getNameString());
        boolean hasControl = builder.getFormMeta().getItems().stream().anyMatch(c -> key.equals(c.getKey()));
        if (!hasControl) {
            ControlAp control = basedata ? new BasedataFormAp() : new ControlAp();
            control.setKey(key);
            control.setName(name);
            builder.getFormMeta().getItems().add(control);
        }
        boolean hasField = builder.getEntityMeta().getItems().stream().anyMatch(f -> key.equals(f.getKey()));
        if (!hasField) {
            EntityItem item = new EntityItem();
            item.setKey(key);
            item.setName(name);
            builder.getEntityMeta().getItems().add(item);
        }
    }
}
