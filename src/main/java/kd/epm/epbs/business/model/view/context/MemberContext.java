/*
 * Holds the shared state for importing or exporting the members of one dimension in one view of a
 * model, and builds the spreadsheet template for it. The constructor fixes the model cache,
 * dimension id and number, view id, current user, request language and a single timestamp;
 * everything else (caches, properties, view, view group, root, existing members, enum items) is
 * loaded on the first getter call and reused for the life of the context. getDefaultHeaderData
 * lays out the ordered template columns according to dimension type, view period type and the
 * view's properties, and createTemplateData then attaches drop-down choices to the columns whose
 * keys are present. The four existing-member collections are filled together by one pass in
 * initDbMember, started by whichever of their getters runs first.
 */
package kd.epm.epbs.business.model.view.context;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.lang.Lang;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.business.model.impor.ImportContext;
import kd.epm.epbs.business.model.prop.PropServiceHelper;
import kd.epm.epbs.business.model.view.bean.vo.IMemberVO;
import kd.epm.epbs.business.model.view.bean.vo.MemberVO;
import kd.epm.epbs.common.enums.MemberDataTypeEnum;
import kd.epm.epbs.common.enums.model.DimTypeEnum;
import kd.epm.epbs.common.enums.model.DrCRDirectEnum;
import kd.epm.epbs.common.enums.model.MemberStorageTypeEnum;
import kd.epm.epbs.common.enums.model.PeriodTypeEnum;
import kd.epm.epbs.common.enums.model.PropTimeTypeEnum;
import kd.epm.epbs.common.enums.model.PropTypeEnum;
import kd.epm.epbs.common.fileImport.entity.Header;
import kd.epm.epbs.common.fileImport.entity.ImportEntity;
import kd.epm.epbs.common.model.bean.BaseBean;
import kd.epm.epbs.common.model.bean.DimTypeBean;
import kd.epm.epbs.common.model.bean.DimensionBean;
import kd.epm.epbs.common.model.bean.MemberBean;
import kd.epm.epbs.common.model.bean.ModelBean;
import kd.epm.epbs.common.model.bean.PropBean;
import kd.epm.epbs.common.model.bean.ViewBean;
import kd.epm.epbs.common.model.cache.EpbsMemberCache;
import kd.epm.epbs.common.model.cache.EpbsMemberCacheHelper;
import kd.epm.epbs.common.model.cache.EpbsModelCache;
import kd.epm.epbs.common.model.cache.EpbsPropCache;
import kd.epm.epbs.common.model.cache.EpbsPropCacheHelper;
import kd.epm.epbs.common.util.UserUtils;

import org.jetbrains.annotations.NotNull;

/**
 * 成员导入上下文
 *
 */
public class MemberContext extends ImportContext<IMemberVO> {

    /**
     * Source for dimensions, views, the root member and metadata entities; set once in the
     * constructor and never replaced.
     */
    private final EpbsModelCache modelCache;
    /**
     * Assigned only inside getMemberCache, so other code should read it through that getter rather
     * than the field.
     */
    private EpbsMemberCache memberCache;
    /**
     * Assigned only inside getPropCache; reading the field directly before that call yields null.
     */
    private EpbsPropCache propCache = null;

    /**
     * Copied from the dimension bean when the context is built, so it does not follow later
     * changes to the cached dimension.
     */
    private final String dimNumber;

    private final Long dimensionId;
    private final Long viewId;
    private final Long userId;

    private final Date date;
    private final Lang lang;

    /**
     * Defaults to true, so permission checks stay on unless a caller turns them off through
     * setCheckPermission.
     */
    private boolean checkPermission = true;

    /**
     * Builds the context for one dimension and view. The dimension is looked up at once to read
     * its number, so if getDimensionById returns null the constructor fails with a
     * NullPointerException. User id, language and time are captured once here, so every row
     * handled by this context shares the same user, language and timestamp. RequestContext.get()
     * must have a current request context.
     */
    public MemberContext(@NotNull EpbsModelCache modelCache,
                         @NotNull long dimensionId, final Long viewId) {

        this.modelCache = modelCache;

        this.dimensionId = dimensionId;
        // This bean is used only to read the number; getDimension looks the dimension up again
        // lazily and caches it separately.
        DimensionBean dimension = modelCache.getDimensionById(dimensionId);
        this.dimNumber = dimension.getNumber();

        this.viewId = viewId;
        this.userId = UserUtils.getUserId();

        this.lang = RequestContext.get().getLang();
        this.date = new Date();
    }

