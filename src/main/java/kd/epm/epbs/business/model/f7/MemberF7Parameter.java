/*
 * Abstract settings object for the member selection dialog. It extends the common parameter with
 * views, business model, domain, permission type and display switches. Tree builders receive it
 * and read it back (CusPropertyTreeBuilder casts to it), so the values set here steer their
 * queries. Member filters are built in layers: the base filters, then a view condition taken from
 * getViewId or from every view getViewFilter allows, plus a currency exclusion in float mode. Some
 * setters also change other settings, so the order of calls matters when configuring it.
 */
package kd.epm.epbs.business.model.f7;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.field.ComboItem;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.business.permission.data.context.EpbsPermContext;
import kd.epm.epbs.business.permission.data.context.PermContext;
import kd.epm.epbs.business.permission.data.factory.DimPermFactory;
import kd.epm.epbs.business.permission.data.helper.DimMemManagerPermHelper;
import kd.epm.epbs.common.enums.DataPermTypeEnum;
import kd.epm.epbs.common.enums.RangeEnum;
import kd.epm.epbs.common.enums.model.DimTypeEnum;
import kd.epm.epbs.common.member.f7.AbstractMemberF7Parameter;
import kd.epm.epbs.common.model.bean.BaseBean;
import kd.epm.epbs.common.model.bean.BizModelBean;
import kd.epm.epbs.common.model.bean.BizModelDomainBean;
import kd.epm.epbs.common.model.bean.DimTypeBean;
import kd.epm.epbs.common.model.bean.DimensionBean;
import kd.epm.epbs.common.model.bean.IBizModelDim;
import kd.epm.epbs.common.model.bean.MemberBean;
import kd.epm.epbs.common.model.cache.EpbsMemberCache;
import kd.epm.epbs.common.model.cache.EpbsMemberCacheHelper;
import kd.epm.epbs.common.model.cache.EpbsModelCache;
import kd.epm.epbs.common.model.cache.EpbsModelCacheHelper;
import kd.epm.epbs.common.util.CollectionUtils;
import kd.epm.epbs.common.util.IDUtils;
import kd.epm.epbs.common.util.QFBuilder;
import kd.epm.epbs.common.util.StringUtils;

import org.jetbrains.annotations.NotNull;

public abstract class MemberF7Parameter extends AbstractMemberF7Parameter {

    private static final long serialVersionUID = 2279089852795119929L;

    /*
    有些场景需要区分权限读写，比如查看时可传低的权限，请谨慎使用更改该权限
     */
    private DataPermTypeEnum permType;

    public void setPermType(DataPermTypeEnum permType) {
        this.permType = permType;
    }

    public DataPermTypeEnum getPermType() {
        return permType;
    }

    public MemberF7Parameter() {


    }


    /**
     * Sets only the model, leaving the dimension unset.
     */
    public MemberF7Parameter(@NotNull Long modelId) {
        setModelId(modelId);
    }

    public MemberF7Parameter(@NotNull Long modelId, @NotNull Long dimensionId) {
         super(modelId, dimensionId);
    }

    public MemberF7Parameter(@NotNull Long modelId, @NotNull String dimensionNumber) {
        super(modelId,dimensionNumber);
    }


    public MemberF7Parameter(@NotNull Long modelId, @NotNull DynamicObject dimension) {
        super(modelId, dimension);
    }

    /**
     * Loads the ids of members the user may see in this dimension, scoped to the current view.
     * With no permission type set, it asks for read-write access.
     */
    protected Set<Long> loadPermission(){
        //加载成员权限数据
        PermContext ctx=new EpbsPermContext(getModelId(), permType==null?DataPermTypeEnum.READ_WRITE:permType);
        // getViewId is converted with IDUtils.toLong before it is put on the permission context.
        ctx.setViewId(IDUtils.toLong(getViewId()));
        Set<Long> memberIds = (Set) DimPermFactory.getInstance().getAllMembIds(ctx, getDimensionNumber());

        return memberIds;
    }

