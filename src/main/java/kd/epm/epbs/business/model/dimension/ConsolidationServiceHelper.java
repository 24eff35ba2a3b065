/*
 * Builds and keeps up to date the companion From and Route dimensions for an entity dimension
 * whose view group has consolidation enabled, and copies the source members into them.
 * createConsolidation drives the work. createFromEntityMember and createRouteMember each resolve a
 * triple of dimension, view group and view, creating or reusing rows, and pass it to createMember.
 * createMember writes the members in batches under the root of the target view: new rows are
 * inserted and existing ones only renamed. Route members are first checked against numbers already
 * in the Route dimension. Unless the run is an import, the member caches and OLAP base of both
 * derived dimensions are refreshed afterwards.
 */
package kd.epm.epbs.business.model.dimension;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.FourTuple;
import kd.bos.dataentity.ThreeTuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.epbs.business.model.bizmodel.BizModelInitHelper;
import kd.epm.epbs.business.model.view.DimensionViewServiceHelper;
import kd.epm.epbs.common.enums.DefaultDimensionEnum;
import kd.epm.epbs.common.enums.model.DimTypeEnum;
import kd.epm.epbs.common.enums.model.MemberRefTypeEnum;
import kd.epm.epbs.common.model.bean.DimTypeBean;
import kd.epm.epbs.common.model.bean.DimensionBean;
import kd.epm.epbs.common.model.bean.ModelBean;
import kd.epm.epbs.common.model.bean.ViewBean;
import kd.epm.epbs.common.model.cache.DimTypeCacheHelper;
import kd.epm.epbs.common.model.cache.EpbsMemberCacheHelper;
import kd.epm.epbs.common.model.cache.EpbsModelCache;
import kd.epm.epbs.common.model.cache.EpbsModelCacheHelper;
import kd.epm.epbs.common.util.BatchProcessHelper;
import kd.epm.epbs.common.util.DynamicObjectUtils;
import kd.epm.epbs.common.util.GlobalIdUtil;

/**
 * Static helpers only. The triples and lookup maps are fetched through ThreadCache under string
 * keys, so the lambdas passed to ThreadCache.get supply the values under those keys.
 */
public class ConsolidationServiceHelper {

    /**
     * Passes null members, so createMember queries the source members from the member tree.
     */
    public static void createConsolidation(EpbsModelCache cache, long viewGpId){
        createConsolidation(cache,viewGpId,null);
    }
    /**
     * Defaults isByImport to false, so the From and Route caches and OLAP base are refreshed after
     * creation.
     */
    public static void createConsolidation(EpbsModelCache cache, long viewGpId,List<DynamicObject> members){
       createConsolidation(cache,viewGpId,members,false);
    }

    /**
     * @param cache
     * @param viewGpId 来源成员的视图组id
     * @param members  来源成员,为null的情况下,从成员表中查询
     */
    public static void createConsolidation(EpbsModelCache cache, long viewGpId,List<DynamicObject> members,boolean isByImport) {
        // The view group supplies the dimension id; cache.getViewById and getDimensionById are
        // expected to resolve both.
        ViewBean viewGp = cache.getViewById(viewGpId);
        long dimensionId = viewGp.getDimensionId();

        DimensionBean dimension = cache.getDimensionById(dimensionId);

        // Only an Entity-type dimension whose view group is flagged for consolidation is handled;
        // any other combination returns without changes.
        if (dimension.getDimType().getDimTypeEnum() == DimTypeEnum.Entity && viewGp.isConsolidation()) {
            //录入维度启用合并抵销后操作FROM主体,ROUTE主体
            createFromEntityMember(cache, dimensionId, viewGpId,members);
            // Runs after the From members are written; an exception from this step leaves the From
            // dimension and its members already saved.
            createRouteMember(cache, dimensionId, viewGpId,members);

            // 非导入时刷新FROM主体,ROUTE主体父子表和聚合表
            if (!isByImport) {
                // Importing callers skip this block, so they must do the refresh themselves after
                // the import.
                Long modelId = cache.getModel().getId();
                // A cache is fetched again here because the passed-in cache predates the From and
                // Route dimensions and views that may have just been created.
                EpbsModelCache modelCache = EpbsModelCacheHelper.getCacheClearThreadOnlyForBuildModel(modelId);
                DimensionBean fromEntityDimension = modelCache.getFromEntityDimension(dimensionId);
                // The From dimension lookup can return null, and in that case its refresh is
                // skipped rather than failing.
                if (fromEntityDimension != null) {
                    ViewBean fromEntityView = modelCache.getFromEntityView(viewGp);
                    EpbsMemberCacheHelper.invalidate(modelId, fromEntityDimension.getId());
                    // The OLAP base is rebuilt for the group id of the From view that matches the
                    // source view group.
                    BizModelInitHelper.updateOLAPBase(modelId, fromEntityDimension.getId(), fromEntityView.getGroupId());
                }
                // The Route dimension is looked up model-wide, not per entity dimension, matching
                // how createRouteMember finds it by number alone.
                DimensionBean routeDimension = modelCache.getEntityRouteDimension();
                if (routeDimension != null) {
                    ViewBean routeView = modelCache.getEntityRouteView(viewGp);
                    EpbsMemberCacheHelper.invalidate(modelId, routeDimension.getId());
                    BizModelInitHelper.updateOLAPBase(modelId, routeDimension.getId(), routeView.getGroupId());
                }
            }
        }

    }

