/*
 * Creates and validates dimensions of a model. Validation covers a dimension's number and short
 * number: character rules, reserved words, reserved column names, and case-insensitive uniqueness
 * within the model. For every type except From and Route, saving also creates a default view group
 * and view, then syncs base-data members into that view. If any step after the insert throws, the
 * inserted rows are deleted again. The model cache is invalidated only on success. Separately,
 * non-leaf members of a view can have their storage type rewritten by direct SQL, after which the
 * member caches and the OLAP base are refreshed.
 */
package kd.epm.epbs.business.model.dimension;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.SqlBuilder;
import kd.bos.exception.KDBizException;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.epbs.business.model.bizmodel.BizModelInitHelper;
import kd.epm.epbs.business.model.member.BaseDataMemberService;
import kd.epm.epbs.business.model.view.DimensionViewServiceHelper;
import kd.epm.epbs.business.model.view.valid.MemberSaveValidUtil;
import kd.epm.epbs.business.spi.SpiServiceFactory;
import kd.epm.epbs.common.enums.DefaultDimensionEnum;
import kd.epm.epbs.common.enums.ErTableColEnum;
import kd.epm.epbs.common.enums.OperationTypeEnum;
import kd.epm.epbs.common.enums.model.DimTypeEnum;
import kd.epm.epbs.common.enums.model.MemberStorageTypeEnum;
import kd.epm.epbs.common.model.bean.DimTypeBean;
import kd.epm.epbs.common.model.bean.DimensionBean;
import kd.epm.epbs.common.model.bean.ModelBean;
import kd.epm.epbs.common.model.bean.ViewBean;
import kd.epm.epbs.common.model.cache.DimTypeCacheHelper;
import kd.epm.epbs.common.model.cache.EpbsMemberCacheHelper;
import kd.epm.epbs.common.model.cache.EpbsModelCache;
import kd.epm.epbs.common.model.cache.EpbsModelCacheHelper;
import kd.epm.epbs.common.util.BatchProcessHelper;
import kd.epm.epbs.common.util.CollectionUtils;
import kd.epm.epbs.common.util.DynamicObjectUtils;
import kd.epm.epbs.common.util.GlobalIdUtil;
import kd.epm.epbs.common.util.OperationLogUtil;
import kd.epm.epbs.common.util.OperationMsgUtil;

public class DimensionServiceHelper {

    /**
     * Prefixes passed to StringUtils.startsWithAny, so any code whose first character is a digit
     * is rejected.
     */
    private static final String [] num = new String [] {"1","2","3","4","5","6","7","8","9","0"};

    /**
     * The pattern allows only ASCII letters and digits, with no leading underscore. A leading
     * digit passes the pattern but is then rejected by checkDimOrFieldNumber. For example, "2Acct"
     * matches the pattern and then fails the digit check.
     */
    public static void checkDimensionNumber(String number) {

        Pattern reg = Pattern.compile("^(?!_)[a-zA-Z0-9]+$");
        Matcher matcher = reg.matcher(number);

        if (!matcher.matches()) {
            throw new KDBizException(ResManager.loadKDString("编码只可包含半角数字和半角字母，不可以数字开头，请修改后重试。", "DimensionServiceHelper_28", "epm-epbs-business", new Object[0]));
        }
        checkDimOrFieldNumber(number);

    }