    /**
     * 加载管理权限
     */
    public Set<Long> loadManagerPermission(){
        // Returns the ids of members the user may manage in this model and dimension under the
        // current view.
        return  DimMemManagerPermHelper.getIdsWithView(getModelId(),getDimensionId(),IDUtils.toLong(getViewId()));
    }


    /**
     * 获取当前的选择范围查询过滤
     */
    protected QFilter getSelectRangeFilter() {
        // Turns the select range, a map from member id to range index, into an id filter by
        // expanding each entry through the member cache.
        EpbsMemberCache epbsMemberCache = EpbsMemberCacheHelper.get(getModelId(), getDimensionId());

        Map<Long, Integer> selectRange = getSelectRange();

        Set<Long> memberIds=new HashSet<>(16);
        if (selectRange!=null) {

            for (Map.Entry<Long, Integer> entry:selectRange.entrySet()){
                // For an entry that maps member 10 to some index, RangeEnum.getRangeByVal picks
                // the range. Every member the cache returns for member 10 and that range is
                // collected, and null results are skipped.
                List<MemberBean> members = epbsMemberCache.getMembers(entry.getKey(), RangeEnum.getRangeByVal(entry.getValue()));
                if (members!=null){
                    memberIds.addAll(members.stream().map(BaseBean::getId).collect(Collectors.toSet()));
                }
            }
            // Ids repeated by overlapping ranges collapse in the set, so the filter lists each id
            // once.
            if (!memberIds.isEmpty()) {
                return new QFilter("id", "in", memberIds);
            }else{
                // A range was given but matched no members, so a condition that is never true is
                // returned. The query then yields nothing instead of everything.
                return new QFilter("1","<>",1);
            }
        }
        // Without any select range there is no restriction, and null signals that.
        return null;

    }

    /**
     * 判断id是否是当前模型的对应维度
     */
    protected boolean isMember(Long memberId){
        // Returns false for every id at this level.
        return false;
    }


    /**
     * Decides from the dimension's type whether custom properties may be shown. When the model
     * cache has no type for the dimension, they are allowed.
     */
    public boolean canShowCustomProperty(){
        EpbsModelCache modelCache = EpbsModelCacheHelper.get(getModelId());
        DimTypeBean dimTypeBean = modelCache.getDimTypeByDimensionId(getDimensionId());
        if (dimTypeBean!=null){
            DimTypeEnum dimTypeEnum = dimTypeBean.getDimTypeEnum();
            return dimTypeEnum.isHasCustomProperty();
        }
        return true;
    }

    /**
     * Optional replacement for the default range choices offered by getRangeItems.
     */
    private List<RangeEnum> custRangItems;

    public List<RangeEnum> getCustRangItems() {
        return custRangItems;
    }

    public void setCustRangItems(List<RangeEnum> custRangItems) {
        this.custRangItems = custRangItems;
    }