    /**
     * One Route dimension serves the whole model, so every consolidating entity view group gets
     * its own view group and view inside it. The ThreadCache key holds only the entity view group
     * id.
     */
    protected static void createRouteMember(EpbsModelCache cache, long entityDimensionId, long entityViewGpId,
            List<DynamicObject> members) {
        ThreeTuple<DynamicObject, DynamicObject, DynamicObject> threeTuple = (ThreeTuple<DynamicObject, DynamicObject, DynamicObject>) ThreadCache.get(
                "createRouteMember"+entityViewGpId, () -> {
                    // The Route dimension is found by its number being the enum name within this
                    // model.
                    QFilter qFilter1 = new QFilter("model", "=", cache.getModel().getId())
                        .and(new QFilter("number", "=", DimTypeEnum.Route.name()));
                    DynamicObject dimension = BusinessDataServiceHelper.loadSingle(cache.getMetaDataEntity("epbs_dimension"),
                        "id,number,dtypeid", qFilter1.toArray());
                    // If the model has no Route dimension yet, a default one is built and saved
                    // here.
                    if (dimension == null) {
                        dimension = DimensionServiceHelper.buildDimension(cache, DefaultDimensionEnum.Route);
                        DimensionServiceHelper.saveData(dimension);
                    }
                    // Reloaded by id so the full object is returned, not just the three fields
                    // selected by the filtered load.
                    dimension = BusinessDataServiceHelper.loadSingle(dimension.getLong("id"),
                        cache.getMetaDataEntity("epbs_dimension"));

                    DynamicObject entityDimension = BusinessDataServiceHelper.loadSingle(entityDimensionId,
                        cache.getMetaDataEntity("epbs_dimension"));

                    // The source view group supplies both the number suffix and the localized name
                    // suffix.
                    DynamicObject fViewGp = BusinessDataServiceHelper.loadSingle(entityViewGpId, cache.getMetaDataEntity("epbs_struct_view"));

                    // Both the view group and the view are searched only inside the Route
                    // dimension.
                    QFilter qFilter = new QFilter("dimension", "=", dimension.getLong("id"));

                    // The view number is the dimension number plus the view group number, and the
                    // view group number uses the short number instead. Example: number "E", short
                    // number "E", view group "V1" gives view "EV1" and view group "EV1", so the
                    // group becomes "EV11" to keep the two distinct.
                    String viewNumber = entityDimension.getString("number") + fViewGp.getString("number");
                    String viewGpNumber = entityDimension.getString("shortnumber") + fViewGp.getString("number");
                    if (viewGpNumber.equals(viewNumber)) {
                        viewGpNumber = viewGpNumber + "1";
                    }
                    // The entitydimension_id field is selected so a reused row can be checked
                    // against the current entity dimension.
                    DynamicObject viewGp = BusinessDataServiceHelper.loadSingle(cache.getMetaDataEntity("epbs_struct_view"), "id,number,name,entitydimension_id", new QFilter[]{
                        qFilter, new QFilter("number", "=", viewGpNumber)});
                    // 主合并视图组名称
                    ILocaleString viewGpName = new LocaleString();
                    // The name is built per locale: for each locale of the dimension name, the
                    // view group name in that locale is appended, or nothing if it has none.
                    // Example: "Entity" and "Group A" give "EntityGroup A". Locales present only
                    // in the view group name are dropped.
                    ILocaleString dimName = entityDimension.getLocaleString("name");
                    // 附加名称，描述视图包括的范围
                    ILocaleString fViewGpName = fViewGp.getLocaleString("name");
                    for (Map.Entry<String, String> entry : dimName.entrySet()) {
                        String fix = fViewGpName.get(entry.getKey());
                        viewGpName.put(entry.getKey(), entry.getValue() + ( fix != null ? fix : ""));
                    }
                    // A new view group is created with the computed number and name.
                    if (viewGp == null) {
                        viewGp = DimensionViewServiceHelper.saveDefaultViewGp(dimension, viewGpNumber, viewGpName, cache, entityDimension);
                    }else {
                        // 已存在重用
                        if(!Objects.equals(viewGp.getLong("entitydimension_id"), entityDimensionId)){
                            throw new KDBizException(String.format(ResManager.loadKDString("主体路径维度编码为“%s”的视图组已存在，当前视图组无法启用合并抵销。", "ConsolidationServiceHelper_2",
                                "epm-epbs-business", new Object[0]), viewGpNumber));
                        }
                        // A reused view group takes the freshly built name so renames of the
                        // entity dimension or view group carry over.
                        viewGp.set("name", viewGpName);
                        SaveServiceHelper.save(new DynamicObject[]{viewGp});
                    }

                    // The view is searched by its own number inside the Route dimension.
                    DynamicObject view = BusinessDataServiceHelper.loadSingle(cache.getMetaDataEntity("epbs_struct_view"), "id,number,name,entitydimension_id", new QFilter[]{
                        qFilter, new QFilter("number", "=", viewNumber)});
                    if (view == null) {
                        LocaleString viewName = ResManager.getLocaleString("默认视图", "DimensionServiceHelper_8", "epm-epbs-business");
                        // A new view gets the localized default view name and is linked to the
                        // view group resolved above.
                        view = DimensionViewServiceHelper.saveDefaultView(dimension, viewNumber, viewName, cache, viewGp, entityDimension);
                    }else {
                        // 已存在重用
                        if(!Objects.equals(view.getLong("entitydimension_id"), entityDimensionId)){
                            throw new KDBizException(String.format(ResManager.loadKDString("主体路径维度编码为“%s”的视图已存在，当前视图组无法启用合并抵销。", "ConsolidationServiceHelper_3",
                                "epm-epbs-business", new Object[0]), viewNumber));
                        }
                    }
                    // Drops the model cache entry because dimension, view group or view rows may
                    // have been added or renamed above.
                    EpbsModelCacheHelper.invalidateModelKeyById(cache.getModel().getId());
                    return new ThreeTuple<>(dimension, viewGp,view);
                });
        // On a KDBizException, rows of epbs_structofroute below the root, filtered by the view
        // group id, are deleted. The same exception is then rethrown, so callers still see the
        // original error.
        try {
            // Writes the Route members into the resolved view. A KDBizException here can come from
            // the duplicate number check or the long number length check.
            createMember(cache.getDimensionById(entityDimensionId), entityViewGpId, threeTuple.item1, threeTuple.item2, threeTuple.item3,members);
        } catch (KDBizException e) {
            // 创建失败时删除该视图组下的路径成员
            DeleteServiceHelper.delete(cache.getMetaDataEntity("epbs_structofroute"), new QFilter[]{new QFilter("viewgp","=", threeTuple.item2.getLong("id")).and("level", ">", 1)});
            // Rethrows the same exception after the cleanup; rows at level 1, the root, are kept.
            throw e;
        }
    }