    /**
     * Checks run in a fixed order and the first failure throws a KDBizException. The order is
     * member keywords, leading digit, reserved words, system prefixes, reserved column names, then
     * a dot. Reserved words and prefixes are compared case-insensitively, so "route" and "F_SYS_x"
     * are both refused.
     */
    public static void checkDimOrFieldNumber(String number) {

        MemberSaveValidUtil.checkMemberKeyWords(number);

        if (StringUtils.startsWithAny(number, num)) {
            throw new KDBizException(ResManager.loadKDString("编码只可包含半角数字和半角字母，不可以数字开头，请修改后重试。", "DimensionServiceHelper_28", "epm-epbs-business", new Object[0]));
        }

        if (number.equalsIgnoreCase("Process") || number.equalsIgnoreCase("Route") || number.equalsIgnoreCase("BP") || number.equalsIgnoreCase("R")) {
            throw new KDBizException(String.format(ResManager.loadKDString("“%1$s”、“%2$s”、“%3$s”、“%4$s”为编码保留字，请修改后重试。", "DimensionServiceHelper_25", "epm-epbs-business", new Object[0]), "Route", "R", "Process", "BP"));
        }

        if (number.toLowerCase().startsWith("f_sys_")) {
            throw new KDBizException(String.format(ResManager.loadKDString("编码不允许以“%s”开头，请修改后重试。", "DimensionServiceHelper_38", "epm-epbs-business", new Object[0]), "f_sys_"));
        }
        if (number.toLowerCase().startsWith("_sys")) {
            throw new KDBizException(String.format(ResManager.loadKDString("编码不允许以“%s”开头，请修改后重试。", "DimensionServiceHelper_38", "epm-epbs-business", new Object[0]), "_sys"));
        }

        // The lower-cased code is tested both as-is and with an "f" prefix. For example, "Name" is
        // rejected if either "name" or "fname" is among ErTableColEnum's fields.
        if (ErTableColEnum.getAllFields().contains("f" + number.toLowerCase()) || ErTableColEnum.getAllFields().contains(number.toLowerCase())) {
            throw new KDBizException(String.format(ResManager.loadKDString("“%s”为编码保留字，请修改后重试。", "DimensionServiceHelper_37", "epm-epbs-business", new Object[0]), number));
        }

        if (number.contains(".")) {
            throw new KDBizException(ResManager.loadKDString("维度编码和简码不允许包含“.”，请修改后重试。", "DimensionServiceHelper_13", "epm-epbs-business", new Object[0]));
        }

    }

    /**
     * Validates the dimension edit form before saving. Both codes are read from the form model and
     * the model id from the "model" custom parameter. The short number gets the same character
     * rules as the number. Its reserved-word check, unlike the number's, is case-sensitive.
     */
    public static void checkAddData(AbstractFormPlugin plugIn){
        Object model = plugIn.getView().getFormShowParameter().getCustomParam("model");
        String number = plugIn.getView().getModel().getValue("dimnumber").toString();

        checkDimensionNumber(number);

        final String shortNumber = plugIn.getView().getModel().getValue("dimshortnumber").toString();

        MemberSaveValidUtil.checkMemberKeyWords(number);

        Pattern reg = Pattern.compile("^(?!_)[a-zA-Z0-9]+$");
        Matcher matcher = reg.matcher(shortNumber);
        if (StringUtils.startsWithAny(shortNumber, num) || !matcher.matches()) {
            throw new KDBizException(ResManager.loadKDString("简码只可包含半角数字和半角字母，不可以数字开头，请修改后重试。", "DimensionServiceHelper_10", "epm-epbs-business", new Object[0]));
        }

        if (shortNumber.equals("Process") || shortNumber.equals("Route") || shortNumber.equals("BP") || shortNumber.equals("R")) {
            throw new KDBizException(String.format(ResManager.loadKDString("“%1$s”、“%2$s”、“%3$s”、“%4$s”为简码保留字，请修改后重试。", "DimensionServiceHelper_26", "epm-epbs-business", new Object[0]), "Route", "R", "Process", "BP"));
        }


        if (shortNumber.contains(".")) {
            throw new KDBizException(ResManager.loadKDString("简码不允许包含“.”，请修改后重试。", "DimensionServiceHelper_13", "epm-epbs-business", new Object[0]));
        }

        // The duplicate lookup below reads through this model cache's metadata entity, so it
        // queries the same entity that saveData writes to.
        EpbsModelCache modelCache = EpbsModelCacheHelper.getCacheClearThreadOnlyForBuildModel((Long)model);

        // Uniqueness is checked only when creating a new dimension. Each code is tested against
        // both the existing numbers and the existing short numbers, in both directions, so no
        // number or short number can collide with any existing code.
        if (OperationStatus.ADDNEW == plugIn.getView().getFormShowParameter().getStatus()) {
            // Keys are existing numbers and values their short numbers, all lower-cased. If two
            // rows share a lower-cased number, the merge function keeps the first.
            Map<String, String> numberMap = QueryServiceHelper.query(modelCache.getMetaDataEntity("epbs_dimension"), "number,shortnumber", new QFilter[]{new QFilter("model", "=", model)})
                    .stream().collect(Collectors.toMap(o -> o.getString("number").toLowerCase(), o -> o.getString("shortnumber").toLowerCase(), (o1, o2) -> o1));

            if (numberMap.containsKey(number.toLowerCase())) {
                throw new KDBizException(String.format(ResManager.loadKDString("体系下已存在维度编码（不区分大小写）“%s”，请修改后重试。", "DimensionServiceHelper_32", "epm-epbs-business", new Object[0]), number));
            }
            if (numberMap.containsKey(shortNumber.toLowerCase())) {
                throw new KDBizException(String.format(ResManager.loadKDString("体系下已存在维度编码（不区分大小写）“%s”，简码不能与其他维度编码一样，请修改后重试。", "DimensionServiceHelper_36", "epm-epbs-business", new Object[0]), shortNumber));
            }

            if (numberMap.containsValue(number.toLowerCase())) {
                throw new KDBizException(String.format(ResManager.loadKDString("体系下已存在维度简码（不区分大小写）“%s”，编码不能与其他维度简码一样，请修改后重试。", "DimensionServiceHelper_35", "epm-epbs-business", new Object[0]), number));
            }
            if (numberMap.containsValue(shortNumber.toLowerCase())) {
                throw new KDBizException(String.format(ResManager.loadKDString("体系下已存在维度简码（不区分大小写）“%s”，请修改后重试。", "DimensionServiceHelper_33", "epm-epbs-business", new Object[0]), shortNumber));
            }
        }

    }

