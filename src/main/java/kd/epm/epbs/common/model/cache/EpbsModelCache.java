/*
 * Holds one model's structure and fills it lazily from queries filtered by the model's id, read
 * from the entities of the model's source application. Dimensions, views, business models with
 * their fields, and business domains with their dimension references each sit in an unmodifiable
 * map behind a volatile field. Each map is built under a lock on the instance with a second null
 * check inside, so once it is set later calls reuse it without locking or querying. Lookups by
 * number, kind or cube scan these maps in their stored order. Member lookups are handed to
 * EpbsMemberCacheHelper.
 */
package kd.epm.epbs.common.model.cache;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.epm.epbs.common.enums.AppDBRouteEnum;
import kd.epm.epbs.common.model.bean.ModelBean;
import kd.epm.epbs.common.cache.model.ModelCache;
import kd.epm.epbs.common.enums.model.BizModelCreateTypeEnum;
import kd.epm.epbs.common.enums.model.DimTypeEnum;
import kd.epm.epbs.common.model.bean.BizModelBean;
import kd.epm.epbs.common.model.bean.BizModelDomainBean;
import kd.epm.epbs.common.model.bean.BizModelFieldBean;
import kd.epm.epbs.common.model.bean.DimTypeBean;
import kd.epm.epbs.common.model.bean.DimensionBean;
import kd.epm.epbs.common.model.bean.IBizModelDim;
import kd.epm.epbs.common.model.bean.MemberBean;
import kd.epm.epbs.common.model.bean.ViewBean;

/**
 * The structure of one model: its dimensions, read from the entities of the application the model
 * was created in.
 */
public class EpbsModelCache extends ModelCache {

    private volatile Map<Long, DimensionBean> dimensionMap;

    private volatile Map<String, DimensionBean> dimensionNumberMap;

    EpbsModelCache(ModelBean model) {
        super(model);
    }

    /**
     * A model id with no row still yields a cache, built on an empty ModelBean, rather than null,
     * so callers of load never receive null.
     */
    static EpbsModelCache load(long modelId) {
        DynamicObject model = QueryServiceHelper.queryOne("epbs_model", "id,number,shownumber,srcappnum,name",
                new QFilter[]{new QFilter("id", "=", modelId)});
        if (model == null) {
            return new EpbsModelCache(new ModelBean());
        }
        return new EpbsModelCache(new ModelBean(model.getLong("id"), model.getString("number"), model.getString("shownumber"),
                model.getString("srcappnum"), model.getLocaleString("name")));
    }

    /**
     * Narrows the model kept by the super class to the ModelBean type that the constructor takes.
     */
    @Override
    public ModelBean getModel() {
        return (ModelBean) super.getModel();
    }

    /**
     * The database route of the application's tables.
     */
    public DBRoute getAppDBRoute() {
        // Unlike entity names, the route is fixed and does not vary with the model's source
        // application.
        return AppDBRouteEnum.EPBS.getDbRoute();
    }

    /**
     * The database table of the given kind of data for this model.
     */
    public String getMemberPropValueTable(String entity) {
        // The kind is first mapped through getMetaDataEntity, so the alias returned belongs to the
        // source application's entity.
        return EntityMetadataCache.getDataEntityType(getMetaDataEntity(entity)).getAlias();
    }

    /**
     * The entity that holds the given kind of data for this model: each application keeps its
     * models' data in entities of its own, named as the product's with the application number in
     * place of the first part of the name, e.g. epbs_bizmodel gives emr_bizmodel for a model
     * created in emr.
     */
    public String getMetaDataEntity(String entity) {
        String appNum = getModel().getSrcAppNum();
        // Only the first underscore counts: for app number emr, epbs_struct_view has its first
        // underscore at index 4, so substring(4) is _struct_view and the result is
        // emr_struct_view. With no app number, or a name without an underscore, the name is
        // returned unchanged.
        int end = entity.indexOf('_');
        if (appNum == null || appNum.isEmpty() || end < 0) {
            return entity;
        }
        return appNum + entity.substring(end);
    }