    /**
     * Unlike Route, one From dimension exists per entity dimension, so the ThreadCache key joins
     * both the entity dimension id and the view group id.
     */
    protected static void createFromEntityMember(EpbsModelCache cache, long entityDimensionId, long entityViewGpId,List<DynamicObject> members){
        ThreeTuple<DynamicObject, DynamicObject, DynamicObject> threeTuple = (ThreeTuple<DynamicObject, DynamicObject, DynamicObject>) ThreadCache.get(
                "createFromEntityMember"+entityDimensionId + entityViewGpId, () -> {
                    // Finds or creates the From dimension for this entity dimension and refreshes
                    // its name; clashes with other dimension types raise an error there.
                    DynamicObject fEntityDimension = createFromEntityDimension(cache, entityDimensionId, DimTypeEnum.From);

                    DynamicObject entityDimension = BusinessDataServiceHelper.loadSingle(entityDimensionId, cache.getMetaDataEntity("epbs_dimension"));

                    DynamicObject fromViewGp = BusinessDataServiceHelper.loadSingle(entityViewGpId, cache.getMetaDataEntity("epbs_struct_view"));

                    // Reloaded by id so later steps see the complete saved object.
                    fEntityDimension = BusinessDataServiceHelper.loadSingle(fEntityDimension.getLong("id"),
                        cache.getMetaDataEntity("epbs_dimension"));

                    QFilter qFilter = new QFilter("dimension", "=", fEntityDimension.getLong("id"));

                    // The From view group keeps exactly the source view group's number, searched
                    // only inside the From dimension.
                    String viewGpNumber = fromViewGp.getString("number");
                    DynamicObject viewGp = BusinessDataServiceHelper.loadSingle(cache.getMetaDataEntity("epbs_struct_view"),
                        "id,number,name", new QFilter[]{qFilter, new QFilter("number", "=", viewGpNumber)});
                    // A missing view group is created with the source view group's name.
                    if (viewGp == null) {
                        viewGp = DimensionViewServiceHelper.saveDefaultViewGp(fEntityDimension, viewGpNumber, fromViewGp.getLocaleString("name"), cache, entityDimension);
                    }else{
                        // An existing view group is renamed to the source name so later renames
                        // carry over.
                        viewGp.set("name",fromViewGp.getLocaleString("name"));
                        SaveServiceHelper.save(new DynamicObject[]{viewGp});
                    }

                    // The view number is "From" plus the source view group number, e.g. source
                    // "V1" gives "FromV1".
                    String viewNumber = DimTypeEnum.From.name() + fromViewGp.getString("number");
                    DynamicObject view = BusinessDataServiceHelper.loadSingle(cache.getMetaDataEntity("epbs_struct_view"), "id,number,name", new QFilter[]{
                        qFilter, new QFilter("number", "=", viewNumber)});
                    // A missing view is created with the default view name; an existing one is
                    // reused unchanged.
                    if (view == null) {
                        LocaleString viewName = ResManager.getLocaleString("默认视图", "DimensionServiceHelper_8", "epm-epbs-business");
                        view = DimensionViewServiceHelper.saveDefaultView(fEntityDimension, viewNumber, viewName, cache, viewGp, entityDimension);
                    }
                    // Drops the model cache entry after the rows above may have changed.
                    EpbsModelCacheHelper.invalidateModelKeyById(cache.getModel().getId());
                    return new ThreeTuple<>(fEntityDimension, viewGp, view);
                });
        // Writes the From members under the root of the resolved view.
        createMember(cache.getDimensionById(entityDimensionId), entityViewGpId, threeTuple.item1, threeTuple.item2, threeTuple.item3,members);
    }