    public EpbsModelCache getModelCache() {
        return modelCache;
    }

    public EpbsMemberCache getMemberCache() {
        // Loaded on first use with the model id and dimension id; the view is not part of the key,
        // and view-specific reads pass a view or view group id to the cache later.
        if (this.memberCache == null) {
            memberCache = EpbsMemberCacheHelper.get(modelCache.getModel().getId(), this.getDimensionId());
        }
        return memberCache;
    }

    public EpbsPropCache getPropCache() {
        // Same lazy pattern as the member cache, keyed by model id and dimension id.
        if (this.propCache == null) {
            propCache = EpbsPropCacheHelper.get(this.getModel().getId(), this.getDimensionId());
        }
        return propCache;
    }

    /**
     * 缓存的属性值
     */
    private List<PropBean> properties = null;

    /**
     * 获取系统当前实际有效的属性值
     */
    public List<PropBean> getProperties() {
        // Filtered once by model, dimension and view and copied into a list; later calls return
        // that same list, so properties added afterwards are not seen by this context.
        if (properties == null) {
            Collection<PropBean> props =
                    PropServiceHelper.filterPropBeans(modelCache.getModel().getId(), getDimensionId(), getViewId());
            properties = new ArrayList<>(props);
        }
        return properties;
    }

    /**
     * The template takes the dimension's display name, which is why the name changes from one
     * dimension to another.
     */
    @Override
    public String getTemplateName() {
        // 动态名称
        return this.getDimension().getNameString();
    }

    /**
     * 获取当前导入所属的模型
     *
     */
    public ModelBean getModel() {
        return this.getModelCache().getModel();
    }

    /**
     * 获取当前导入所属维度的number
     *
     */
    public String getDimNumber() {
        return dimNumber;
    }

    /**
     * 获取当前导入所属的维度
     *
     */
    public Long getDimensionId() {
        return dimensionId;
    }

    public String getMemberModel() {
        // Reads the member tree model from the dimension's type bean.
        return this.getDimension().getDimType().getMemberTreemodel();
    }

    /**
     * 当前维度实体
     */
    private DimensionBean dimension = null;

    public DimensionBean getDimension() {
        // Cached after the first lookup; this is a second lookup of the same id the constructor
        // used.
        if (this.dimension == null) {
            this.dimension = this.getModelCache().getDimensionById(this.getDimensionId());
        }
        return this.dimension;
    }

    /**
     * 获取当前导入所属的视图
     *
     */
    public Long getViewId() {
        return viewId;
    }

    /**
     * 当前视图实体
     */
    private ViewBean view = null;

    public ViewBean getView() {
        if (view == null) {
            view = this.getModelCache().getViewById(getViewId());
        }
        return this.view;
    }

    /**
     * 当前视图组实体
     */
    private ViewBean viewGp = null;

    public ViewBean getViewGp() {
        // Looks up the current view, reads its group id and looks that id up as a view as well, so
        // the view group is itself a ViewBean. The result is cached, but the first lookup goes to
        // the cache directly and does not fill the view field.
        if (viewGp == null) {
            EpbsModelCache modelCache = getModelCache();
            viewGp = modelCache.getViewById(modelCache.getViewById(this.getViewId()).getGroupId());
        }
        return this.viewGp;
    }

    /**
     * 获取当前用户
     *
     */
    public Long getUserId() {
        return userId;
    }

    /**
     * 获取当前时间
     *
     */
    public Date getTime() {
        return date;
    }

    /**
     * 获取当前语言
     *
     */
    public Lang getLang() {
        return lang;
    }

    /**
     * 获取维度类型
     *
     */
    public DimTypeEnum getDimType() {
        DimTypeBean dimTypeBean = this.getDimension().getDimType();
        return dimTypeBean.getDimTypeEnum();
    }

    /**
     * 是否需要权限校验，传true时，需要鉴权
     */
    public void setCheckPermission(boolean checkPermission) {
        this.checkPermission = checkPermission;
    }

    public boolean isCheckPermission() {
        return checkPermission;
    }

    private MemberBean root;

