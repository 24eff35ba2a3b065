/*
 * Turns a dimension's linked base data into member rows and re-syncs names of imported members
 * from their base data. Sync reads the dimension's base data id, then its query setup, and checks
 * the row count against MAX_SIZE. It then streams id, number, name and optional parent into a
 * WorkBookData that a subclass-supplied import handler runs. The name update pages through
 * imported member structures, groups them by base data object and source record, and writes back
 * the current source names. It also writes a shared timestamp.
 */
package kd.epm.epbs.business.model.member;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.epbs.business.bd.manage.BaseDataInfoBean;
import kd.epm.epbs.business.bd.manage.BaseDataServiceHelper;
import kd.epm.epbs.business.model.view.bean.vo.WorkBookData;
import kd.epm.epbs.business.model.view.handler.MemberExcelImportHandler;
import kd.epm.epbs.business.model.view.valid.ValidResult;
import kd.epm.epbs.common.bean.DyPageVO;
import kd.epm.epbs.common.enums.model.MemberSourceTypeEnum;
import kd.epm.epbs.common.log.EpbsLogFactory;
import kd.epm.epbs.common.log.WatchLogger;
import kd.epm.epbs.common.model.bean.DimTypeBean;
import kd.epm.epbs.common.model.cache.EpbsModelCache;
import kd.epm.epbs.common.model.cache.EpbsModelCacheHelper;
import kd.epm.epbs.common.util.BatchProcessHelper;
import kd.epm.epbs.common.util.DynamicObjectUtils;
import kd.epm.epbs.common.util.QFBuilder;

/**
 * Subclasses supply the import handler for a dimension and view; everything else is shared.
 */
public abstract class BaseDataMemberService {

    private static final WatchLogger log = EpbsLogFactory.getWatchLogInstance(BaseDataMemberService.class);

    /**
     * 基础资料导入最大限制条数
     */
    public static final int MAX_SIZE = 1000000;


    /**
     * Copies only number and name; callers add parent.number and reftype keys themselves.
     */
    protected static Map<String, Object> baseDataToFieldData(Row baseData) {
        Map<String, Object> data = new HashMap<>(16);
        data.put("number", baseData.get("number"));
        data.put("name", baseData.get("name"));
        return data;
    }


    /**
     * Fills a WorkBookData with one field map per row. count only sizes the collections. For a
     * tree, a copy of the DataSet is read first to map every id to its number, because a parent
     * may appear after its child. The original set is then read a second time. Example: rows
     * (10,A,parent 0), (11,B,parent 10), (12,B,parent 10) give A with no parent.number since 0 is
     * not a key, B with parent.number A, and the second B also gets reftype "(1)".
     */
    protected static WorkBookData getWorkBookData(DataSet dataSet, int count, boolean isTree) {

        List<Map<String, Object>> feildDataList = new ArrayList<>(count);
        if (isTree) {
            Map<Object, String> idNumberMap = new HashMap<>(count);
            dataSet.copy().forEachRemaining(o -> {
                String s = idNumberMap.put(o.get("id"), o.getString("number"));
            });
            Set<String> numberSet = new HashSet<>(count);
            dataSet.forEachRemaining(o -> {
                Map<String, Object> map = baseDataToFieldData(o);
                // HashSet.add returns false for a number already seen, so only the second and
                // later rows with the same number are marked.
                if (!numberSet.add(o.getString("number"))) {
                    map.put("reftype", "(1)");
                }
                String parentNumber = idNumberMap.get(o.get("parent"));
                if (parentNumber != null) {
                    map.put("parent.number", parentNumber);
                }
                feildDataList.add(map);
            });
            idNumberMap.clear();
        } else {
            dataSet.forEachRemaining(o -> feildDataList.add(baseDataToFieldData(o)));
        }
        // The DataSet is closed here, so callers must not reuse it after this call.
        dataSet.close();

        // 构造 WorkBookData 数据
        WorkBookData workBookData = new WorkBookData();
        workBookData.setFieldDataList(feildDataList);
        // An empty ValidResult is attached so the handler starts with no prior validation state.
        workBookData.setValidResult(new ValidResult<>());
        return workBookData;
    }