    /**
     * Builds an unsaved system dimension from a default enum entry, tied to the cache's model. It
     * gets no id, status or sequence; saveData fills those in. dtypeid stays unset when no
     * dimension type is found for the model's source app.
     */
    public static DynamicObject buildDimension(EpbsModelCache modelCache, DefaultDimensionEnum defaultDimensionEnum) {
        DynamicObject dimension = DynamicObjectUtils.newDynamicObject(modelCache.getMetaDataEntity("epbs_dimension"));

        dimension.set("name", defaultDimensionEnum.getName());
        dimension.set("number", defaultDimensionEnum.getNumber());
        dimension.set("shortnumber", defaultDimensionEnum.getDimTypeEnum().getShortNumber());
        dimension.set("type", "3");
        dimension.set("issysdimension", "1");
        dimension.set("model", modelCache.getModel().getId());
        DimTypeBean dimType = DimTypeCacheHelper.get().getDimType(modelCache.getModel().getSrcAppNum(), defaultDimensionEnum.getDimTypeEnum());
        if (dimType != null) {
            dimension.set("dtypeid", dimType.getId());
        }
        return dimension;
    }

    /**
     * Single-item wrapper over the list overload. It returns the first result, or an empty JSON
     * object when the input is null or produced no result.
     */
    public static JSONObject saveData(DynamicObject dimension) {
        if (dimension == null) {
            return new JSONObject();
        }
        List<DynamicObject> dimensions = new ArrayList<>(1);
        dimensions.add(dimension);
        List<JSONObject> results = saveData(dimensions);
        if (!results.isEmpty()) {
            return results.get(0);
        }
        return new JSONObject();
    }

