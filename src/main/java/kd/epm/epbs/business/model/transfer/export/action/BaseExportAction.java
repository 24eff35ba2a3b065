/*
 * Exports one entity's rows for a model. It counts matching rows, loads them in pages of 5000
 * ordered by id, and serializes each page to JSON. Each page is written as a numbered file in the
 * context's gen data dir, and a hash is recorded per page. The filter limits rows to the model and
 * the selected domains when the entity has such fields. The field list comes from entity metadata
 * without audit fields, and subclasses supply the matching import action.
 */
package kd.epm.epbs.business.model.transfer.export.action;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.CreateDateProp;
import kd.bos.entity.property.CreatedByIdProp;
import kd.bos.entity.property.CreaterProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.ModifierIdProp;
import kd.bos.entity.property.ModifierProp;
import kd.bos.entity.property.ModifyDateProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.business.model.transfer.context.ModelExportContext;
import kd.epm.epbs.business.model.transfer.context.ModelImportContext;
import kd.epm.epbs.business.model.transfer.export.ModelTransferAction;
import kd.epm.epbs.business.model.transfer.impor.action.BaseImportAction;
import kd.epm.epbs.common.enums.MultiLangEnumBridge;
import kd.epm.epbs.common.util.JSONUtils;
import kd.epm.epbs.common.util.ObjectSerialUtil;
import kd.epm.epbs.common.util.QFBuilder;

import org.apache.commons.io.FileUtils;

public abstract class BaseExportAction extends ModelTransferAction {

    public BaseExportAction(ModelExportContext modelContext, String entityKey) {
        super(modelContext, entityKey);
    }

    public ModelExportContext getExportContext() {
        return (ModelExportContext) super.getModelContext();
    }

    @Override
    protected void beforeAction() {
    }

    @Override
    protected void beginAction() throws IOException {
        // Example: 12000 rows give 12000 / 5000 + 1 = 3 pages (indexes 0 to 2). Exactly 10000 rows
        // also give 3 pages, and the empty third page is skipped by the length check below.
        int totalCount = getTotalCount();
        int size = 5000;
        int page = (totalCount / size) + 1;
        String entityKey = getEntityKey();
        String fields = getFields();
        for (int i = 0; i < page; i++) {
            // 获取数据
            DynamicObject[] exportDys = getExportDys(fields, i, size);
            if (exportDys.length == 0) {
                continue;
            }
            // 序列化数据
            String data = dynamicObjectToJSON(exportDys);
            ModelExportContext context = getExportContext();
            // Each page's hash goes into the shared list that the handler later writes to
            // code.dts.
            context.addHashCode((data + "ModelTransfer").hashCode());

            // 将数据写入到临时目录
            File targetFile = new File(context.getGenDataDir(),
                    String.format("%1$s$p%2$s.dts", entityKey, i + 1));
            FileUtils.writeByteArrayToFile(targetFile, data.getBytes());
        }
    }

    protected String getFields() {
        return String.join(",", listExportProps(this.getEntityKey()));
    }

    /**
     * 有效数据条数
     *
     * @return 数据条数
     */
    protected int getTotalCount() {
        // With a null filter no query runs and the count is 0. That still yields one page, for
        // which getExportDys returns an empty array.
        QFilter exportQFilter = getExportQFilter();
        if (exportQFilter != null) {
            DynamicObject dynamicObject = QueryServiceHelper.queryOne(
                    this.getEntityKey(), "count(id) as count", exportQFilter.toArray());
            return dynamicObject.getInt("count");
        } else {
            return 0;
        }
    }

    /**
     * 分页获取待导出数据
     *
     * @param fields    待获取的数据的字段列表
     * @param pageIndex 页码
     * @param pageSize  每页数量
     */
    protected DynamicObject[] getExportDys(String fields, int pageIndex, int pageSize) {
        // 获取实体
        String entryName = this.getEntityKey();
        QFilter exportQFilter = getExportQFilter();
        // Sorting by id keeps page boundaries stable between calls, so rows are neither repeated
        // nor skipped across pages while the data is unchanged.
        if (exportQFilter != null) {
            // 加载数据
            return BusinessDataServiceHelper.load(entryName, String.join(",", fields),
                    exportQFilter.toArray(), "id", pageIndex, pageSize);
        } else {
            return new DynamicObject[]{};
        }
    }