    public MemberBean getRoot() {
        // Cached on first use; looked up by dimension number and view id, not by dimension id.
        if (root == null) {
            root = getModelCache().getRoot(getDimNumber(), getViewId());
        }
        return root;
    }

    /**
     * 共享成员Excel行map集合 key为 长编码 value为 Excel行信息
     */
    private final Map<String, MemberVO> shareMemberExcelMap = new LinkedHashMap<>(16);

    public Map<String, MemberVO> getShareMemberExcelMap() {
        return shareMemberExcelMap;
    }

    /**
     * Keyed by long number in a LinkedHashMap: adding the same long number again replaces the
     * stored row but keeps its original place in iteration order.
     */
    public void addShareMemberExcelMap(String longNumber, MemberVO srcMember) {
        shareMemberExcelMap.put(longNumber, srcMember);
    }

    /**
     * excel存在的成员编码
     */
    private final Set<String> memberLowerNumberSet = Sets.newHashSet();

    public Set<String> getMemberLowerNumberSet() {
        // Returns the live set rather than a copy, so callers add lowercase numbers straight into
        // the context's own collection.
        return memberLowerNumberSet;
    }

    /**
     * 视图组已存在成员的小写编码
     */
    private final Set<String> dbDimLowerNumber = Sets.newHashSet();

    /**
     * 当前导入视图已存在的成员
     */
    private final Map<String, MemberBean> viewDbMemberMap = Maps.newHashMap();

    /**
     * 视图组已存在的非共享成员，key为编码
     */
    private final Map<String, MemberBean> dbSrcMemberMap = Maps.newHashMap();
    // 长编码成员map
    private Map<String, MemberBean> longNumberMemberMap = Maps.newHashMap();
    // 枚举项
    private Map<String, Long> enumMap;

    /**
     * 是否已初始化数据
     */
    private boolean hasInitData;

    /**
     * Fills all four existing-member collections in one pass. Every member of the view group goes
     * into the lowercase number set; non-shared ones go into dbSrcMemberMap by number, where a
     * later member with the same number replaces an earlier one. The current view's members then
     * go into viewDbMemberMap by number, where a stored non-shared member is never replaced but a
     * stored shared one is: a shared A followed by a non-shared A keeps the non-shared one, and
     * the reverse order keeps it too.
     */
    private void initDbMember() {
        // Set before loading begins, so the load runs at most once per context even if several
        // getters call in.
        hasInitData = true;
        // Replaces the initial empty map with the map the member cache returns for the view group
        // id.
        longNumberMemberMap = getMemberCache().getLongNumberMemberMap(this.getViewGp().getId());
        for (MemberBean memberBean : longNumberMemberMap.values()) {
            dbDimLowerNumber.add(memberBean.getNumber().toLowerCase());
            if (!memberBean.isShare()) {
                dbSrcMemberMap.put(memberBean.getNumber(), memberBean);
            }
        }
        // Members of the current view only, unlike the group-wide loop above.
        for (MemberBean member : getMemberCache().getMembers(this.getViewId())) {
            MemberBean memberBean = viewDbMemberMap.get(member.getNumber());
            if (memberBean != null && !memberBean.isShare()) {
                continue;
            }
            viewDbMemberMap.put(member.getNumber(), member);
        }
    }


    /**
     * 获取枚举项
     */
    public Map<String, Long> getEnumMap() {
        if (enumMap == null) {
            // Queries id and number of every enum item in the model, once per context, so items
            // created later are not seen. Two items with the same number keep the first id,
            // because the merge function returns its first argument.
            DynamicObjectCollection dys = QueryServiceHelper.query(modelCache.getMetaDataEntity("epbs_enum_item"),
                    "id,number", new QFilter("model", "=", modelCache.getModel().getId()).toArray());

            this.enumMap = dys.stream().collect(Collectors.toMap(dy -> dy.getString("number"),
                    dy -> dy.getLong("id"), (l1, l2) -> l1));
        }

        return enumMap;
    }

    /**
     * 获取视图组的长编码成员map
     * 
     */
    public Map<String, MemberBean> getLongNumberMemberMap() {
        // Each of the four existing-member getters starts initDbMember on first use, so they can
        // be called in any order.
        if (!hasInitData) {
            initDbMember();
        }
        return longNumberMemberMap;
    }

    /**
     * 获取视图组所有非共享成员 number<>MemberBean
     * 
     */
    public Map<String, MemberBean> getDbSrcMemberMap() {
        if (!hasInitData) {
            initDbMember();
        }
        return dbSrcMemberMap;
    }

