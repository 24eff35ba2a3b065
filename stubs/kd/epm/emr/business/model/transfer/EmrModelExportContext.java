// Caller's stand-in: the export context a calling application (emr) gives the model transfer: the
// entities it moves, each export action paired with its import action.
package kd.epm.emr.business.model.transfer;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.epm.epbs.business.model.transfer.context.ModelExportContext;
import kd.epm.epbs.business.model.transfer.context.ModelImportContext;
import kd.epm.epbs.business.model.transfer.export.action.BaseExportAction;
import kd.epm.epbs.business.model.transfer.export.action.BizModelDimExportAction;
import kd.epm.epbs.business.model.transfer.export.action.BizModelExportAction;
import kd.epm.epbs.business.model.transfer.export.action.DimensionExportAction;
import kd.epm.epbs.business.model.transfer.export.action.DoMainExportAction;
import kd.epm.epbs.business.model.transfer.export.action.MemberExportAction;
import kd.epm.epbs.business.model.transfer.export.action.ModelExportAction;
import kd.epm.epbs.business.model.transfer.export.action.RelationFieldExportAction;
import kd.epm.epbs.business.model.transfer.export.action.ViewExportAction;
import kd.epm.epbs.business.model.transfer.impor.action.BaseImportAction;
import kd.epm.epbs.business.model.transfer.impor.action.BizModelDimImportAction;
import kd.epm.epbs.business.model.transfer.impor.action.BizModelImportAction;
import kd.epm.epbs.business.model.transfer.impor.action.DimensionImportAction;
import kd.epm.epbs.business.model.transfer.impor.action.DoMainImportAction;
import kd.epm.epbs.business.model.transfer.impor.action.MemberImportAction;
import kd.epm.epbs.business.model.transfer.impor.action.ModelImportAction;
import kd.epm.epbs.business.model.transfer.impor.action.RelationFieldImportAction;
import kd.epm.epbs.business.model.transfer.impor.action.ViewImportAction;

public class EmrModelExportContext extends ModelExportContext {

    private static final String[] MEMBER_ENTITIES = {"epbs_structofentity", "epbs_structofaccount", "epbs_structofyear",
            "epbs_structofperiod", "epbs_structofscenario", "epbs_structofversion", "epbs_structofcurrency",
            "epbs_structofprocess", "epbs_structofroute", "epbs_structoffrom", "epbs_structofinternalcompany",
            "epbs_structofcustom"};

    public EmrModelExportContext(long modelId) {
        super(modelId);
    }

    @Override
    public List<BaseExportAction> getExportActionList() {
        List<BaseExportAction> list = new ArrayList<>(20);
        list.add(new ModelExportAction(this, "epbs_model") {
            @Override
            public BaseImportAction getImportAction(ModelImportContext context, DynamicObject[] rows) {
                return new ModelImportAction(context, getEntityKey(), rows) { };
            }
        });
        list.add(new DimensionExportAction(this, getModelCache().getMetaDataEntity("epbs_dimension")) {
            @Override
            public BaseImportAction getImportAction(ModelImportContext context, DynamicObject[] rows) {
                return new DimensionImportAction(context, getEntityKey(), rows) { };
            }
        });
        list.add(new ViewExportAction(this, getModelCache().getMetaDataEntity("epbs_struct_view")) {
            @Override
            public BaseImportAction getImportAction(ModelImportContext context, DynamicObject[] rows) {
                return new ViewImportAction(context, getEntityKey(), rows) { };
            }
        });
        for (String entity : MEMBER_ENTITIES) {
            list.add(new MemberExportAction(this, getModelCache().getMetaDataEntity(entity)) {
                @Override
                public BaseImportAction getImportAction(ModelImportContext context, DynamicObject[] rows) {
                    return new MemberImportAction(context, getEntityKey(), rows) { };
                }
            });
        }
        list.add(new DoMainExportAction(this, getModelCache().getMetaDataEntity("epbs_businessdomain")) {
            @Override
            public BaseImportAction getImportAction(ModelImportContext context, DynamicObject[] rows) {
                return new DoMainImportAction(context, getEntityKey(), rows) { };
            }
        });
        list.add(new BizModelDimExportAction(this, getModelCache().getMetaDataEntity("epbs_dimmodelref")) {
            @Override
            public BaseImportAction getImportAction(ModelImportContext context, DynamicObject[] rows) {
                return new BizModelDimImportAction(context, getEntityKey(), rows) { };
            }
        });
        list.add(new BizModelExportAction(this, getModelCache().getMetaDataEntity("epbs_bizmodel")) {
            @Override
            public BaseImportAction getImportAction(ModelImportContext context, DynamicObject[] rows) {
                return new BizModelImportAction(context, getEntityKey(), rows) { };
            }
        });
        list.add(new RelationFieldExportAction(this, getModelCache().getMetaDataEntity("epbs_relationmodelentity")) {
            @Override
            public BaseImportAction getImportAction(ModelImportContext context, DynamicObject[] rows) {
                return new RelationFieldImportAction(context, getEntityKey(), rows) { };
            }
        });
        return list;
    }
}