    /**
     * The dimension with this id, or null when the model has none.
     */
    public DimensionBean getDimensionById(long id) {
        // The dimension maps stay null until loadDimensions runs, so every dimension read calls it
        // first.
        loadDimensions();
        return dimensionMap.get(id);
    }

    /**
     * The dimension with this number, or null when the model has none.
     */
    public DimensionBean getDimension(String number) {
        loadDimensions();
        return dimensionNumberMap.get(number);
    }

    /**
     * Builds both dimension maps in one pass over the model's dimension rows. The unlocked check
     * tests only dimensionMap, which is why dimensionMap must be the last field assigned.
     */
    private void loadDimensions() {
        if (dimensionMap != null) {
            return;
        }
        synchronized (this) {
            if (dimensionMap != null) {
                return;
            }
            Map<Long, DimensionBean> byId = new LinkedHashMap<>(16);
            Map<String, DimensionBean> byNumber = new LinkedHashMap<>(16);
            // Rows come back in dseq order, and the linked maps keep that order; the scans in
            // getDimensionsByDimType and getFirstDimension rely on it.
            for (DynamicObject row : QueryServiceHelper.query(getMetaDataEntity("epbs_dimension"), "id,number,name,shortnumber,nonemember,dtypeid",
                    new QFilter[]{new QFilter("model", "=", getModel().getId())}, "dseq")) {
                DimensionBean dimension = new DimensionBean(row.getLong("id"), row.getString("number"),
                        DimTypeCacheHelper.get().getDimTypeById(row.getLong("dtypeid")));
                dimension.setName(row.getLocaleString("name"));
                dimension.setShortNumber(row.getString("shortnumber"));
                dimension.setNoneMemberNumber(row.getString("nonemember"));
                byId.put(dimension.getId(), dimension);
                // Two rows with the same number leave only the later one, in dseq order, in the
                // number map, while both stay in the id map.
                byNumber.put(dimension.getNumber(), dimension);
            }
            // The number map is published before the id map. Reversed, another thread could pass
            // the unlocked dimensionMap check and then read a still-null dimensionNumberMap.
            dimensionNumberMap = Collections.unmodifiableMap(byNumber);
            dimensionMap = Collections.unmodifiableMap(byId);
        }
    }

    private volatile Map<Long, ViewBean> viewMap;

    private volatile Map<Long, BizModelBean> bizModelMap;

    private volatile Map<Long, BizModelDomainBean> domainMap;

    /**
     * The map returned is unmodifiable and ordered by dseq.
     */
    public Map<Long, DimensionBean> getDimensionMap() {
        loadDimensions();
        return dimensionMap;
    }

    public Collection<DimensionBean> getDimensionCollection() {
        return getDimensionMap().values();
    }

    /**
     * A null id gives null; any other value is unboxed and passed to the long overload.
     */
    public DimensionBean getDimensionById(Long id) {
        return id == null ? null : getDimensionById(id.longValue());
    }

    /**
     * Dimension numbers by short number.
     */
    public Map<String, String> getShortDimNum2DimNum() {
        // A fresh map is built on each call. Dimensions without a short number are skipped, and a
        // repeated short number keeps the later dimension in dseq order.
        Map<String, String> map = new LinkedHashMap<>(16);
        for (DimensionBean dimension : getDimensionCollection()) {
            if (dimension.getShortNumber() != null) {
                map.put(dimension.getShortNumber(), dimension.getNumber());
            }
        }
        return map;
    }

    /**
     * The dimensions of this kind.
     */
    public List<DimensionBean> getDimensionsByDimType(DimTypeEnum dimTypeEnum) {
        List<DimensionBean> dimensions = new ArrayList<>(2);
        for (DimensionBean dimension : getDimensionCollection()) {
            // A dimension whose kind is null never matches here.
            if (dimension.getDimType() != null && dimension.getDimType().getDimTypeEnum() == dimTypeEnum) {
                dimensions.add(dimension);
            }
        }
        return dimensions;
    }

