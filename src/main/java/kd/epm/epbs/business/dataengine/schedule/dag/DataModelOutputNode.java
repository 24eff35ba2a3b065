/*
 * Resolves a data model by id and builds the output that writes rows into it. buildAlgoOutput
 * looks the model up in epdm_dm, then in the newer form, derives the target table and route, and
 * loads the model's field definitions. It returns a DataModelMddOutput for a linked non-relation
 * business model and a DataModelDbOutput for a table otherwise. buildRowMeta must have set rowMeta
 * first; srcRowMeta, task and sourcetype come from setters and are passed along.
 */
package kd.epm.epbs.business.dataengine.schedule.dag;

import com.alibaba.fastjson.JSONObject;

import java.util.List;

import kd.bos.algo.Output;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.id.IDService;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.business.dataengine.DataEngineException;
import kd.epm.epbs.business.dataengine.computing.outputs.DataModelDbOutput;
import kd.epm.epbs.business.dataengine.computing.outputs.DataModelMddOutput;
import kd.epm.epbs.business.dataengine.schedule.ScheduleUtils;
import kd.epm.epbs.business.datamodel.DataModelHelper;
import kd.epm.epbs.common.constant.epdm.EPDMConstant;
import kd.epm.epbs.common.database.AbsDataSource;
import kd.epm.epbs.common.database.DbMetaDataUtils;
import kd.epm.epbs.common.database.EpbsDataSourceFactory;
import kd.epm.epbs.common.enums.form.EpdmDatamodelEnum;
import kd.epm.epbs.common.enums.form.EpdmDmPresetEnum;
import kd.epm.epbs.common.model.bean.BizModelBean;
import kd.epm.epbs.common.model.cache.EpbsModelCacheHelper;
import kd.epm.epbs.common.util.Pair;
import kd.epm.epbs.common.util.UserUtils;

public class DataModelOutputNode extends OutputNode {

    private long model;

    private String modelType;

    //执行任务的任务号
    private String task;

    private String sourcetype;
    private RowMeta srcRowMeta;

    @Override
    public Output buildAlgoOutput() {

        QFilter qFilter = new QFilter("id","=",model);
        //默认获取路由信息
        String dbRoute = EPDMConstant.getDWRoute();
        DynamicObject modelObject = QueryServiceHelper.queryOne("epdm_dm","id,number,type",new QFilter[]{qFilter});
        // Models missing from epdm_dm are looked up in the newer form, whose query also selects
        // the table column.
        if(null == modelObject){
            //新的数据模型
            modelObject = QueryServiceHelper.queryOne(EpdmDatamodelEnum.getFormId(),"id,number,type,table",new QFilter[]{qFilter});
        }
        if(modelObject == null){
            throw  new DataEngineException(String.format( ResManager.loadKDString(
                    "不存在ID为%1$s的数据模型。","DataModelOutputNode_2",
                    "epm-epbs-business", new Object[0]),model));
        }
        String table;
        // Without a table property, the number is split at its last @, so "t_sales@dw" gives table
        // t_sales and route dw. A number with no @, or with @ only at index 0, is used whole as
        // the table name.
        if(modelObject.containsProperty("table")){
            table = modelObject.getString("table");
        }else {
            String modelNumber = modelObject.getString("number");
            int pos = modelNumber.lastIndexOf("@");
            if(pos > 0){
                table = modelNumber.substring(0,pos);
                dbRoute = modelNumber.substring(pos+1);
            }else{
                table = modelNumber;
            }
        }


        // A null pair means no business model is linked, so bizModel stays null and the table
        // output is chosen.
        Pair<Long,Long> bizModelInfo = DataModelHelper.getBizModelInfo(model);
        BizModelBean bizModel = null;
        if(null != bizModelInfo){
            bizModel = EpbsModelCacheHelper.get(bizModelInfo.p1).getBizModelById(bizModelInfo.p2);
        }

        qFilter = new QFilter(EpdmDmPresetEnum.mainmodel.name(),"=",model);
        // Field definitions are first matched by mainmodel, and datamodel is tried only when none
        // match.
        DynamicObjectCollection fields = QueryServiceHelper.query(EpdmDmPresetEnum.getFormId(), EpdmDmPresetEnum.get().selectFields(),new QFilter[]{qFilter});
        if(fields == null || fields.isEmpty()){
            qFilter = new QFilter(EpdmDmPresetEnum.datamodel.name(),"=",model);
            fields = QueryServiceHelper.query(EpdmDmPresetEnum.getFormId(), EpdmDmPresetEnum.get().selectFields(),new QFilter[]{qFilter});
        }
        if(fields != null && !fields.isEmpty()){
            // The business model check runs only after field definitions are found. A model
            // without field definitions therefore fails even if it would use the Mdd output.
            if(null != bizModel && !bizModel.isRelationModel()){
                return  new DataModelMddOutput(rowMeta, bizModelInfo.p1, bizModelInfo.p2,srcRowMeta);
            }

            AbsDataSource ds = EpbsDataSourceFactory.getDataSource(dbRoute,true);
            List<String> tableColumns = DbMetaDataUtils.columnList(ds,table);
            // Each call generates a new long id and passes it as text. It also passes the table's
            // current column list, read through a data source for the route, and the current user
            // id.
            return  new DataModelDbOutput(rowMeta,table,dbRoute,fields, String.valueOf(IDService.get().genLongId()),task,tableColumns,sourcetype, UserUtils.getUserId(),srcRowMeta);
        }else {
            throw  new DataEngineException(ResManager.loadKDString(
                    "数据模型的字段信息不存在。","DataModelOutputNode_1",
                    "epm-epbs-business", new Object[0]) );
        }
    }

    @Override
    public RowMeta buildRowMeta(JSONObject jsonObject) {
        // Parses only the rowMeta key of the node's JSON. Model, task and the other values come
        // from setters.
        rowMeta = ScheduleUtils.jsonObjectToRowMeta(jsonObject,"rowMeta");
        return  rowMeta;
    }

    public long getModel() {
        return model;
    }

    public void setModel(long model) {
        this.model = model;
    }

    public String getModelType() {
        return modelType;
    }

    public void setModelType(String modelType) {
        this.modelType = modelType;
    }

    public String getTask() {
        return task;
    }

    public void setTask(String task) {
        this.task = task;
    }

    public RowMeta getSrcRowMeta() {
        return srcRowMeta;
    }

    public void setSrcRowMeta(RowMeta srcRowMeta) {
        this.srcRowMeta = srcRowMeta;
    }

    public String getSourcetype() {
        return sourcetype;
    }

    public void setSourcetype(String sourcetype) {
        this.sourcetype = sourcetype;
    }
}