    /**
     * @param entityDimension 主体维度
     * @param members         主体维度中，合并抵销引用的录入成员
     */
    protected static void createMember(DimensionBean entityDimension,long entityViewGpId, DynamicObject dimension, DynamicObject viewGp, DynamicObject view,
            List<DynamicObject> members) {
        // The member tree is chosen from the target dimension's type, not the entity dimension's.
        DimTypeBean dimType = DimTypeCacheHelper.get().getDimTypeById(dimension.getLong("dtypeid_id"));

        // With no supplied members, the source rows are those in the entity view group whose
        // reference type is ADDNEW, ordered by view, level and dseq.
        if (members == null) {
            QFilter memberqFilter1 = new QFilter("viewgp", "=", entityViewGpId).and("reftype", "=", MemberRefTypeEnum.ADDNEW.getValue());
            //查询合并抵销选定的视图组下引用的录入成员
            members = Arrays.stream(
                BusinessDataServiceHelper.load(entityDimension.getDimType().getMemberTreemodel(),
                    String.join(",", "id", "number", "name", "shortname", "model", "shownumber"), memberqFilter1.toArray(),
                    "view,level,dseq")).collect(Collectors.toList());
        }
        // These ids are captured once for use inside the batch lambda.
        long viewGpId = viewGp.getLong("id");
        long viewId = view.getLong("id");

        // Per target view, ThreadCache holds four items: the root node (level 1 of that view), a
        // model cache, a map from lowercased number to view group id covering the whole target
        // dimension, and the highest dseq per level within this view.
        FourTuple<DynamicObject, EpbsModelCache, Map<String, Long>,Map<Integer,Integer>> tuple = (FourTuple<DynamicObject, EpbsModelCache, Map<String, Long>,Map<Integer,Integer>>) ThreadCache.get(
            "createMember" + view.getLong("id"), () -> {
                //查询创建主体成员的父节点
                DynamicObject root = QueryServiceHelper.queryOne(dimType.getMemberTreemodel(), "id,model,dimension,longnumber,level",
                    new QFilter("view", "=", viewId).and("level", "=", 1).toArray());
                // The root must exist for the view; its model selects which model cache is
                // fetched.
                long modelId = root.getLong("model");
                EpbsModelCache modelCache = EpbsModelCacheHelper.getCacheClearThreadOnlyForBuildModel(modelId);

                DynamicObjectCollection dynamicObjects = QueryServiceHelper.query(dimType.getMemberTreemodel(), "number,level,dseq,viewgp,view",
                    new QFilter("dimension", "=", dimension.getLong("id"))
                        .toArray());
                Map<String, Long> lowerCaseNumberMap = new HashMap<>(dynamicObjects.size());
                Map<Integer,Integer> dseqMap = new HashMap<>(16);
                for (DynamicObject dynamicObject  : dynamicObjects) {
                    // When one number appears in several view groups, the last row read wins in
                    // the map.
                    lowerCaseNumberMap.put(dynamicObject.getString("number").toLowerCase(), dynamicObject.getLong("viewgp"));
                    if(dynamicObject.getLong("view")==viewId){
                        //如果是当前视图，则需要处理dseq
                        dseqMap.merge(dynamicObject.getInt("level"), dynamicObject.getInt("dseq"), Math::max);
                    }
                }
                return new FourTuple<>(root, modelCache, lowerCaseNumberMap,dseqMap);
            });
        // One timestamp is taken for every update in this call.
        Date now = TimeServiceHelper.now();
        Map<Integer, Integer> dseqMap = tuple.item4;
        // Sized for one batch; the list is refilled and cleared per batch.
        List<DynamicObject> newMemberDys = new ArrayList<>(Math.min(members.size(), 5000));
        // Members are handled 5000 at a time to bound the size of each "in" query and save.
        BatchProcessHelper.batchConsume(members, 5000, e -> {
            Set<String> numbers = e.stream().map(o-> o.getString("number")).collect(Collectors.toSet());
            // 加载已存在的成员
           Map<String, DynamicObject> dbMemberMap =  Arrays.stream(BusinessDataServiceHelper.load(dimType.getMemberTreemodel(),
                String.join(",", "id", "number", "name", "member_id", "modifytime"),
                new QFilter("view","=", view.getLong("id"))
                    .and("number", "in", numbers)
                    .toArray())).collect(Collectors.toMap(o->o.getString("number"),o->o, (o1, o2)->o1));
            // The number set is only needed for the query, so it is emptied right away.
            numbers.clear();

            // Every new member goes directly under the root, one level below it, whatever its
            // level in the source tree.
            String parentLongNumber = tuple.item1.getString("longnumber");
            int parentLevel = tuple.item1.getInt("level");
            for (DynamicObject member : e) {
                String number = member.getString("number");
                // Only the Route dimension checks numbers, because it gathers members from several
                // entity dimensions in one dimension.
                if(dimType.getDimTypeEnum()==DimTypeEnum.Route){
                    //主体路径维度校验编码不能重复
                    checkHasNumber(tuple.item2,tuple.item3,viewGpId,number);
                }
                DynamicObject dynamicObject = dbMemberMap.get(member.getString("number"));
                // No row in this view has the number, so a new member is built with a fresh global
                // id.
                if (dynamicObject == null) {
                    dynamicObject = DynamicObjectUtils.newDynamicObject(dimType.getMemberTreemodel());
                    dynamicObject.set("id", GlobalIdUtil.genGlobalLongId());
                    // Both the reference and its id field are set to the root id.
                    dynamicObject.set("parent", tuple.item1.getLong("id"));
                    dynamicObject.set("parent_id", tuple.item1.getLong("id"));
                    Object model = member.get("model");
                    dynamicObject.set("model", model);
                    // model_id is filled only when the source model value is a Long.
                    if(model instanceof Long){
                        dynamicObject.set("model_id", model);
                    }
                    // Long numbers are parent long number, "!" and member number. Example: root
                    // "R" and member "A" give "R!A". Anything over 2000 characters stops the batch
                    // with an error.
                    String longNumber = parentLongNumber + "!" + number;
                    if(longNumber.length()>2000){
                        throw new KDBizException(String.format(ResManager.loadKDString("长编码“%s”长度超过2000个字符，请检查层级是否过多。",
                                "ConsolidationServiceHelper_7", "epm-epbs-business", new Object[0]), longNumber));
                    }
                    dynamicObject.set("longnumber", longNumber);
                    // With a level-1 root, new members are at level 2.
                    int level = parentLevel + 1;
                    dynamicObject.set("level", level);

                    if(dseqMap!=null){
                        // dseq continues after the highest existing value at that level. Example:
                        // with 7 stored, the next new member gets 8, the one after 9, and an empty
                        // level starts at 1. The increments stay in the cached map, so later
                        // batches keep counting from there.
                        int nextSeq = dseqMap.compute(level, (k, v) -> v != null ? v + 1 : 1);
                        dynamicObject.set("dseq",nextSeq);
                    }

                    dynamicObject.set("dimension", dimension);
                    dynamicObject.set("viewgp", viewGp);
                    dynamicObject.set("view", view);
                    dynamicObject.set("number", member.get("number"));
                    dynamicObject.set("shownumber", member.get("shownumber"));
                    dynamicObject.set("shortname", member.get("shortname"));
                    dynamicObject.set("name", member.get("name"));

                    newMemberDys.add(dynamicObject);
                }else {
                    // For an existing member only the name and modify time change; its parent,
                    // level and dseq stay as they are.
                    dynamicObject.set("name",member.get("name"));
                    dynamicObject.set("modifytime", now);
                }
            }

            // 保存新成员
            NoShareDimMemberSaveServiceHelper.saveMembers(dimType, newMemberDys);
            // 更新已存在的成员
            NoShareDimMemberSaveServiceHelper.saveMembers(dimType, dbMemberMap.values(),false);

            // Both are emptied so the next batch does not save these members again.
            newMemberDys.clear();
            dbMemberMap.clear();
        });
    }