    /**
     * Picks the first dimension of the kind in dseq order, or null when the model has none of that
     * kind.
     */
    private DimensionBean getFirstDimension(DimTypeEnum dimTypeEnum) {
        List<DimensionBean> dimensions = getDimensionsByDimType(dimTypeEnum);
        return dimensions.isEmpty() ? null : dimensions.get(0);
    }

    public DimTypeBean getDimTypeByDimensionId(Long dimensionId) {
        DimensionBean dimension = getDimensionById(dimensionId);
        return dimension == null ? null : dimension.getDimType();
    }

    /**
     * Resolves the view first, then its dimension; an unknown view id gives null.
     */
    public DimensionBean getDimensionByViewId(long viewId) {
        ViewBean view = getViewById(viewId);
        return view == null ? null : getDimensionById(view.getDimensionId());
    }

    public DimensionBean getCurrencyDimension() {
        return getFirstDimension(DimTypeEnum.Currency);
    }

    /**
     * The From dimension kept for an entity dimension: its number is the kind's name followed by
     * the entity dimension's number.
     */
    public DimensionBean getFromEntityDimension(Long entityDimensionId) {
        DimensionBean entityDimension = getDimensionById(entityDimensionId);
        if (entityDimension == null) {
            return null;
        }
        // For example, an entity dimension numbered Entity leads to a lookup of FromEntity. That
        // dimension is returned only when its kind really is From.
        DimensionBean dimension = getDimension(DimTypeEnum.From.name() + entityDimension.getNumber());
        return dimension != null && dimension.getDimType() != null && dimension.getDimType().getDimTypeEnum() == DimTypeEnum.From
                ? dimension : null;
    }

    /**
     * The view of the From dimension that follows the entity view's group: the consolidation
     * numbers it "From" plus the group's number.
     */
    public ViewBean getFromEntityView(ViewBean entityView) {
        // The view's group id is resolved as a view. For a group view this is the view itself,
        // because getViewMap sets a group's group id to its own id. With a group numbered G1 the
        // From view sought is FromG1.
        DimensionBean dimension = getFromEntityDimension(entityView.getDimensionId());
        ViewBean group = getViewById(entityView.getGroupId());
        return dimension == null || group == null ? null
                : getFollowingView(dimension.getId(), DimTypeEnum.From.name() + group.getNumber());
    }

    public DimensionBean getEntityRouteDimension() {
        return getFirstDimension(DimTypeEnum.Route);
    }

    /**
     * The view of the Route dimension that follows the entity view's group: the consolidation
     * numbers it the entity dimension's number plus the group's number.
     */
    public ViewBean getEntityRouteView(ViewBean entityView) {
        DimensionBean dimension = getEntityRouteDimension();
        DimensionBean entityDimension = getDimensionById(entityView.getDimensionId());
        ViewBean group = getViewById(entityView.getGroupId());
        // For example, with entity dimension Entity and group G1, the Route view sought is
        // numbered EntityG1. The result is null if any of the three parts is missing.
        return dimension == null || entityDimension == null || group == null ? null
                : getFollowingView(dimension.getId(), entityDimension.getNumber() + group.getNumber());
    }

    /**
     * The view of the Route dimension that follows the group of the entity view with this id.
     */
    public ViewBean getEntityRouteView(Long entityViewId) {
        ViewBean entityView = getViewById(entityViewId);
        return entityView == null ? null : getEntityRouteView(entityView);
    }

    /**
     * Returns the earliest-created non-group view of the dimension with this number, so a group
     * view of the same number is never returned.
     */
    private ViewBean getFollowingView(long dimensionId, String number) {
        for (ViewBean view : getViewMap().values()) {
            if (view.getDimensionId() == dimensionId && number.equals(view.getNumber()) && !view.isGroup()) {
                return view;
            }
        }
        return null;
    }