    /**
     * Builds the range combo items; each is labeled with the enum name and valued by its index as
     * a string.
     */
    public List<ComboItem> getRangeItems(){
        // A non-empty custom list wins outright. A null or empty list falls through to the eleven
        // fixed entries below, in that order.
        if (CollectionUtils.isNotEmpty(getCustRangItems())) {
            return getCustRangItems().stream().map(e->new ComboItem(new LocaleString(e.getName()), String.valueOf(e.getIndex()))).collect(Collectors.toList());
        };
        List<ComboItem> items=new ArrayList<>();
        items.add(new ComboItem(new LocaleString(RangeEnum.ONLY.getName()), String.valueOf(RangeEnum.ONLY.getIndex())));
        items.add(new ComboItem(new LocaleString(RangeEnum.DIRECTSUB_EXCLUDE.getName()), String.valueOf(RangeEnum.DIRECTSUB_EXCLUDE.getIndex())));
        items.add(new ComboItem(new LocaleString(RangeEnum.DIRECTSUB.getName()), String.valueOf(RangeEnum.DIRECTSUB.getIndex())));
        items.add(new ComboItem(new LocaleString(RangeEnum.ALL_EXCLUDE.getName()), String.valueOf(RangeEnum.ALL_EXCLUDE.getIndex())));
        items.add(new ComboItem(new LocaleString(RangeEnum.ALL.getName()), String.valueOf(RangeEnum.ALL.getIndex())));
        items.add(new ComboItem(new LocaleString(RangeEnum.ALL_DETAIL.getName()), String.valueOf(RangeEnum.ALL_DETAIL.getIndex())));
        items.add(new ComboItem(new LocaleString(RangeEnum.ALL_DETAIL_INCLUDE.getName()), String.valueOf(RangeEnum.ALL_DETAIL_INCLUDE.getIndex())));
        items.add(new ComboItem(new LocaleString(RangeEnum.ALL_DETAIL_NOT_INCLUDE.getName()), String.valueOf(RangeEnum.ALL_DETAIL_NOT_INCLUDE.getIndex())));
        items.add(new ComboItem(new LocaleString(RangeEnum.ALL_NOTDETAIL.getName()), String.valueOf(RangeEnum.ALL_NOTDETAIL.getIndex())));
        items.add(new ComboItem(new LocaleString(RangeEnum.ALL_NOTDETAIL_INCLUDE.getName()), String.valueOf(RangeEnum.ALL_NOTDETAIL_INCLUDE.getIndex())));
        items.add(new ComboItem(new LocaleString(RangeEnum.ALL_NOTDETAIL_NOT_INCLUDE.getName()), String.valueOf(RangeEnum.ALL_NOTDETAIL_NOT_INCLUDE.getIndex())));
        return items;
    }

    @Override
    public boolean isView() {
        return false;
    }

    @Override
    public String getF7FormId() {
        return "epbs_new_memberf7";
    }

    @Override
    public String getF8FormId() {
        return "epbs_new_memberf8";
    }

    @Override
    public String fields() {
        String _fields = getFields();
        // When no fields were set, the default member columns are used, including parent.id,
        // isleaf and level.
        if (StringUtils.isEmpty(getFields())){
            _fields = "id,name,number,shownumber,parent.id,isleaf,level";
        }
        return _fields;
    }

    /**
     * Each of these factory methods creates a new builder bound to the parameter passed in, which
     * need not be this object.
     */
    @Override
    public CusPropertyTreeBuilder getCustomPropertyTreeBuilder(AbstractMemberF7Parameter f7Parameter) {
        return new CusPropertyTreeBuilder(f7Parameter);
    }

    @Override
    public VarTreeBuilder getVarTreeBuilder(AbstractMemberF7Parameter f7Parameter) {
       return new VarTreeBuilder(f7Parameter);
    }

    @Override
    public DynamicTreeBuilder getTreeBuilder(AbstractMemberF7Parameter f7Parameter) {
        return new DynamicTreeBuilder(f7Parameter);
    }

    @Override
    public QFBuilder filters(boolean isBuildTree) {
        // A set view id restricts members to that view. Without one, members may come from any
        // view that getViewIds returns, which costs an extra query.
        QFBuilder filters = super.filters(isBuildTree);
        if (IDUtils.isNotNull(getViewId())){
            filters.add(new QFilter("view","=",getViewId()));
        }else{
            filters.add(new QFilter("view","in",getViewIds()));
        }
        return filters;
    }

    @Override
    protected void initBaseParam(@NotNull Long modelId, DynamicObject dimension){
        super.initBaseParam(modelId, dimension);
    }