    protected QFilter getExportQFilter() {
        QFBuilder qfBuilder = new QFBuilder();

        MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType(getEntityKey());
        DynamicProperty property = dataEntityType.getProperty("model");
        // The model filter is added only when the entity has a base data field named model. The
        // domain filter is likewise added only for a domain base data field, using the ids the
        // task set on the context.
        if (property instanceof BasedataProp) {
            qfBuilder.add(getExportContext().getQFilterByModel());
        }
        DynamicProperty domainProperty = dataEntityType.getProperty("domain");
        if (domainProperty instanceof BasedataProp) {
            qfBuilder.add("domain", "in", getExportContext().getDomainIds());
        }

        return qfBuilder.toFilter();
    }

    @Override
    protected MultiLangEnumBridge getOpName() {
        return new MultiLangEnumBridge("导出", "AbstractExportAction_1", "epm-epbs-business");
    }

    /**
     * 动态对象转换为JSON
     *
     * @param dynamicObjects 需要转JSON的动态对象
     * @return 转完之后的数据
     */
    private static String dynamicObjectToJSON(DynamicObject[] dynamicObjects) throws JsonProcessingException {
        // Each object becomes its own serialized string, and the list of strings is then written
        // as one JSON array, so the file holds strings inside JSON.
        List<String> list = new ArrayList<>(dynamicObjects.length);
        for (DynamicObject dynamicObject : dynamicObjects) {
            String serializedToDynaObj = ObjectSerialUtil.toSerializedToDynaObj(dynamicObject);
            list.add(serializedToDynaObj);
        }
        ObjectMapper mapper = JSONUtils.getMapper();
        return mapper.writeValueAsString(list);
    }

    /**
     * Builds the select list recursively. Fields stored outside the database, and creator,
     * modifier and date audit fields, are skipped by property type or by name. Simple and multi
     * base data properties are listed with the parent prefix. Entry properties recurse with the
     * entry name as prefix, so field amount in entry e1 becomes e1.amount. Properties of other
     * kinds are left out.
     */
    protected List<String> listExportProps(String parent, DynamicObjectType dynamicObjectType) {
        List<String> list = new ArrayList<>(10);
        parent = parent == null ? "" : parent + ".";
        for (IDataEntityProperty property : dynamicObjectType.getProperties()) {
            if (property.isDbIgnore()) {
                continue;
            }
            String propertyName = property.getName();
            if (
                    property instanceof CreaterProp
                            || property instanceof ModifierProp
                            || property instanceof CreateDateProp
                            || property instanceof ModifyDateProp
                            || property instanceof ModifierIdProp
                            || property instanceof CreatedByIdProp
                            || propertyName.equals("createtime")
                            || propertyName.equals("modifytime")
                            || propertyName.equals("creator_id")
                            || propertyName.equals("modifier_id")
            ) {
                continue;
            }
            if (property instanceof ISimpleProperty) {
                list.add(parent + propertyName);
            } else if (property instanceof MulBasedataProp) {
                list.add(parent + propertyName);
            } else if (property instanceof EntryProp) {
                DynamicObjectType dynamicCollectionItemPropertyType = ((EntryProp) property).getDynamicCollectionItemPropertyType();
                // The recursive call receives only this entry's name, not the accumulated prefix.
                list.addAll(listExportProps(propertyName, dynamicCollectionItemPropertyType));
            }
        }
        return list;
    }

    protected List<String> listExportProps(String entityName) {
        return listExportProps(null, EntityMetadataCache.getDataEntityType(entityName));
    }

    /**
     * Gives the import action that restores what this action exported, built from the import
     * context and the loaded objects.
     */
    public abstract BaseImportAction getImportAction(ModelImportContext importContext, DynamicObject[] dynamicObjects);
}