    /**
     * 获取当前视图所有的成员
     *
     */
    public Map<String, MemberBean> getViewDbMemberMap() {
        if (!hasInitData) {
            initDbMember();
        }
        return viewDbMemberMap;
    }

    /**
     * 获取视图组所有成员的小写编码
     * 
     */
    public Set<String> getDbDimLowerNumber() {
        if (!hasInitData) {
            initDbMember();
        }
        return dbDimLowerNumber;
    }

    @Override
    protected ImportEntity createTemplateData(boolean isImport) {

        // The base class builds the template; this override only adds the sheet note and the
        // drop-down lists on top of it.
        ImportEntity importData = super.createTemplateData(isImport);

        importData.setSheetNotes(ResManager.loadKDString("请将鼠标移到灰色标题行，查看字段录入要求。更新时，编码不可更改。上级是共享成员的成员不允许修改。", "MemberContext_1", "epm-epbs-business"));
        // 处理下拉
        this.dealDimImportEntity(importData);

        return importData;

    }

    /**
     * 获取数据类型map
     *
     */
    public Map<MemberDataTypeEnum, String> getMemberDataTypeEnumMap() {
        // A LinkedHashMap keeps the codes 1 to 7 in insertion order, so the data type drop-down
        // lists them in that order.
        Map<MemberDataTypeEnum, String> map = new LinkedHashMap<>(16);
        map.put(MemberDataTypeEnum.DEFAULT, "1");
        map.put(MemberDataTypeEnum.CURRENCY, "2");
        map.put(MemberDataTypeEnum.NUMBER, "3");
        map.put(MemberDataTypeEnum.TXT, "4");
        map.put(MemberDataTypeEnum.DATETP, "5");
        map.put(MemberDataTypeEnum.PROPORTION, "6");
        map.put(MemberDataTypeEnum.ENUMTP, "7");
        return map;
    }