    protected abstract MemberExcelImportHandler getMemberExcelImportHandler(EpbsModelCache modelCache, long dimId, long viewId);

    /**
     * 根据基础资料同步成员信息
     */
    public void syncBaseDataMember(long modelId, long dimId, long viewId) {
        // Loads the dimension's id and basedataid from the model's epbs_dimension entity; a
        // missing dimension yields null, which the overload below ignores.
        EpbsModelCache modelCache = EpbsModelCacheHelper.get(modelId);
        DynamicObject dynamicObject = QueryServiceHelper.queryOne(modelCache.getMetaDataEntity("epbs_dimension"),
                "id,basedataid",
                new QFilter("id", "=", dimId).toArray());
        syncBaseDataMember(modelCache, dynamicObject, viewId);
    }


    /**
     * 根据基础资料同步成员信息
     */
    public void syncBaseDataMember(EpbsModelCache modelCache, DynamicObject dynamicObject, long viewId) {
        if (dynamicObject == null) {
            // 当前维度关联基础资料为空，不进行同步
            return;
        }

        // The dimension's basedataid is passed on as the base data object id.
        long baseDataId = dynamicObject.getLong("basedataid");

        BaseDataInfoBean baseDataFieldInfo = BaseDataServiceHelper.getBaseDataInfo(baseDataId);

        // Unresolvable base data config ends the sync silently rather than failing.
        if (baseDataFieldInfo == null) {
            return;

        }

        // This filter is used for both the count and the data query, so the size check covers
        // exactly the rows imported.
        QFBuilder qfBuilder = BaseDataServiceHelper.getBaseDataQFlter(baseDataId, baseDataFieldInfo.getBaseDataType(), baseDataFieldInfo.getEntityName());


        // 成员容量检查  1000000
        int count = QueryServiceHelper.queryOne(baseDataFieldInfo.getEntityName(), "count(1) as cnt", qfBuilder.toArray()).getInt("cnt");

        // A count of exactly 1000000 is still allowed; one more throws before any rows are read.
        if (count > MAX_SIZE) {
            throw new KDBizException(
                    String.format(ResManager.loadKDString("仅允许选择成员数不超过%s的基础资料，可以通过修改基础资料的过滤条件缩小成员范围。",
                            "BaseDataMemberService_1", "epm-epbs-business", new Object[0]),
                            MAX_SIZE));
        }

        String srcParentField = baseDataFieldInfo.getSrcParentField();
        // The id column is taken from the field that parent values refer to, so the parent column
        // can be looked up in the id-to-number map built in getWorkBookData.
        String selectField = baseDataFieldInfo.getSrcRefParentField() + " as id," + baseDataFieldInfo.getSrcNumberField() + " as number," + baseDataFieldInfo.getSrcNameField() + " as name";
        // Without a parent field the data is treated as flat and no parent column is queried.
        if (srcParentField != null) {
            selectField += "," + srcParentField + " as parent";
        }

        DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), baseDataFieldInfo.getEntityName(), selectField,
                qfBuilder.toArray(),
                null);


        // The handler gets the dimension id from the loaded row, not from the base data.
        MemberExcelImportHandler emrMemberExcelImportHandler = getMemberExcelImportHandler(modelCache, dynamicObject.getLong("id"), viewId);

        WorkBookData workBookData = getWorkBookData(dataSet, count, srcParentField != null);

        emrMemberExcelImportHandler.execute(workBookData);


    }



    /**
     * 成员引用基础资料的变化同步
     */
    public void memberRefBdUpdate(DimTypeBean dimType, long viewId) {

        try {
            // 基础资料同步成员
            QFilter qFilter = new QFilter("view", "=", viewId).and("member.sourcetype", "=", MemberSourceTypeEnum.SYSIMPORT.getValue());
            // Only members of this view whose source type is system import are read, 5000
            // structure ids per page.
            DyPageVO dyPageVO = new DyPageVO(dimType.getMemberTreemodel(), qFilter, "id", 5000);
            BatchProcessHelper.pageConsume(dyPageVO, (ids) -> {
                // Both entity caches are cleared on each page so the load below reads current
                // rows, not cached ones.
                DynamicObjectUtils.clearEntityCache(dyPageVO.getEntityName());
                DynamicObjectUtils.clearEntityCache(dimType.getBaseMemberModel());

                DynamicObject[] memberStructDys = BusinessDataServiceHelper.load(dyPageVO.getEntityName(), "id,member,member.object,member.source,name,modifytime",
                        new QFilter("id", "in", ids).toArray());

                // 维度成员对象，对应多条结构
                Map<Long, List<DynamicObject>> memberStructDyMap = new HashMap<>(memberStructDys.length);
                // Maps each base data object id to the source record ids referenced on this page;
                // memberStructDyMap maps each source id to every structure row pointing at it.
                Map<Long, Set<Long>> objectSourceMap = new HashMap<>(16);

                for (DynamicObject memberStructDy : memberStructDys) {
                    Set<Long> sourceSet = objectSourceMap.computeIfAbsent(memberStructDy.getLong("member.object"), k -> new HashSet<>(16));
                    long sourceId = memberStructDy.getLong("member.source");
                    sourceSet.add(sourceId);
                    List<DynamicObject> dynamicObjects = memberStructDyMap.computeIfAbsent(sourceId, k -> new ArrayList<>(10));
                    dynamicObjects.add(memberStructDy);

                }

                // One timestamp is shared by every row updated on this page.
                Date now = TimeServiceHelper.now();

                DynamicObject[] baseDataObjects = BusinessDataServiceHelper.load("epbs_basedataobject",
                        "id,number,name,type,valuesource,assistanttype,entryentity,entryentity.sourcenumber,entryentity.znumber,entryentity.zname,entryentity.isnumber,entryentity.isname,entryentity.isparent," +
                                "entryentity.isrefparent,centryentity,centryentity.cisnumber,centryentity.cisname,centryentity.cnumber,centryentity.cname",
                        new QFilter("id", "in", objectSourceMap.keySet()).toArray());

                for (DynamicObject baseDataObject : baseDataObjects) {
                    long objectId = baseDataObject.getLong("id");
                    BaseDataInfoBean baseDataFieldInfo = BaseDataServiceHelper.getBaseDataInfo(baseDataObject);

                    if (baseDataFieldInfo == null) {
                        continue;

                    }

                    // Source rows are matched on the entity's real primary key, which may differ
                    // from the field used as id during sync.
                    String pkKey = MetadataServiceHelper.getDataEntityType(baseDataFieldInfo.getEntityName()).getPrimaryKey().getName();

                    QFBuilder qfBuilder = BaseDataServiceHelper.getBaseDataQFlter(objectId, baseDataFieldInfo.getBaseDataType(), baseDataFieldInfo.getEntityName());

                    Set<Long> sourceSet = objectSourceMap.get(objectId);
                    // Without a source set, the query is narrowed by a constant "1 <> 1" condition
                    // rather than left unfiltered.
                    if (sourceSet != null) {
                        qfBuilder.add(new QFilter(pkKey, "in", sourceSet));
                    } else {
                        qfBuilder.add(new QFilter("1", "<>", 1));
                    }


                    String selectField = pkKey + " as id," + baseDataFieldInfo.getSrcNumberField() + " as number," + baseDataFieldInfo.getSrcNameField() + " as name";
                    DynamicObjectCollection dynamicObjects = QueryServiceHelper.query(baseDataFieldInfo.getEntityName(),
                            selectField,
                            qfBuilder.toArray());

                    // Each returned id comes from a source set built above, so it has a list in
                    // memberStructDyMap; only name and modifytime are changed.
                    for (DynamicObject baseDataDy : dynamicObjects) {
                        List<DynamicObject> _memberStructDys = memberStructDyMap.get(baseDataDy.getLong("id"));

                        for (DynamicObject memberStructDy : _memberStructDys) {
                            memberStructDy.set("name", baseDataDy.getString("name"));
                            memberStructDy.set("modifytime", now);
                        }
                    }
                }

                // Every loaded structure row on the page is saved, including ones whose source was
                // not found and so kept their old name.
                SaveServiceHelper.save(memberStructDys);
                memberStructDyMap.clear();
            });
        } catch (Exception e) {
            // Any failure in any page is logged and rethrown with only its message, stopping the
            // pages not yet processed.
            log.error(e);
            throw new KDBizException(e.getMessage());
        }

    }


}