    /**
     * All dimensions are assumed to belong to the model of the first element, whose id is used for
     * the cache, sequencing and invalidation. Each result holds dimId and viewId, the latter 0 for
     * From and Route types.
     */
    public static List<JSONObject> saveData(List<DynamicObject> dimensions) {
        List<JSONObject> results = new ArrayList<>(dimensions.size());
        if (CollectionUtils.isEmpty(dimensions)) {
            return results;
        }
        long modelId = dimensions.get(0).getLong("model");

        List<String> numbers = new ArrayList<>(10);//日志需要

        EpbsModelCache modelCache = EpbsModelCacheHelper.getCacheClearThreadOnlyForBuildModel(modelId);

        long currUserId = RequestContext.get().getCurrUserId();
        Date now = TimeServiceHelper.now();

        // Nothing is saved during this loop, so getDimSeq returns the same value each time, and
        // adding i gives consecutive sequences. For example, with an existing max dseq of 4 and
        // three new dimensions, they get 5, 6 and 7.
        for (int i = 0; i < dimensions.size(); i++) {
            DynamicObject dimension = dimensions.get(i);
            dimension.set("status", "1");
            dimension.set("dseq", getDimSeq(modelId, modelCache) + i);

            dimension.set("creator", currUserId);
            dimension.set("createtime", now);
            dimension.set("modifier", currUserId);
            dimension.set("modifytime", now);

            // The id is assigned here, before saving, so the stored rows can be reloaded by id and
            // used in the rollback delete if post-processing fails.
            long id = GlobalIdUtil.genGlobalLongId();
            dimension.set("id", id);
            numbers.add(dimension.getString("number"));
        }
        SaveServiceHelper.save(dimensions.toArray(new DynamicObject[0]));

        try {

            // 初始化其它资源，失败时删除已保存的维度
            Long[] ids = dimensions.stream().map(o -> o.getLong("id")).toArray(Long[]::new);
            // Rows are reloaded by id before the views are built, and afterSaveDimension reads
            // each dimension from these reloaded objects.
            Map<Object, DynamicObject> dimensionMap = BusinessDataServiceHelper.loadFromCache(ids, modelCache.getMetaDataEntity("epbs_dimension"));
            // The Currency dimension gets key -1 so it is post-processed before the others, which
            // follow in dseq order.
            List<DynamicObject> sortedDims = dimensionMap.values().stream()
                    .sorted(Comparator.comparing(o -> DefaultDimensionEnum.Currency.getNumber().equals(o.getString("number")) ? -1 : o.getInt("dseq")))
                    .collect(Collectors.toList());
            for (DynamicObject dimension : sortedDims) {
                results.add(afterSaveDimension(modelCache, dimension));
            }
            OperationLogUtil.writeLog(modelCache.getModel().getSrcAppNum(), modelCache.getMetaDataEntity("epbs_dimension"), OperationTypeEnum.SAVE, OperationMsgUtil.getSaveSucTipWithNumber(String.join(",", numbers)));
        } catch (Exception e) {
            // Compensates for the earlier save by running the delete operation on the same
            // objects, then rethrows. As a result, no log is written and the cache invalidation
            // below is skipped.
            OperationServiceHelper.executeOperate("delete", modelCache.getMetaDataEntity("epbs_dimension"), dimensions.toArray(new DynamicObject[0]), OperateOption.create());
            throw e;
        }

        // Runs only after every dimension was post-processed, so later cache reads see the new
        // dimensions.
        EpbsModelCacheHelper.invalidateModelKeyById(modelId);

        return results;
    }

    /**
     * Requires dtypeid to resolve to a cached dimension type. From and Route dimensions get no
     * view and no member sync.
     */
    private static JSONObject afterSaveDimension(EpbsModelCache modelCache, DynamicObject dimension) {
        JSONObject result = new JSONObject();

        DimTypeBean dimTypeBean = DimTypeCacheHelper.get().getDimTypeById(dimension.getLong("dtypeid_id"));
        DimTypeEnum dimTypeEnum = dimTypeBean.getDimTypeEnum();

        if (dimTypeEnum == DimTypeEnum.From || dimTypeEnum == DimTypeEnum.Route) {
            result.put("viewId", 0L);
        } else {
            String dimNumber = dimension.getString("number");
            String viewGpNumber = dimension.getString("shortnumber");
            // The view group code comes from the short number. When it equals the dimension
            // number, "1" is appended, so "Entity"/"Entity" gives group "Entity1" while the view
            // itself keeps "Entity".
            if (dimNumber.equals(viewGpNumber)) {
                viewGpNumber += "1";
            }
            LocaleString viewGpName = ResManager.getLocaleString("默认视图组", "DimensionServiceHelper_6", "epm-epbs-business");

            DynamicObject viewGp = DimensionViewServiceHelper.saveDefaultViewGp(dimension, viewGpNumber, viewGpName, modelCache, null);

            LocaleString viewName = ResManager.getLocaleString("默认视图", "DimensionServiceHelper_8", "epm-epbs-business");
            // Period dimensions name their default view after monthly periods instead of the
            // generic default-view label.
            if (DimTypeEnum.Period == dimTypeEnum) {
                viewName = ResManager.getLocaleString("月期间", "DimensionServiceHelper_7", "epm-epbs-business");
            }
            DynamicObject viewDy = DimensionViewServiceHelper.saveDefaultView(dimension, dimNumber, viewName, modelCache, viewGp,null);

            result.put("viewId", viewDy.getLong("id"));
            //同步基础档案成员
            BaseDataMemberService baseDataMemberService = (BaseDataMemberService) SpiServiceFactory.getInstance(
                    modelCache.getModel().getAppTypeEnum(), BaseDataMemberService.class.getSimpleName());
            baseDataMemberService.syncBaseDataMember(modelCache.getModel().getId(), dimension.getLong("id"), viewDy.getLong("id"));
        }

        result.put("dimId", dimension.getLong("id"));

        return result;
    }