    /**
     * Loads one dimension row by model and number. It also pulls the type's member tree model and
     * view display flag under the aliases membermodel and isshowview.
     */
    protected DynamicObject getDimension(@NotNull Long modelId, @NotNull String dimensionNumber) {
        QFBuilder builder = new QFBuilder();
        builder.add("model", "=",modelId);
        builder.add("number", "=", dimensionNumber);
        EpbsModelCache modelCache = EpbsModelCacheHelper.get(modelId);
        return QueryServiceHelper.queryOne(modelCache.getMetaDataEntity("epbs_dimension"),
                "id,name,number,dtypeid.membertreemodel as membermodel,dtypeid.isshowview as isshowview,shortnumber", builder.toArray());
    }


    /**
     * Loads the same columns as the other overload, but finds the row by id and uses the cache of
     * the model already set on this parameter.
     */
    protected DynamicObject getDimension(@NotNull Long dimensionId) {
        QFilter qFilter = new QFilter("id", "=", dimensionId);
        EpbsModelCache modelCache = EpbsModelCacheHelper.get(getModelId());
        return QueryServiceHelper.queryOne(modelCache.getMetaDataEntity("epbs_dimension"),
                "id,name,number,dtypeid.membertreemodel as membermodel,dtypeid.isshowview as isshowview,shortnumber", qFilter.toArray());
    }


    //domainId
    private long domainId;
    //模型业务模型
    private long bizModelId;

    public long getBizModelId() {
        return bizModelId;
    }

    public void setBizModelId(long bizModelId) {
        this.bizModelId = bizModelId;
    }

    public long getDomainId() {
        return domainId;
    }

    public void setDomainId(long domainId) {
        this.domainId = domainId;
    }

    //维度查询属性不为空时，先弹先维度选择框；
    private boolean enableDimension = false;
    /**
     * Query filter for the dimension chooser; it is only set through setDimensionQfilter.
     */
    private String dimensionQfilter;

    public boolean isEnableDimension() {
        return enableDimension;
    }

    public void setEnableDimension(boolean enableDimension) {
        this.enableDimension = enableDimension;
    }

    public void setDimensionQfilter(String qFilter) {
        // Empty strings are ignored and keep any earlier filter. A non-empty one also turns on
        // enableDimension, which this setter never turns back off.
        if (StringUtils.isNotEmpty(qFilter)){
            this.setEnableDimension(true);
            this.dimensionQfilter = qFilter;
        }
    }

    //切换维度是否清空选择
    private boolean clearSelectWhenChangeDimension = true;

    public void setClearSelectWhenChangeDimension(boolean clearSelectWhenChangeDimension) {
        this.clearSelectWhenChangeDimension = clearSelectWhenChangeDimension;
    }

    public boolean isClearSelectWhenChangeDimension() {
        return clearSelectWhenChangeDimension;
    }

    public String getDimensionQfilter() {
        return dimensionQfilter;
    }

    @Override
    public String getOrderBy(){
        // The default is written back into the inherited orderBy field, so later calls return the
        // same value: level first, then dseq.
        if (StringUtils.isEmpty(orderBy)){
            orderBy = "level,dseq";
        }
        return orderBy;
    }

    /**
     * Returns true for every instance of this class.
     */
    public boolean isNewReturn(){
        return true;
    }

    //是否显示文本和时间属性之
    private boolean showTextAndTimeProp = false;

    public boolean isShowTextAndTimeProp() {
        return showTextAndTimeProp;
    }

    //设置文本和时间属性,true同时将是否显示自定义属性设置为true
    public void setShowTextAndTimeProp(boolean showTextAndTimeProp) {
        this.showTextAndTimeProp = showTextAndTimeProp;
        // Turning the switch on also turns on custom properties; turning it off leaves that
        // setting as it was.
        if(showTextAndTimeProp) {
            this.setShowCustomProperty(true);
        }
    }