    /**
     * 设置维度特有字段下拉列表
     *
     * @param importData 导入数据
     */
    protected void dealDimImportEntity(ImportEntity importData) {
        // Both maps come from the template: choices are written into its combo box map in place,
        // keyed by column index, and any column key missing from the header map is skipped.
        Map<Integer, String[]> comboBoxList = importData.getComboBoxList();
        Map<String, Integer> headerMap = getHeaderMap(importData);

        // 数据类型
        Integer index = headerMap.get("datatype");
        if (index != null) {
            Map<MemberDataTypeEnum, String> memberDataTypeEnumMap = this.getMemberDataTypeEnumMap();
            // Each choice is formatted as name followed by its code in parentheses, so DEFAULT
            // with code "1" becomes its name followed by "(1)".
            comboBoxList.put(index, memberDataTypeEnumMap.entrySet().stream()
                    .map(entry -> String.format("%1$s(%2$s)",
                            entry.getKey().getName(), entry.getValue()))
                    .toArray(String[]::new));
        }

        // 聚合算法
        index = headerMap.get("aggoprt");
        if (index != null) {
            // Aggregation choices put the symbol in parentheses: +, - and ~ for add, subtract and
            // ignore.
            comboBoxList.put(index,
                    new String[]{String.format(ResManager.loadKDString("加(%s)", "MemberContext_2", "epm-epbs-business"), "+"),
                            String.format(ResManager.loadKDString("减(%s)", "MemberContext_3", "epm-epbs-business"), "-"),
                            String.format(ResManager.loadKDString("忽略(%s)", "MemberContext_4", "epm-epbs-business"), "~")});
        }

        // 科目的借贷方向
        index = headerMap.get("drcrdirect");
        if (index != null) {
            // Choices come from every DrCRDirectEnum value, formatted as name(index).
            comboBoxList.put(index,
                    Arrays.stream(DrCRDirectEnum.values())
                            .map(item -> String.format("%1$s(%2$s)", item.getName(), item.getIndex()))
                            .toArray(String[]::new));
        }

        // 是否内部往来
        this.inputYesAndNo(comboBoxList, headerMap, "isinnerorg");

        // 货币的默认币
        index = headerMap.get("defcurrency");
        if (index != null) {
            // No drop-down is set when the model has no currency dimension.
            DimensionBean currencyDimension = this.modelCache.getCurrencyDimension();

            if (currencyDimension != null) {
                Collection<MemberBean> members =
                        EpbsMemberCacheHelper.get(this.getModel().getId(), currencyDimension.getId()).getMembersOnlyForNotHasViewDim();

                // Only leaf currency members are offered, and the member numbered "DC" is left
                // out.
                String[] array = members.stream().filter(member -> member.isLeaf()
                                && !member.getNumber().equals("DC"))
                        .map(BaseBean::getNumber).toArray(String[]::new);
                comboBoxList.put(index, array);
            }
        }

        // 存储类型
        index = headerMap.get("storagetype");
        if (index != null) {
            // Two choices whose codes come from MemberStorageTypeEnum, so the template follows any
            // change to those values.
            comboBoxList.put(index,
                    new String[]{String.format(ResManager.loadKDString("存储(%s)", "MemberContext_5", "epm-epbs-business"), MemberStorageTypeEnum.STORED.getValue()),
                            String.format(ResManager.loadKDString("动态计算(%s)", "MemberContext_6", "epm-epbs-business"), MemberStorageTypeEnum.DYNAMIC_CALC.getValue())});
        }
        // 创建类型
        index = headerMap.get("reftype");
        if (index != null) {
            // Creation type choices are new with code 0 and shared with code 1.
            comboBoxList.put(index,
                    new String[]{String.format(ResManager.loadKDString("新增(%s)", "MemberContext_7", "epm-epbs-business"), "0"),
                            String.format(ResManager.loadKDString("共享(%s)", "MemberContext_8", "epm-epbs-business"), "1")});
        }

        // 有属性值的属性列
        List<PropBean> properties = this.getProperties();
        // Only properties whose type has property values get a list; the column key must match the
        // "property." prefix used in getDefaultHeaderData. Enum properties offer the numbers of
        // their enum values, and the others offer the numbers of their property value beans.
        for (PropBean property : properties) {
            if (property.getPropType().isHasPropValue()) {
                index = headerMap.get("property." + property.getNumber());
                if (index != null) {
                    if (property.getPropType() == PropTypeEnum.ENUM) {
                        comboBoxList.put(index, property.getEnumValueMap().values().stream()
                                .map(BaseBean::getNumber).toArray(String[]::new));
                    } else {
                        comboBoxList.put(index, property.getPropValueBeanIdMap().values().stream()
                                .map(BaseBean::getNumber).toArray(String[]::new));
                    }

                }
            }
        }
        // 时间段年月日
        this.fillYear(comboBoxList, headerMap, "startyear");
        this.fillYear(comboBoxList, headerMap, "endyear");

        this.fillMonth(comboBoxList, headerMap, "startmonth");
        this.fillMonth(comboBoxList, headerMap, "endmonth");

        this.fillDay(comboBoxList, headerMap, "startday");
        this.fillDay(comboBoxList, headerMap, "endday");

    }

    private void fillYear(Map<Integer, String[]> comboBoxList, Map<String, Integer> headerMap, String colum) {
        Integer index = headerMap.get(colum);
        if (index != null) {
            // The start year offers codes 1 and 2 only, while any other column passed here, such
            // as the end year, also gets code 3.
            if ("startyear".equals(colum)) {
                comboBoxList.put(index,
                        new String[]{String.format(ResManager.loadKDString("上年(%s)", "MemberContext_9", "epm-epbs-business"), "1"),
                                String.format(ResManager.loadKDString("当年(%s)", "MemberContext_10", "epm-epbs-business"), "2"),});

            } else {
                comboBoxList.put(index,
                        new String[]{String.format(ResManager.loadKDString("上年(%s)", "MemberContext_9", "epm-epbs-business"), "1"),
                                String.format(ResManager.loadKDString("当年(%s)", "MemberContext_10", "epm-epbs-business"), "2"),
                                String.format(ResManager.loadKDString("次年(%s)", "MemberContext_11", "epm-epbs-business"), "3")
                        });
            }

        }
    }

    private void fillMonth(Map<Integer, String[]> comboBoxList, Map<String, Integer> headerMap, String colum) {
        Integer index = headerMap.get(colum);
        if (index != null) {
            // Always months 1 to 12, whatever the view's period type.
            comboBoxList.put(index,
                    new String[]{"1", "2", "3", "4", "5", "6", "7", "8", "9", "10", "11", "12"});
        }
    }