    /**
     * Returns one more than the largest existing dseq of the model. The query sorts ascending by
     * dseq, so the last row holds the maximum. When there are no rows or the query returns null,
     * it returns 1.
     */
    public static int getDimSeq(long modelId, EpbsModelCache modelCache) {
        QFilter qFilter = new QFilter("model", "=", modelId);
        QFilter[] qFilters = new QFilter[]{qFilter};

        DynamicObjectCollection dcs = QueryServiceHelper.query(modelCache.getMetaDataEntity("epbs_dimension"), "dseq", qFilters, "dseq");
        if(dcs != null) {
            return dcs.isEmpty() ? 1 : dcs.get(dcs.size() - 1).getInt("dseq") + 1;
        }else{
            return 1;
        }
    }

    /**
     * Applies updateStorage to the default view of the model's Process dimension. Any exception
     * during the lookup or the update is discarded, so callers never see a failure from it.
     */
    public static void upProcessStorage(long modelId){
        try {
            EpbsModelCache modelCache = EpbsModelCacheHelper.get(modelId);
            DimensionBean dimension = modelCache.getDimension(DefaultDimensionEnum.Process.getNumber());
            updateStorage(modelId, dimension.getId(), modelCache.getDefaultView(dimension.getId()).getId());
        } catch (Exception ignored) {

        }
    }

    /**
     * Only non-leaf members of the view whose storage type is not dynamic calculation are
     * selected. When none match, nothing is written and no cache is touched.
     */
    public static void updateStorage(long modelId, long dimensionId, long viewId){
        EpbsModelCache modelCache = EpbsModelCacheHelper.get(modelId);
        ViewBean viewBean = modelCache.getViewById(viewId);
        DimTypeBean dimType = modelCache.getDimTypeByDimensionId(dimensionId);

        QFilter qFilter= new QFilter("view","=",viewBean.getId())
                .and("isleaf","=",false)
                .and("storagetype","<>", MemberStorageTypeEnum.DYNAMIC_CALC.getValue());
        DynamicObjectCollection dynamicObjects = QueryServiceHelper.query(dimType.getMemberTreemodel(), "number", qFilter.toArray());

        if (!dynamicObjects.isEmpty()) {
            Set<String> numberSet = dynamicObjects.stream().map(o -> o.getString("number")).collect(Collectors.toSet());
            Date now = TimeServiceHelper.now();

            // Updates run in batches of at most 500 distinct numbers, each as one SQL statement
            // with an IN list. The WHERE clause filters on the view's group id, not the view id,
            // so matching numbers in any view of that group are updated too.
            BatchProcessHelper.batchConsume(new ArrayList<>(numberSet), 500, e -> {
                SqlBuilder sqlBuilder = new SqlBuilder();
                sqlBuilder.append("update ")
                        .append(dimType.getMemberTreeTable())
                        .append(" set fstoragetype = '5'")
                        .append(",fmodifytime = ?", now)
                        .append(" where fviewgpid = ? ", viewBean.getGroupId())
                        .appendIn(" and fnumber", e.toArray());
                DB.execute(modelCache.getAppDBRoute(), sqlBuilder);
            });

            // The direct SQL bypasses the ORM, so the entity cache, the member cache and the OLAP
            // base of this dimension's view group are refreshed afterwards.
            DynamicObjectUtils.clearEntityCache(dimType.getMemberTreemodel());
            EpbsMemberCacheHelper.invalidate(modelCache.getModel().getId(), dimensionId, true);
            BizModelInitHelper.updateOLAPBase(modelCache.getModel().getId(), dimensionId, viewBean.getGroupId());
        }
    }
}