    /**
     * Throws when the number, compared case-insensitively, already belongs to a view group tied to
     * a different entity dimension. A number seen before under the same entity dimension passes.
     */
    protected static void checkHasNumber(EpbsModelCache modelCache,Map<String, Long> lowerCaseNumberMap,long viewGpId,String number){
        // No match in the lowercased map means the number is new to the Route dimension.
        Long memberViewGpId  =  lowerCaseNumberMap.get(number.toLowerCase());
        if(memberViewGpId!=null) {
            ViewBean viewById = null;
            // If the matching view group cannot be resolved, whether by exception or null, the
            // number is accepted.
            try {
                viewById = modelCache.getViewById(memberViewGpId);
            }catch (KDBizException ignored){}

            if(viewById == null ){
                return;
            }
            long entityDimensionId = viewById.getEntityDimensionId();
            // Both view groups are compared by the entity dimension they were built for.
            if (entityDimensionId != modelCache.getViewById(viewGpId).getEntityDimensionId()) {
                // The entity dimension's own member tree is queried by the exact number to name
                // the clashing view group in the message.
                DynamicObject entityViewGp = QueryServiceHelper.queryOne(
                    modelCache.getDimTypeByDimensionId(entityDimensionId).getMemberTreemodel(), "viewgp.name",
                    new QFilter("number", "=", number).toArray());
                if(entityViewGp!=null){
                    throw new KDBizException(String.format(
                        ResManager.loadKDString(
                            "维度“%1$s”的视图组“%2$s”开启了合并抵销，且存在编码（不区分大小写）为“%3$s”的成员，开启合并抵销的不同主体视图组成员编码不允许重复。",
                            "ConsolidationServiceHelper_5", "epm-epbs-business", new Object[0]),
                            modelCache.getDimensionById(entityDimensionId).getNameString(),
                            entityViewGp.getString("viewgp.name"), number));
                } else {
                    // When no member with that exact number is found, the message omits the view
                    // group name.
                    throw new KDBizException(String.format(ResManager.loadKDString(
                        "维度“%1$s”的视图组开启了合并抵销，且存在编码（不区分大小写）为“%2$s”的成员，开启合并抵销的不同主体视图组成员编码不允许重复。",
                        "ConsolidationServiceHelper_6", "epm-epbs-business", new Object[0]),
                        modelCache.getDimensionById(entityDimensionId).getNameString(), number));
                }
            }
        }
    }
    /**
     * Finds or creates the companion dimension for an entity dimension. The number is the enum
     * name plus the entity number, e.g. From and "E" give "FromE", and it is matched against both
     * number and short number within the model.
     */
    private static DynamicObject createFromEntityDimension(EpbsModelCache cache, long entityDimensionId, DimTypeEnum dimTypeEnum) {
        DimensionBean entityDimension = cache.getDimensionById(entityDimensionId);
        String dimNumber = dimTypeEnum.name() + entityDimension.getNumber();
        QFilter qFilter = new QFilter("model", "=", cache.getModel().getId())
                .and(new QFilter("number", "=", dimNumber).or("shortnumber", "=", dimNumber));
        DynamicObject dimension = BusinessDataServiceHelper.loadSingle(cache.getMetaDataEntity("epbs_dimension"),
                "id,number,dtypeid", qFilter.toArray());
        DynamicObject entityDimensionDy = BusinessDataServiceHelper.loadSingle(entityDimension.getId(), cache.getMetaDataEntity("epbs_dimension"),
                "name");
        // The entity dimension's name is prefixed per locale with the localized "来源" text, or with
        // the enum name where that locale has no translation. The result is used for both new and
        // existing dimensions.
        ILocaleString name = entityDimensionDy.getLocaleString("name");
        ILocaleString fixLocaleString = ResManager.getLocaleString("来源", "DimensionViewServiceHelper_2", "epm-epbs-business");
        for (Map.Entry<String, String> entry : name.entrySet()) {
            String fix = fixLocaleString.get(entry.getKey());
            name.put(entry.getKey(), ( fix != null ? fix : dimTypeEnum.name()) + entry.getValue());
        }
        // A dimension with that code but a different type blocks creation, since it cannot be
        // reused.
        if(dimension!=null && DimTypeCacheHelper.get().getDimTypeById(dimension.getLong("dtypeid_id")).getDimTypeEnum()!=dimTypeEnum){
            throw new KDBizException(String.format(ResManager.loadKDString("编码或简码为“%s”的维度已存在，请删除后再试。",
                "ConsolidationServiceHelper_4", "epm-epbs-business", new Object[0]), dimNumber));
        }

        if (dimension == null) {
            // The short number is the enum's short number plus the entity short number, and it
            // gets the same clash check against codes and short codes.
            String shortNumber = dimTypeEnum.getShortNumber() + entityDimension.getShortNumber();
            DynamicObject dimensionByShortNumber = BusinessDataServiceHelper.loadSingle(cache.getMetaDataEntity("epbs_dimension"),
                "id,number,dtypeid", new QFilter("model", "=", cache.getModel().getId())
                    .and(new QFilter("number", "=", shortNumber).or("shortnumber", "=", shortNumber))
                    .toArray());
            if(dimensionByShortNumber!=null && DimTypeCacheHelper.get().getDimTypeById(dimensionByShortNumber.getLong("dtypeid_id")).getDimTypeEnum()!=dimTypeEnum){
                throw new KDBizException(String.format(ResManager.loadKDString("编码或简码为“%s”的维度已存在，请删除后再试。",
                    "ConsolidationServiceHelper_4", "epm-epbs-business", new Object[0]), shortNumber));
            }
            // New dimensions get the computed number, name and short number, the fixed type and
            // system flags, and the model.
            dimension = DynamicObjectUtils.newDynamicObject(cache.getMetaDataEntity("epbs_dimension"));
            dimension.set("number", dimNumber);
            dimension.set("name", name);
            dimension.set("shortnumber", shortNumber);
            dimension.set("type", "3");
            dimension.set("issysdimension", "1");
            dimension.set("model", cache.getModel().getId());
            DimTypeBean dimType = DimTypeCacheHelper.get().getDimType(cache.getModel().getSrcAppNum(), dimTypeEnum);
            // dtypeid is set only when the type for the model's source app and this enum is found.
            if(dimType!=null){
                dimension.set("dtypeid", dimType.getId());
            }
            // Saved before returning so callers can reload it by id.
            DimensionServiceHelper.saveData(dimension);
        } else {
            // An existing dimension of the right type is kept and only its name is refreshed.
            dimension.set("name", name);
            SaveServiceHelper.save(new DynamicObject[]{dimension});
        }

        return dimension;
    }

}