    private void fillDay(Map<Integer, String[]> comboBoxList, Map<String, Integer> headerMap, String colum) {
        Integer index = headerMap.get(colum);
        if (index != null) {
            // Always days 1 to 31; the list does not depend on the chosen month.
            comboBoxList.put(index, new String[]{"1", "2", "3", "4", "5", "6", "7", "8", "9", "10", "11", "12", "13",
                    "14", "15", "16", "17", "18", "19", "20", "21", "22", "23", "24", "25", "26", "27", "28", "29",
                    "30", "31"});
        }
    }

    @Override
    protected Map<String, Header> getDefaultHeaderData() {
        // Keys are column positions as strings, and the post-increment makes the first key "0".
        // Number, name, parent number, long number and short name therefore take keys "0" to "4",
        // and the next column added gets "5". The LinkedHashMap keeps column order equal to
        // insertion order.
        Map<String, Header> headerData = new LinkedHashMap<>(32);
        int size = 0;

        headerData.put(String.valueOf(size++), new Header("number", ResManager.loadKDString("*编码", "MemberContext_12", "epm-epbs-business"),
                ResManager.loadKDString("必填项。", "MemberContext_13", "epm-epbs-business")));
        headerData.put(String.valueOf(size++), new Header("name", ResManager.loadKDString("*名称", "MemberContext_14", "epm-epbs-business"),
                ResManager.loadKDString("必填项。", "MemberContext_13", "epm-epbs-business")));
        headerData.put(String.valueOf(size++), new Header("parent.number", ResManager.loadKDString("上级编码", "MemberContext_15", "epm-epbs-business"),
                getParentNumberTips()));
        headerData.put(String.valueOf(size++), new Header("longnumber", ResManager.loadKDString("长编码", "MemberContext_16", "epm-epbs-business"),
                ResManager.loadKDString("非必填项。", "MemberContext_17", "epm-epbs-business")));
        headerData.put(String.valueOf(size++), new Header("shortname", ResManager.loadKDString("简称", "MemberContext_18", "epm-epbs-business"),
                ResManager.loadKDString("非必填项。", "MemberContext_19", "epm-epbs-business")));
        // 期间新增起始、结束年月日
        ViewBean view = this.getView();

        DimTypeEnum dimType = this.getDimType();
        String comment = ResManager.loadKDString("仅供查看，导入无效。", "MemberContext_20", "epm-epbs-business");
        // Only a period dimension gets date columns. A custom period view makes them editable with
        // month and day required; any other period type adds the same six keys marked view-only.
        if (dimType == DimTypeEnum.Period) {
            if (view.getPeriodTypeEnum() == PeriodTypeEnum.CUSTOM) {
                headerData.put(String.valueOf(size++),
                        new Header("startyear", ResManager.loadKDString("开始年", "MemberContext_21", "epm-epbs-business"),
                                ResManager.loadKDString("非必填项，默认当年。", "MemberContext_22", "epm-epbs-business")));
                headerData.put(String.valueOf(size++),
                        new Header("startmonth", ResManager.loadKDString("*开始月", "MemberContext_23", "epm-epbs-business"),
                                ResManager.loadKDString("必填项。", "MemberContext_13", "epm-epbs-business")));
                headerData.put(String.valueOf(size++),
                        new Header("startday", ResManager.loadKDString("*开始日", "MemberContext_24", "epm-epbs-business"),
                                ResManager.loadKDString("必填项。", "MemberContext_13", "epm-epbs-business")));

                headerData.put(String.valueOf(size++),
                        new Header("endyear", ResManager.loadKDString("结束年", "MemberContext_25", "epm-epbs-business"),
                                ResManager.loadKDString("非必填项，默认当年。", "MemberContext_22", "epm-epbs-business")));
                headerData.put(String.valueOf(size++),
                        new Header("endmonth", ResManager.loadKDString("*结束月", "MemberContext_26", "epm-epbs-business"),
                                ResManager.loadKDString("必填项。", "MemberContext_13", "epm-epbs-business")));
                headerData.put(String.valueOf(size++),
                        new Header("endday", ResManager.loadKDString("*结束日", "MemberContext_27", "epm-epbs-business"),
                                ResManager.loadKDString("必填项。", "MemberContext_13", "epm-epbs-business")));
            } else {
                headerData.put(String.valueOf(size++),
                        new Header("startyear", ResManager.loadKDString("开始年", "MemberContext_21", "epm-epbs-business"), comment));
                headerData.put(String.valueOf(size++),
                        new Header("startmonth", ResManager.loadKDString("开始月", "MemberContext_28", "epm-epbs-business"), comment));
                headerData.put(String.valueOf(size++),
                        new Header("startday", ResManager.loadKDString("开始日", "MemberContext_29", "epm-epbs-business"), comment));
                headerData.put(String.valueOf(size++),
                        new Header("endyear", ResManager.loadKDString("结束年", "MemberContext_25", "epm-epbs-business"), comment));
                headerData.put(String.valueOf(size++),
                        new Header("endmonth", ResManager.loadKDString("结束月", "MemberContext_30", "epm-epbs-business"), comment));
                headerData.put(String.valueOf(size++),
                        new Header("endday", ResManager.loadKDString("结束日", "MemberContext_31", "epm-epbs-business"), comment));
            }

        }

        // 有数据类型的维度特有字段
        if (dimType.hasDataType()) {
            // Dimension types that have a data type get data type, enum, aggregation and storage
            // type columns with data-type-dependent tips; all others get only aggregation and
            // storage type.
            headerData.put(String.valueOf(size++), new Header("datatype",
                    ResManager.loadKDString("数据类型", "MemberContext_32", "epm-epbs-business"),
                    ResManager.loadKDString("非必填项，默认为“默认”。", "MemberContext_33", "epm-epbs-business")));
            headerData.put(String.valueOf(size++), new Header("enum", ResManager.loadKDString("枚举", "MemberContext_63", "epm-epbs-business"),
                    ResManager.loadKDString("非必填项，数据类型为“枚举”时，需必填。", "MemberContext_62", "epm-epbs-business")));
            headerData.put(String.valueOf(size++), new Header("aggoprt",
                    ResManager.loadKDString("聚合算法", "MemberContext_34", "epm-epbs-business"),
                    ResManager.loadKDString("非必填项，数据类型为“默认”、“货币”、“数值”时，默认加(+)；其它数据类型只能选择“忽略”且不可修改。", "MemberContext_35", "epm-epbs-business")));
            headerData.put(String.valueOf(size++),
                    new Header("storagetype", ResManager.loadKDString("存储类型", "MemberContext_36", "epm-epbs-business"),
                            ResManager.loadKDString("非必填项，数据类型为“默认”、“货币”、“数值”时，默认“存储”；其它数据类型只能选择“存储”且不可修改；明细成员不允许为动态计算；更新时不允许修改。", "MemberContext_37", "epm-epbs-business")));
        } else {
            headerData.put(String.valueOf(size++), new Header("aggoprt",
                    ResManager.loadKDString("聚合算法", "MemberContext_34", "epm-epbs-business"),
                    ResManager.loadKDString("非必填项，默认加(+)。", "MemberContext_38", "epm-epbs-business")));
            headerData.put(String.valueOf(size++),
                    new Header("storagetype", ResManager.loadKDString("存储类型", "MemberContext_36", "epm-epbs-business"),
                            ResManager.loadKDString("非必填项，默认存储，明细成员不允许为动态计算，更新时不允许修改。", "MemberContext_39", "epm-epbs-business")));
        }
        // 科目特有字段
        if (dimType == DimTypeEnum.Account) {
            // The debit/credit column is added for the account dimension only.
            headerData.put(String.valueOf(size++), new Header("drcrdirect",
                    ResManager.loadKDString("借贷算法", "MemberContext_40", "epm-epbs-business"),
                    ResManager.loadKDString("非必填项，数据类型为“默认”、“货币”时，默认为“借加贷减”，其它数据类型只能选择“无”。", "MemberContext_41", "epm-epbs-business")));
        }

        if (dimType == DimTypeEnum.Entity) {
            // The entity dimension adds inner organization, default currency and business change
            // record columns.
            headerData.put(String.valueOf(size++), new Header("isinnerorg",
                    ResManager.loadKDString("内部往来", "MemberContext_57", "epm-epbs-business"),
                    ResManager.loadKDString("非必填项，视图组开启合并抵销时，默认为“是”，视图组未开启合并抵销时，默认为“否”。", "MemberContext_58", "epm-epbs-business")));
            headerData.put(String.valueOf(size++), new Header("defcurrency",
                    ResManager.loadKDString("默认币", "MemberContext_59", "epm-epbs-business"),
                    ResManager.loadKDString("非必填项，默认为“CNY”。", "MemberContext_60", "epm-epbs-business")));
            headerData.put(String.valueOf(size++), new Header("bizchangerds",
                    ResManager.loadKDString("业务变更记录", "MemberContext_61", "epm-epbs-business"),
                    ResManager.loadKDString("非必填项。", "MemberContext_19", "epm-epbs-business")));
        }
        // Creation type, owning view, status and description come after the dimension-specific
        // columns for every dimension type.
        headerData.put(String.valueOf(size++), new Header("reftype",
                ResManager.loadKDString("创建类型", "MemberContext_42", "epm-epbs-business"),
                ResManager.loadKDString("非必填项，默认新增，更新时不允许修改。", "MemberContext_43", "epm-epbs-business")));
        headerData.put(String.valueOf(size++),
                new Header("refview", ResManager.loadKDString("所属视图", "MemberContext_44", "epm-epbs-business"), comment));
        headerData.put(String.valueOf(size++), new Header("enable",
                ResManager.loadKDString("状态", "MemberContext_45", "epm-epbs-business"),
                ResManager.loadKDString("仅供查看，如需修改请使用系统的启用禁用功能。", "MemberContext_46", "epm-epbs-business")));
        headerData.put(String.valueOf(size++), new Header("description",
                ResManager.loadKDString("说明", "MemberContext_47", "epm-epbs-business"),
                ResManager.loadKDString("非必填项，默认无。", "MemberContext_48", "epm-epbs-business")));
        List<PropBean> propBeans = this.getProperties();
        // One column per property, keyed "property." plus its number. A TIME property whose time
        // type is neither DATE nor TIME gets no column, and size is not advanced for it, so keys
        // stay consecutive.
        for (PropBean prop : propBeans) {
            // 属性列导入的时候要用property.xxx
            String number = "property." + prop.getNumber();
            String name = String.format(ResManager.loadKDString("属性—%s", "MemberContext_49", "epm-epbs-business"), prop.getNameString());

            if (prop.getPropType().isHasPropValue()) {
                headerData.put(String.valueOf(size++),
                        new Header(number, name, ResManager.loadKDString("非必填项，默认为空，请填写相应的属性值编码。", "MemberContext_50", "epm-epbs-business")));
            } else if (prop.getPropType() == PropTypeEnum.TIME) {
                // 日期型的字段要给出日期格式
                if (prop.getPropTimeType() == PropTimeTypeEnum.DATE) {
                    headerData.put(String.valueOf(size++), new Header(number, name,
                            String.format(ResManager.loadKDString("非必填项，默认为空，格式为：%s。", "MemberContext_51", "epm-epbs-business"), "yyyy-MM-dd")));
                } else if (prop.getPropTimeType() == PropTimeTypeEnum.TIME) {
                    headerData.put(String.valueOf(size++), new Header(number, name,
                            String.format(ResManager.loadKDString("非必填项，默认为空，格式为：%s。", "MemberContext_51", "epm-epbs-business"), "yyyy-MM-dd HH:mm:ss")));
                }
            } else { // 其它类型
                headerData.put(String.valueOf(size++),
                        new Header(number, name, ResManager.loadKDString("非必填项，默认为空。", "MemberContext_52", "epm-epbs-business")));
            }
        }

        // Last modifier and modify time always close the column list and are marked view-only.
        headerData.put(String.valueOf(size++), new Header("modifier.name",
                ResManager.loadKDString("最后修改人", "MemberContext_53", "epm-epbs-business"), comment));
        headerData.put(String.valueOf(size++),
                new Header("modifytime", ResManager.loadKDString("最后修改时间", "MemberContext_54", "epm-epbs-business"), comment));
        return headerData;
    }

    protected String getParentNumberTips() {
        // Protected so a subclass can replace the parent number tip while the column itself stays
        // the same.
        return ResManager.loadKDString("非必填项，默认根节点。", "MemberContext_55", "epm-epbs-business");
    }

    @Override
    public int getLimit() {
        // The entity dimension allows up to 500000 rows; every other dimension uses the base class
        // limit.
        if (this.getDimType() == DimTypeEnum.Entity) {
            return 500000;
        }
        return super.getLimit();
    }

}