    /**
     * 去获取filter
     */
    @Override
    protected QFBuilder $filters(boolean isBuildTree){
        QFBuilder qfBuilder = super.$filters(isBuildTree);
        // Adds to the base filters only in float mode and only for a currency dimension, where the
        // member numbered DC is left out.
        if (isFloat()){
            //如果是浮动，币种维度排除DC成员
            EpbsModelCache modelCache = EpbsModelCacheHelper.get(getModelId());
            DimTypeBean dimType = modelCache.getDimTypeByDimensionId(getDimensionId());
            if (DimTypeEnum.Currency==dimType.getDimTypeEnum()) {
                QFilter qFilter = new QFilter("number", "<>", "DC");
                qfBuilder.add(qFilter);
            }

        }
        return qfBuilder;
    }

    /**
     * Queries the structure view entity with getViewFilter and returns the matching view ids in
     * creation order.
     */
    public List<Long> getViewIds() {
        EpbsModelCache modelCache = EpbsModelCacheHelper.get(getModelId());
        DynamicObjectCollection dynamicObjects = QueryServiceHelper.query(modelCache.getMetaDataEntity("epbs_struct_view"), "id",
                getViewFilter().toArray(),"createtime");
        return dynamicObjects.stream().map(o -> o.getLong("id")).collect(Collectors.toList());
    }

    public QFilter getViewFilter() {
        Long dimensionId=getDimensionId();
        // Group views are excluded. Each later "id in" condition is ANDed, so the allowed views
        // are the intersection of the explicit list, the business model's views and the domain's
        // views.
        QFilter qFilter = new QFilter("dimension","=",dimensionId).and("isgroup","=",false);
        // The explicit view list applies whenever it is non-null.
        if (this.getViewFilterList() != null) {
            qFilter.and("id", "in", this.getViewFilterList());
        }
        // The business model narrows the views only if it configures this dimension with a
        // non-empty view list; otherwise it adds nothing.
        if (IDUtils.isNotNull(getBizModelId())) {
            EpbsModelCache modelCache = EpbsModelCacheHelper.get(getModelId());
            BizModelBean bizModel = modelCache.getBizModelById(getBizModelId());
            IBizModelDim bizModelDim=bizModel.getBizModelDim(dimensionId);
            if (bizModelDim!=null){
                List<Long> views = bizModelDim.getViewIds();
                if (kd.bos.util.CollectionUtils.isNotEmpty(views)){
                    qFilter.and("id", "in", views);
                }
            }
        }
        // The domain works the same way, using its view ids for this dimension.
        if (IDUtils.isNotNull(getDomainId())){
            EpbsModelCache modelCache = EpbsModelCacheHelper.get(getModelId());
            BizModelDomainBean bizModelDomainById = modelCache.getBizModelDomainById(getDomainId());
            List<Long> dimViewIds = bizModelDomainById.getDimViewIds(dimensionId);
            if (kd.bos.util.CollectionUtils.isNotEmpty(dimViewIds)) {
                qFilter.and("id", "in", dimViewIds);
            }
        }
        return qFilter;
    }

    //是否可以显示变量偏移
    @Override
    public boolean canShowVarOffset(){
        // The base check must pass first, so this method can only narrow the result and never turn
        // it on.
        boolean ret=super.canShowVarOffset();
        if (ret) {
            EpbsModelCache modelCache = EpbsModelCacheHelper.get(getModelId());
            DimensionBean dimension=modelCache.getDimensionById(getDimensionId());
            // Only period, year, custom and version dimensions keep the offset; for example, a
            // currency dimension returns false even when the base check passes.
            DimTypeEnum dimType = dimension.getDimType().getDimTypeEnum();
            //仅期间、年、自定义、版本维度可显示变量偏移
            ret = (dimType==DimTypeEnum.Period||dimType==DimTypeEnum.Year||dimType== DimTypeEnum.Custom|| dimType==DimTypeEnum.Version);
        }
        return ret;
    }

    //维表时间属性
    private EntityVersionBean entityVersionBean;

    /**
     * Stored and returned as given; no method in this class reads it.
     */
    public EntityVersionBean getEntityVersionBean() {
        return entityVersionBean;
    }

    public void setEntityVersionBean(EntityVersionBean entityVersionBean) {
        this.entityVersionBean = entityVersionBean;
    }

}