    /**
     * Views are loaded on first use with the same double-checked lock as the other maps, ordered
     * by creation time.
     */
    private Map<Long, ViewBean> getViewMap() {
        if (viewMap == null) {
            synchronized (this) {
                if (viewMap == null) {
                    Map<Long, ViewBean> views = new LinkedHashMap<>(16);
                    for (DynamicObject row : QueryServiceHelper.query(getMetaDataEntity("epbs_struct_view"),
                            "id,number,name,isconsolidation,dimension,isgroup,isdefault,parent,entitydimension,refentityviewgp,periodtype",
                            new QFilter[]{new QFilter("model", "=", getModel().getId())}, "createtime")) {
                        // A group view records its own id as its group id, and any other view
                        // records its parent. Lookups through getGroupId therefore work the same
                        // for groups and for members of groups.
                        boolean group = row.getBoolean("isgroup");
                        long id = row.getLong("id");
                        ViewBean view = new ViewBean(id, row.getString("number"), row.getLong("dimension"),
                                group ? id : row.getLong("parent"));
                        view.setName(row.getLocaleString("name"));
                        view.setGroup(group);
                        view.setDefault(row.getBoolean("isdefault"));
                        view.setConsolidation(row.getBoolean("isconsolidation"));
                        view.setEntityDimensionId(row.getLong("entitydimension"));
                        view.setIcRefEntityViewGp(row.getLong("refentityviewgp"));
                        view.setPeriodType(row.getString("periodtype"));
                        views.put(id, view);
                    }
                    viewMap = Collections.unmodifiableMap(views);
                }
            }
        }
        return viewMap;
    }

    public ViewBean getViewById(Long viewId) {
        return viewId == null ? null : getViewMap().get(viewId);
    }

    /**
     * The default view of the dimension: the view marked default, or else its first view.
     */
    public ViewBean getDefaultView(long dimensionId) {
        // A view marked default wins even if it comes later. Otherwise the earliest-created
        // non-group view of the dimension is returned. Group views are skipped, and null is
        // returned when the dimension has no other view.
        ViewBean first = null;
        for (ViewBean view : getViewMap().values()) {
            if (view.getDimensionId() == dimensionId && !view.isGroup()) {
                if (view.isDefault()) {
                    return view;
                }
                if (first == null) {
                    first = view;
                }
            }
        }
        return first;
    }

    public ViewBean getDefaultView(String dimNumber) {
        DimensionBean dimension = getDimension(dimNumber);
        return dimension == null ? null : getDefaultView(dimension.getId());
    }

    public ViewBean getView(String dimNumber, String viewNumber) {
        DimensionBean dimension = getDimension(dimNumber);
        if (dimension == null) {
            return null;
        }
        // Unlike the other view lookups, this scan also matches group views, and it returns the
        // first one in creation order.
        for (ViewBean view : getViewMap().values()) {
            if (view.getDimensionId() == dimension.getId() && view.getNumber().equals(viewNumber)) {
                return view;
            }
        }
        return null;
    }

    /**
     * The root member of the dimension in the view.
     */
    public MemberBean getRoot(String dimNumber, Long viewId) {
        // The helper returns null for a dimension number the model lacks, and that null is passed
        // on unchanged.
        EpbsMemberCache memberCache = EpbsMemberCacheHelper.get(getModel().getId(), dimNumber);
        return memberCache == null ? null : memberCache.getRootMember(viewId);
    }

    /**
     * The member of the currency dimension (its default view) with this number.
     */
    public MemberBean getDefCurrencyBean(String number) {
        // The result is null when there is no currency dimension, no view left after group views
        // are skipped, or no number. A null number is checked only after the view lookup.
        DimensionBean currency = getCurrencyDimension();
        ViewBean view = currency == null ? null : getDefaultView(currency.getId());
        if (view == null || number == null) {
            return null;
        }
        // A linear scan of the default view's members, in which the first member with an equal
        // number wins.
        for (MemberBean member : EpbsMemberCacheHelper.get(getModel().getId(), currency.getId()).getMembers(view.getId())) {
            if (number.equals(member.getNumber())) {
                return member;
            }
        }
        return null;
    }

    public Map<Long, BizModelBean> getBizModelMap() {
        loadBizModels();
        return bizModelMap;
    }

    public Collection<BizModelBean> getBizModelCollection() {
        return getBizModelMap().values();
    }

    public BizModelBean getBizModelById(Long id) {
        return id == null ? null : getBizModelMap().get(id);
    }

    public BizModelBean getBizModelByNum(String number) {
        for (BizModelBean bizModel : getBizModelCollection()) {
            // A linear scan in which the first business model with an equal number wins.
            if (bizModel.getNumber().equals(number)) {
                return bizModel;
            }
        }
        return null;
    }

    public BizModelBean getBizModelByCube(String cube) {
        for (BizModelBean bizModel : getBizModelCollection()) {
            // A null cube returns null without matching, and business models with no cube are
            // never matched.
            if (cube != null && cube.equals(bizModel.getCube())) {
                return bizModel;
            }
        }
        return null;
    }

    /**
     * The members of the business model's field with this number, in all the field's views.
     */
    public Set<MemberBean> getBizModelAllDimMembers(Long bizModelId, String fieldNumber) {
        BizModelBean bizModel = getBizModelById(bizModelId);
        IBizModelDim field = bizModel == null ? null : bizModel.getBizModelDim(fieldNumber);
        // A new set is returned each call, so callers may change it without touching the field. It
        // is empty when either the business model or the field is unknown.
        return field == null ? new LinkedHashSet<>(0) : new LinkedHashSet<>(field.getMembers());
    }

    /**
     * Runs in two steps: it reads the business model rows, then reads field rows joined with their
     * views. The map is published only after the fields are attached, so no reader sees a business
     * model without its fields.
     */
    private void loadBizModels() {
        if (bizModelMap != null) {
            return;
        }
        synchronized (this) {
            if (bizModelMap != null) {
                return;
            }
            Map<Long, BizModelBean> bizModels = new LinkedHashMap<>(16);
            for (DynamicObject row : QueryServiceHelper.query(getMetaDataEntity("epbs_bizmodel"),
                    "id,number,name,type,enable,businessdomainid,cubenumber,datamodelid,dmcatalog_id,priority,uniquecheck,"
                            + "modelsource,isextmulti,storagedbtype,stepconsolidate,dynformid",
                    new QFilter[]{new QFilter("model", "=", getModel().getId())})) {
                BizModelBean bizModel = new BizModelBean(this, row.getLong("id"), row.getString("number"));
                bizModel.setName(row.getLocaleString("name"));
                bizModel.setType(row.getString("type"));
                bizModel.setEnable(row.getString("enable"));
                bizModel.setDomainId(row.getLong("businessdomainid"));
                bizModel.setCube(row.getString("cubenumber"));
                bizModel.setDataModelId(row.getLong("datamodelid"));
                bizModel.setDmCatalogId(row.getLong("dmcatalog_id"));
                bizModel.setPriority(row.getString("priority"));
                bizModel.setUniquecheck(row.getString("uniquecheck"));
                bizModel.setModelSource(row.getString("modelsource"));
                bizModel.setExtMulti(row.getBoolean("isextmulti"));
                bizModel.setStorageDbType(row.getString("storagedbtype"));
                bizModel.setStepConsolidate(row.getBoolean("stepconsolidate"));
                bizModel.setDynFormId(row.getString("dynformid"));
                bizModels.put(bizModel.getId(), bizModel);
            }
            // Skipped when the model has no business models, so no query runs with an empty
            // in-list.
            if (!bizModels.isEmpty()) {
                // A field with several views comes back as several rows, one per view. The first
                // row builds the field, and later rows only add their view id.
                for (DynamicObject row : QueryServiceHelper.query(getMetaDataEntity("epbs_relationmodelentity"),
                        "id,number,name,bizmodel,dimension,type,createtype,mddimtype,datatye,aggoprttype,dbfieldname,fieldsize,"
                                + "enum_id,ismetric,isenable,ismustinput,isconnect,businessdomainid,dseq,isfromsourcetable,dimmembers.view",
                        new QFilter[]{new QFilter("bizmodel", "in", bizModels.keySet())}, "dseq")) {
                    // The bizmodel filter used the key set of bizModels, so each row's business
                    // model is present in the map.
                    BizModelBean bizModel = bizModels.get(row.getLong("bizmodel"));
                    BizModelFieldBean field = (BizModelFieldBean) bizModel.getBizModelFieldMap().get(row.getLong("id"));
                    if (field == null) {
                        field = new BizModelFieldBean(this, bizModel.getId(), row.getLong("id"), row.getString("number"));
                        field.setName(row.getLocaleString("name"));
                        field.setDimensionId(row.getLong("dimension"));
                        field.setType(row.getString("type"));
                        field.setCreateType(row.getString("createtype"));
                        field.setMdDimType(row.getString("mddimtype"));
                        field.setDataType(row.getString("datatye"));
                        field.setStorageType(row.getString("aggoprttype"));
                        String dbFieldName = row.getString("dbfieldname");
                        // An empty or missing database column name falls back to f plus the
                        // lower-cased field number, so a field numbered Amount gets famount.
                        // Locale.ENGLISH keeps the lower-casing the same on every server locale.
                        field.setDbFieldName(dbFieldName == null || dbFieldName.isEmpty()
                                ? "f" + field.getNumber().toLowerCase(Locale.ENGLISH) : dbFieldName);
                        field.setFieldSize(row.getInt("fieldsize"));
                        field.setEnumId(row.getLong("enum_id"));
                        field.setMetric(row.getBoolean("ismetric"));
                        field.setEnable(row.getBoolean("isenable"));
                        field.setMustInput(row.getBoolean("ismustinput"));
                        field.setConnect(row.getBoolean("isconnect"));
                        field.setDomainId(row.getLong("businessdomainid"));
                        field.setDseq(row.getInt("dseq"));
                        field.setFromSourceTable(row.getBoolean("isfromsourcetable"));
                        bizModel.addField(field);
                    }
                    // A view id of 0 marks a field row with no view, and no id is added for it.
                    if (row.getLong("dimmembers.view") != 0L) {
                        field.addViewId(row.getLong("dimmembers.view"));
                    }
                }
            }
            bizModelMap = Collections.unmodifiableMap(bizModels);
        }
    }

    /**
     * A null id returns null before anything is loaded. Business domains and their dimension
     * references are loaded only when this method first runs with an id.
     */
    public BizModelDomainBean getBizModelDomainById(Long id) {
        if (id == null) {
            return null;
        }
        if (domainMap == null) {
            synchronized (this) {
                if (domainMap == null) {
                    Map<Long, BizModelDomainBean> domains = new LinkedHashMap<>(8);
                    for (DynamicObject row : QueryServiceHelper.query(getMetaDataEntity("epbs_businessdomain"),
                            "id,number,name,isconsolidation", new QFilter[]{new QFilter("model", "=", getModel().getId())})) {
                        BizModelDomainBean domain = new BizModelDomainBean(this, row.getLong("id"), row.getString("number"));
                        domain.setName(row.getLocaleString("name"));
                        domain.setConsolidation(row.getBoolean("isconsolidation"));
                        domains.put(domain.getId(), domain);
                    }
                    // The reference query is skipped when there are no domains, avoiding an empty
                    // in-list.
                    if (!domains.isEmpty()) {
                        // The consolidation create type is compared as a string, because
                        // createtype is read as a string.
                        String consolidation = String.valueOf(BizModelCreateTypeEnum.CONSOLIDATION.getValue());
                        for (DynamicObject row : QueryServiceHelper.query(getMetaDataEntity("epbs_dimmodelref"),
                                "id,businessdomain,dimension,createtype,dimviews.view",
                                new QFilter[]{new QFilter("businessdomain", "in", domains.keySet())}, "dseq")) {
                            // Each reference row carries at most one view, so addDimension is
                            // called once per row with either a single view or an empty list, plus
                            // whether that row's create type is consolidation.
                            long viewId = row.getLong("dimviews.view");
                            domains.get(row.getLong("businessdomain")).addDimension(row.getLong("dimension"),
                                    viewId == 0L ? Collections.emptyList() : Collections.singletonList(viewId),
                                    consolidation.equals(row.getString("createtype")));
                        }
                    }
                    domainMap = Collections.unmodifiableMap(domains);
                }
            }
        }
        // An id that is not one of the model's domains gives null.
        return domainMap.get(id);
    }
}
