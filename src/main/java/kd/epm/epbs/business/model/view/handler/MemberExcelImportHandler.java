/*
 * Reads imported workbook rows into member value objects, links them into a parent/child tree,
 * validates them and saves the rows that pass. transDataList turns each row into a MemberExcelVO
 * and calls buildTree, which finds each parent in the import or among the view's stored members,
 * sets long numbers and, through syncCurrentMemberData, ids, levels and sequence numbers. The
 * checks that follow drop any row whose number has an entry in workValid. save writes the rows in
 * transactional batches of 5000, then creates share members, invalidates caches and refreshes OLAP
 * data on a pool thread. SaveMemberContext holds the shared state: lookup maps, the lowercase
 * number set, the sequence maps and the share map that transDataList fills and getShareMap reads,
 * so transDataList must run before save.
 */
package kd.epm.epbs.business.model.view.handler;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.epbs.business.model.bizmodel.BizModelInitHelper;
import kd.epm.epbs.business.model.dimension.ConsolidationServiceHelper;
import kd.epm.epbs.business.model.impor.ExcelImportHandler;
import kd.epm.epbs.business.model.member.ICMemberServiceHelper;
import kd.epm.epbs.business.model.member.MemberShareHelper;
import kd.epm.epbs.business.model.member.bean.ShareMember;
import kd.epm.epbs.business.model.member.memberlog.MemberLogService;
import kd.epm.epbs.business.model.member.memberlog.bean.MemberLogBean;
import kd.epm.epbs.business.model.member.memberlog.bean.MemberLogOpBean;
import kd.epm.epbs.business.model.view.bean.utils.MemberVoUtils;
import kd.epm.epbs.business.model.view.bean.vo.IMemberVO;
import kd.epm.epbs.business.model.view.bean.vo.MemberExcelVO;
import kd.epm.epbs.business.model.view.bean.vo.MemberVO;
import kd.epm.epbs.business.model.view.bean.vo.WorkBookData;
import kd.epm.epbs.business.model.view.context.MemberOperEnum;
import kd.epm.epbs.business.model.view.context.SaveMemberContext;
import kd.epm.epbs.business.model.view.valid.MemberAddNewValidUtil;
import kd.epm.epbs.business.model.view.valid.MemberBaseExcelImportValidator;
import kd.epm.epbs.business.model.view.valid.MemberSaveValidUtil;
import kd.epm.epbs.business.model.view.valid.MemberValidator;
import kd.epm.epbs.business.model.view.valid.ValidResult;
import kd.epm.epbs.business.permission.data.helper.DimMemManagerPermHelper;
import kd.epm.epbs.common.enums.MemberDataTypeEnum;
import kd.epm.epbs.common.enums.model.AggoprtEnum;
import kd.epm.epbs.common.enums.model.DimTypeEnum;
import kd.epm.epbs.common.enums.model.MemberRefTypeEnum;
import kd.epm.epbs.common.enums.model.MemberStorageTypeEnum;
import kd.epm.epbs.common.model.bean.DimTypeBean;
import kd.epm.epbs.common.model.bean.DimensionBean;
import kd.epm.epbs.common.model.bean.IMemberBean;
import kd.epm.epbs.common.model.bean.MemberBean;
import kd.epm.epbs.common.model.bean.PropBean;
import kd.epm.epbs.common.model.bean.ViewBean;
import kd.epm.epbs.common.model.cache.EpbsMemberCache;
import kd.epm.epbs.common.model.cache.EpbsMemberCacheHelper;
import kd.epm.epbs.common.model.cache.EpbsModelCache;
import kd.epm.epbs.common.model.cache.EpbsModelCacheHelper;
import kd.epm.epbs.common.model.cache.EpbsPropCacheHelper;
import kd.epm.epbs.common.thread.EpbsThreadPools;
import kd.epm.epbs.common.util.BatchProcessHelper;
import kd.epm.epbs.common.util.BizRequire;
import kd.epm.epbs.common.util.DynamicObjectUtils;
import kd.epm.epbs.common.util.GlobalIdUtil;
import kd.epm.epbs.common.util.QFBuilder;
import kd.epm.epbs.common.util.StringUtils;

/**
 * Each accessor below reads from the SaveMemberContext given to the constructor; getModelId
 * expects the model cache to hold a model.
 */
public class MemberExcelImportHandler extends ExcelImportHandler<SaveMemberContext, IMemberVO> {
    /**
     * Written to only when a save batch fails, just before that batch is rolled back.
     */
    public static final Log log = LogFactory.getLog(MemberExcelImportHandler.class);

    protected EpbsModelCache getModelCache() {
        return getContext().getModelCache();
    }

    protected Long getModelId() {
        return getModelCache().getModel().getId();
    }

    protected String getDimNumber() {
        return getContext().getDimNumber();
    }

    protected Long getDimensionId() {
        return getContext().getDimensionId();
    }

    protected Long getViewId() {
        return getContext().getViewId();
    }

    /**
     * Built on the first getValidator call and reused for the handler's lifetime; the lazy
     * creation is not synchronized.
     */
    private MemberValidator validator = null;

    protected MemberValidator getValidator() {
        if (validator == null) {
            validator = MemberBaseExcelImportValidator.getValidator(getContext());
        }
        return validator;
    }

    //保存的成员编码
    private final Set<String> saveMemberNumbers = Sets.newLinkedHashSet();

    /**
     * Returns the live set, which save fills with the number of every regular row that produced a
     * save object and of every share member created; insertion order is kept and repeats are
     * dropped.
     */
    public Set<String> getSaveMemberNumbers() {
        return saveMemberNumbers;
    }

    public MemberExcelImportHandler(SaveMemberContext context) {
        super(context);
    }

    /**
     * Row errors are keyed by the row number as a string, and every later step checks that key. A
     * row that has an entry is left out of the returned list, and workValid ends with the errors
     * of all rejected rows.
     */
    @Override
    protected List<IMemberVO> transDataList(WorkBookData workBookData, ValidResult<String> workValid) {
        MemberVoUtils voUtils = getContext().getVoUtils();
        List<IMemberVO> members = new ArrayList<>(10);

        //先构建成员
        List<Map<String, Object>> fieldDataList = workBookData.getFieldDataList();
        // limit caps how many data rows are read; headerRowIndex shifts the row numbers used in
        // error messages.
        int limit = getContext().getLimit();
        int headerRowIndex = getContext().getHeaderRowIndex();
        for (int i = 0; i < fieldDataList.size(); i++) {
            Map<String, Object> rowData = fieldDataList.get(i);
            // Reading stops at index limit, so at most limit rows are read; for example, limit 3
            // reads indices 0 to 2.
            if (i >= limit){
                break;
            }
            // Blank rows are skipped without an error and take no row number.
            if (rowData.isEmpty()){
                continue;
            }
            // With headerRowIndex 0, the first data entry (i = 0) is reported as row 2, the next
            // as row 3.
            int rowIndex = i + headerRowIndex + 2;
            try {
                // A row that fails to convert gets its exception message as its error; a null
                // result drops the row silently.
                MemberExcelVO member = voUtils.toMember(rowIndex, rowData);
                if (member != null) {
                    members.add(member);
                }
            } catch (Exception e) {
                workValid.setOk(false);
                workValid.getValidResultMap().put(String.valueOf(rowIndex), e.getMessage());
            }
        }

        //构建树形结构,重置父编码
        Map<String, MemberVO> srcMemberExcelMap = members.stream().filter(memberVO -> !memberVO.isShare())
                .collect(Collectors.toMap(IMemberVO::getNumber, o -> (MemberVO) o, (o1, o2) -> {
                    return o1;
                }));
        for (IMemberVO memberVO : members) {
            // Each call gets a new parent list, so cycle detection follows one chain from the
            // starting row. Rows already linked to a parent return at once.
            buildTree(srcMemberExcelMap, (MemberExcelVO) memberVO, workValid, new ArrayList<>(10));
        }


        //判断是否存在长编码重复的数据
        Set<String> set = Sets.newHashSetWithExpectedSize(members.size());
        Set<String> repeatSet = Sets.newHashSetWithExpectedSize(16);
        for (IMemberVO memberVO : members) {
            if (!set.add(memberVO.getLongNumber())) {
                repeatSet.add(memberVO.getLongNumber());
            }
        }
        for (IMemberVO memberVO : members) {
            MemberExcelVO memberExcelVO = (MemberExcelVO) memberVO;
            // Rows that already failed conversion or tree building keep their first error and skip
            // the checks below.
            if (workValid.getValidResultMap().containsKey(String.valueOf(memberExcelVO.getRowIndex()))) {
                continue;
            }

            if (repeatSet.contains(memberVO.getLongNumber())) {
                workValid.setOk(false);
                workValid.getValidResultMap().put(String.valueOf(memberExcelVO.getRowIndex()), ResManager.loadKDString("存在长编码相同的成员。", "MemberExcelImportHandler_6", "epm-epbs-business", new Object[0]));
            } else {
                // Descendants of a duplicate are flagged too: if "A!B" is repeated, the row
                // "A!B!C" matches the prefix "A!B!".
                boolean anyMatch = repeatSet.stream().anyMatch(o -> memberVO.getLongNumber().startsWith(o + "!"));
                if (anyMatch) {
                    workValid.setOk(false);
                    workValid.getValidResultMap().put(String.valueOf(memberExcelVO.getRowIndex()), ResManager.loadKDString("上级存在长编码相同的成员。", "MemberExcelImportHandler_7", "epm-epbs-business", new Object[0]));
                }
            }

            if (memberExcelVO.isShare()) {
                // A share row's source is resolved by number, first among stored members, then
                // among regular rows in this import; with neither, the row gets an error.
                MemberBean memberBean = getContext().getDbSrcMemberMap().get(memberExcelVO.getNumber());
                if (memberBean == null) {
                    IMemberVO srcMemberVO = srcMemberExcelMap.get(memberExcelVO.getNumber());
                    if (srcMemberVO == null) {
                        workValid.addValidResult(memberExcelVO.getRowIndex(), String.format(ResManager.loadKDString("成员“%s”不存在，无法新增共享。", "MemberExcelImportHandler_8", "epm-epbs-business", new Object[0]), memberExcelVO.getNumber()));
                    } else {
                        memberExcelVO.setRefMemberId(srcMemberVO.getId());
                    }
                } else {
                    memberExcelVO.setRefMemberId(memberBean.getId());
                }

                //父不是共享成员时记录该共享成员
                IMemberBean parent = memberExcelVO.getParent();
                if (parent != null && !parent.isShare()) {
                    // Keyed by long number, so the same member shared under different parents
                    // yields separate entries; getShareMap later reads this map.
                    getContext().addShareMemberExcelMap(memberExcelVO.getLongNumber(), memberExcelVO);
                }
            }

            //明细成员存储类型不能是动态计算
            if (!memberExcelVO.isShare() && memberExcelVO.isLeaf() && MemberStorageTypeEnum.DYNAMIC_CALC.getValue().equals(memberExcelVO.getStorageType())) {
                workValid.addValidResult(memberExcelVO.getRowIndex(),
                        ResManager.loadKDString("明细成员存储类型不允许是动态计算。", "MemberExcelImportHandler_9", "epm-epbs-business", new Object[0]));
            }

            // A new regular row may not be placed under a share member; buildTree also does not
            // attach children to share parents.
            if (memberExcelVO.getParent() != null && memberExcelVO.getParent().isShare() && memberExcelVO.isAddNew() && !memberExcelVO.isShare()) {
                workValid.setOk(false);
                workValid.addValidResult(memberExcelVO.getRowIndex(), String.format(ResManager.loadKDString("上级是共享成员，不允许新增。", "MemberExcelImportHandler_10", "epm-epbs-business", new Object[0]), memberExcelVO.getParentNumber()));
            }
        }

        // Error-free rows keyed by long number in row order; the duplicate check above leaves one
        // row per long number here.
        Map<String, IMemberVO> memberVOMap = Maps.newLinkedHashMapWithExpectedSize(members.size());
        members.forEach(mem -> {
            if (workValid.getValidResultMap().containsKey(String.valueOf(((MemberExcelVO) mem).getRowIndex()))) {
                return;
            }
            memberVOMap.put(mem.getLongNumber(), mem);
        });

        // On failure the validator's errors are merged into workValid. On success the list is
        // rebuilt from the map only when rows were filtered out.
        ValidResult<String> batchResult = getValidator().batchValid(memberVOMap);
        if (!batchResult.isOk()) {
            workValid.setOk(batchResult.isOk());
            workValid.setErrMsg(batchResult.getErrMsg());
            workValid.getValidResultMap().putAll(batchResult.getValidResultMap());
        } else {
            if (memberVOMap.size() != members.size()) {
                members.clear();
                members.addAll(memberVOMap.values());
            }
        }

        //成员校验有错误的不做处理
        members.removeIf(o -> workValid.getValidResultMap().containsKey(String.valueOf(((MemberExcelVO) o).getRowIndex())));
        return members;
    }

    /**
     * 构建导入成员的上下级关系并校验
     */
    protected boolean buildTree(Map<String, MemberVO> srcMemberExcelMap, MemberExcelVO memberExcelVO, ValidResult<String> workValid, List<String> parentNumbers) {
        // 判断是否需要构建层级关系
        if (memberExcelVO.getParent() == null) {

            //无父成员,是顶级成员
            if (!StringUtils.isNotEmpty(memberExcelVO.getParentNumber())) {
                // For a top-level row, the long number defaults to its own number, e.g. "A".
                if (memberExcelVO.getLongNumber() == null) {
                    memberExcelVO.setLongNumber(memberExcelVO.getNumber());
                }

                syncCurrentMemberData(memberExcelVO);
                return valid(memberExcelVO, workValid);
            }

            // A parent row from this import wins over a stored member with the same number.
            IMemberBean parent = srcMemberExcelMap.get(memberExcelVO.getParentNumber());
            if (parent == null) {
                //若未找到父级，则从视图已有成员中匹配
                parent = getContext().getViewDbMemberMap().get(memberExcelVO.getParentNumber());
            }

            //上级没有找到或者上级是共享成员
            if (parent == null) {
                workValid.setOk(false);
                workValid.getValidResultMap().put(String.valueOf(memberExcelVO.getRowIndex()),
                        ResManager.loadKDString("上级不存在或者上级是共享成员。", "MemberExcelImportHandler_2", "epm-epbs-business", new Object[0]));
                return false;
            }

            // Example: A names B as parent and B names A. Starting at A the list becomes [B],
            // recursion into B adds A, and recursion into A finds B already listed. A gets the
            // cycle error, and B gets "parent import failed".
            if (parentNumbers.contains(memberExcelVO.getParentNumber())) {
                workValid.setOk(false);
                workValid.getValidResultMap().put(String.valueOf(memberExcelVO.getRowIndex()),
                        ResManager.loadKDString("存在循环引用", "MemberExcelImportHandler_3", "epm-epbs-business", new Object[0]));
                return false;
            }

            //记录已经过的上级编码,用于检测循环引用
            parentNumbers.add(memberExcelVO.getParentNumber());


            // Only parents from this import are recursed into; stored parents already carry their
            // long number and level.
            if (parent instanceof MemberExcelVO) {
                boolean isSuccess = buildTree(srcMemberExcelMap, (MemberExcelVO) parent, workValid, parentNumbers);
                if (!isSuccess) {
                    workValid.setOk(false);
                    // An error already recorded for this row, such as the cycle message, is not
                    // replaced.
                    if (workValid.getValidResultMap().get(String.valueOf(memberExcelVO.getRowIndex())) == null) {
                        workValid.addValidResult(memberExcelVO.getRowIndex(), ResManager.loadKDString("上级导入失败。", "MemberExcelImportHandler_11", "epm-epbs-business", new Object[0]));
                    }
                    return false;
                }

                MemberExcelVO parentExcelVO = (MemberExcelVO) parent;
                // A share parent neither gets the child nor loses its leaf flag.
                if (!parentExcelVO.isShare()) {
                    parentExcelVO.addChildren(memberExcelVO);
                    parentExcelVO.setIsLeaf(false);
                }
            }

            // Parent "A!B" and number "C" give "A!B!C". This must be set before
            // syncCurrentMemberData, which matches stored members by long number.
            memberExcelVO.setLongNumber(parent.getLongNumber() + "!" + memberExcelVO.getNumber());
            syncCurrentMemberData(memberExcelVO);
            if (!valid(memberExcelVO, workValid)) {
                return false;
            }

            // The parent link and the level are set only after validation passes; the level
            // overwrites any value from syncCurrentMemberData.
            memberExcelVO.setParent(parent);
            memberExcelVO.setParentId(parent.getId());
            memberExcelVO.setLevel(parent.getLevel() + 1);
        }
        return true;
    }

    /**
     * Only KDBizException is turned into a row error; any other exception propagates to the
     * caller.
     */
    protected boolean valid(MemberExcelVO excelVo, ValidResult<String> workValid) {
        try {
            $valid(excelVo);
            return true;
        } catch (KDBizException e) {
            workValid.setOk(false);
            workValid.getValidResultMap().put(String.valueOf(excelVo.getRowIndex()), e.getMessage());
            return false;
        }
    }

    /**
     * 校验单个导入成员,不通过时抛出异常
     */
    protected void $valid(MemberExcelVO excelVo) {
        String number = excelVo.getNumber();
        // Numbers are compared in lower case: "Abc" and then "ABC" in the same import fail on the
        // second row. The number stays in the context set even if the stored-number check below
        // then fails.
        if (excelVo.isAddNew() && !excelVo.isShare()) {
            if (!getContext().getMemberLowerNumberSet().add(number.toLowerCase())) {
                throw new KDBizException(ResManager.loadKDString("已经存在该编码(不区分大小写)。", "MemberExcelImportHandler_12", "epm-epbs-business", new Object[0]));
            }
            BizRequire.isFalse(getContext().getDbDimLowerNumber().contains(excelVo.getNumber().toLowerCase()), () -> ResManager.loadKDString("当前视图组中已经存在该编码(不区分大小写)。", "MemberExcelImportHandler_1", "epm-epbs-business", new Object[0]));
        }

        // These checks run only when the parent's long number matches a stored member; parents
        // that exist only in this import skip them.
        MemberBean parent = getContext().getLongNumberMemberMap().get(excelVo.getParentLongNumber());
        if (parent != null) {
            if (excelVo.isAddNew()) {
                MemberAddNewValidUtil.checkByImport(getContext().getModelCache(), getContext().getMemberCache(),
                        parent.getId(), getContext().isCheckPermission());
            }
            //新增 新增了重复的 判断
            if (getContext().getOperationType() == MemberOperEnum.ADD && !excelVo.isAddNew()) {
                throw new KDBizException(ResManager.loadKDString("当前视图组中已经存在该编码(不区分大小写)。", "MemberExtExcelImportValidator_14", "epm-epbs-business", new Object[0]));
            }

            //与当前选中的视图一致
            if (!Objects.equals(getContext().getViewId(), parent.getViewId())) {
                throw new KDBizException(ResManager.loadKDString("上级成员的所属视图与当前选中的视图不一致。", "MemberExtExcelImportValidator_4", "epm-epbs-business", new Object[0]));
            }

            // checkLongNumber returns an error message, or null when the long number is
            // acceptable.
            String checkMsg = MemberSaveValidUtil.checkLongNumber(parent.getLongNumber(), number);
            if (checkMsg != null) {
                throw new KDBizException(checkMsg);
            }
        }

        if (excelVo.isUpdate()) {
            //判断无权限
            if (DimMemManagerPermHelper.isNoPerm(getContext().getModel().getId(), getContext().getDimensionId(), excelVo.getId())) {
                throw new KDBizException(ResManager.loadKDString("成员无管理权。", "MemberExtExcelImportValidator_15", "epm-epbs-business", new Object[0]));
            }
        }
    }

    /**
     * Runs once per row, since it returns as soon as an id is set. A stored member with the same
     * long number supplies id, level, leaf flag and sequence; otherwise a new global id is
     * generated.
     */
    protected void syncCurrentMemberData(MemberExcelVO memberExcelVO) {
        if (memberExcelVO.getId() != null) {
            return;
        }
        MemberBean dbMember = getContext().getLongNumberMemberMap().get(memberExcelVO.getLongNumber());
        if (dbMember != null) {
            memberExcelVO.setId(dbMember.getId());
            memberExcelVO.setLevel(dbMember.getLevel());
            memberExcelVO.setIsLeaf(dbMember.isLeaf());
            memberExcelVO.setSeq(dbMember.getDseq());
        } else {
            memberExcelVO.setId(DBServiceHelper.genGlobalLongId());
        }
        // Called with null when there is no stored match; it decides whether the row is an add or
        // an update.
        memberExcelVO.checkAddNewOrUpdate(getContext().getVoUtils(), dbMember);

        // A stored parent overrides the parent id and sets the level to the parent's level plus
        // one.
        MemberBean parentMember = getContext().getLongNumberMemberMap().get(memberExcelVO.getParentLongNumber());
        if (parentMember != null) {
            memberExcelVO.setParentId(parentMember.getId());
            memberExcelVO.setLevel(parentMember.getLevel() + 1);
        }
        if (memberExcelVO.isAddNew() && memberExcelVO.getSeq() == 0) {
            // New rows without a sequence take the next per-level counter of the view's sequence
            // map: a level whose counter is 7 yields 8, and a level with no counter starts at 1.
            // The cache map is updated in place.
            memberExcelVO.setSeq(getContext().getMemberCache().getSeqMap(getContext().getViewId()).compute(memberExcelVO.getLevel(), (k, v) -> v != null ? ++v : 1));
        }
    }

    @Override
    public void save(List<IMemberVO> members) {
        if (members == null || members.isEmpty()) {
            return;
        }

        MemberVoUtils voUtils = getContext().getVoUtils();

        EpbsModelCache modelCache = getModelCache();
        DimTypeBean dimType = getContext().getDimension().getDimType();
        EpbsMemberCache memberCache = getContext().getMemberCache();

        Map<String, DynamicObject> shareMemberMap = new HashMap<>(16);

        Map<Long, DynamicObject> saveMembers = Maps.newLinkedHashMap();
        Map<Long, DynamicObject> addNewMembers = Maps.newLinkedHashMap();
        Map<Long, DynamicObject> addBaseMembers = Maps.newLinkedHashMap();
        Set<Long> baseMemberIds = Sets.newLinkedHashSet();
        List<DynamicObject> propValList = Lists.newLinkedList();
        List<DynamicObject> innerList = Lists.newLinkedList();
        List<DynamicObject> consolidations = Lists.newLinkedList();
        Set<Long> addParentIds = new HashSet<>(16);

        ViewBean viewGp = getContext().getViewGp();
        Long groupId = viewGp.getId();
        BatchProcessHelper.batchConsume(members, 5000, batch -> {
            // Each batch of up to 5000 rows runs in its own new transaction, so a failure rolls
            // back only the current batch.
            try (TXHandle tx = TX.requiresNew("importMemberSave")) {
                // Stored rows for the batch's updates are loaded in one query and handed to
                // toMemberObject.
                Set<Long> upIds = batch.stream().filter(member -> ((MemberExcelVO) member).isUpdate()).map(IMemberVO::getId).collect(Collectors.toCollection(LinkedHashSet::new));
                Map<Object, DynamicObject> updateObjects = getUpdateObject(upIds, voUtils);
                for (IMemberVO memberVO : batch) {
                    MemberExcelVO excelVO = (MemberExcelVO) memberVO;
                    //构建需要保存的数据
                    DynamicObject object = voUtils.toMemberObject(excelVO, updateObjects);
                    // Rows that produce no save object are not saved and their numbers are not
                    // recorded.
                    if (object == null) {
                        continue;
                    }

                    getSaveMemberNumbers().add(excelVO.getNumber());
                    // For updates, this base member id drives the base member, property and
                    // aggregation updates below.
                    long baseMemberId = object.getLong("member.id");
                    if (excelVO.isUpdate()) {
                        saveMembers.put(object.getLong("id"), object);
                        baseMemberIds.add(baseMemberId);
                    } else if (!excelVO.isAddNew()) {
                        continue;
                    } else {
                        //共享成员不在此处新增
                        if (!excelVO.isShare()) {
                            addNewMembers.put(object.getLong("id"), object);

                            // Parents of new rows are collected so that each share of such a
                            // parent can get a matching share of the new child.
                            long parentId = object.getLong("parent");
                            if (parentId != 0L) {
                                addParentIds.add(parentId);
                            }

                            DynamicObject baseMember = DynamicObjectUtils.newDynamicObject(dimType.getBaseMemberModel());
                            // A new regular row gets a new base member with a new global id,
                            // filled from the tree row and linked through "member"; custom
                            // properties are then attached to that new id.
                            baseMemberId = GlobalIdUtil.genGlobalLongId();
                            baseMember.set("id", baseMemberId);
                            voUtils.fillNewBaseMember(baseMember, object);
                            addBaseMembers.put(baseMember.getLong("id"), baseMember);
                            object.set("member", baseMember);
                        }
                    }

                    //自定义属性
                    voUtils.dealCustomProperty(excelVO, baseMemberId, propValList);
                }

                try {
                    //保存新增和修改的成员,再保存新增的基础成员
                    saveMembers(new ArrayList<>(addNewMembers.values()), true);
                    saveMembers(new ArrayList<>(saveMembers.values()), false);
                    SaveServiceHelper.save(addBaseMembers.values().toArray(new DynamicObject[0]));
                    addBaseMembers.clear();


                    // One timestamp is used for every modify time written in this batch.
                    Date now = TimeServiceHelper.now();

                    //更新基础成员
                    saveUpBaseMember(voUtils, dimType, saveMembers.values(), baseMemberIds, now);
                    // Loads the tree rows whose refmember is one of the collected parents, i.e.
                    // the parents' shares, grouped by the referenced parent id.
                    Map<Long, List<DynamicObject>> parentRefMembersMap = Arrays.stream(BusinessDataServiceHelper.load(dimType.getMemberTreemodel(),
                            "id,level,longnumber,enable,isleaf,dseq,view,refmember",
                            new QFilter("refmember", "in", addParentIds).toArray()))
                            .collect(Collectors.groupingBy(o -> o.getLong("refmember_id")));
                    addParentIds.clear();
                    //生成共享
                    if (!parentRefMembersMap.isEmpty()) {
                        for (DynamicObject addNewMember : addNewMembers.values()) {
                            List<DynamicObject> parentRefMembers = parentRefMembersMap.get(addNewMember.getLong("parent"));
                            if (parentRefMembers != null) {
                                for (DynamicObject parentRefMember : parentRefMembers) {
                                    //生成新的共享对象成员
                                    DynamicObject shareMember = MemberShareHelper.buildShareMember(parentRefMember,
                                            addNewMember,
                                            dimType,
                                            memberCache.getSeqMap(getViewId()));
                                    // Keyed by long number, so a later share with the same long
                                    // number replaces an earlier one.
                                    shareMemberMap.put(shareMember.getString("longnumber"), shareMember);
                                }
                            }
                        }
                        parentRefMembersMap.clear();

                    }

                    //自定义属性保存
                    saveProp(propValList, baseMemberIds, modelCache);
                    propValList.clear();

                    //保存汇总信息
                    saveMemberAggInfo(dimType, saveMembers.values(), baseMemberIds, now);
                    upParentLeaf(addNewMembers.values(), modelCache, dimType.getMemberTreeTable());
                    upParentLeaf(saveMembers.values(), modelCache, dimType.getMemberTreeTable());
                    upAggoprt(saveMembers.values(), modelCache, dimType.getMemberTreeTable(), groupId, now);


                    //创建合并明细
                    if (dimType.getDimTypeEnum() == DimTypeEnum.Entity && viewGp.isConsolidation()) {
                        consolidations.addAll(addNewMembers.values().stream()
                                .filter(o -> MemberRefTypeEnum.ADDNEW.getValue().equals(o.getString("reftype")))
                                .collect(Collectors.toList()));
                        consolidations.addAll(saveMembers.values().stream()
                                .filter(o -> MemberRefTypeEnum.ADDNEW.getValue().equals(o.getString("reftype")))
                                .collect(Collectors.toList()));
                        ConsolidationServiceHelper.createConsolidation(modelCache, groupId, consolidations, true);
                        consolidations.clear();
                    }

                    // For Entity dimensions, inner members are created from all new and updated
                    // rows of the batch.
                    if (dimType.getDimTypeEnum() == DimTypeEnum.Entity) {
                        innerList.addAll(addNewMembers.values());
                        innerList.addAll(saveMembers.values());
                        ICMemberServiceHelper.createInnerMember(modelCache, dimType, groupId, innerList, true);
                        innerList.clear();
                    }

                    saveMembers.clear();
                    addNewMembers.clear();
                    baseMemberIds.clear();
                } catch (Throwable ex) {
                    log.error("MemberExcelImportHandler-error:", ex);
                    tx.markRollback();
                    throw new KDBizException(ex.getMessage());
                }
            }
        });


        // Share rows from the import are added after the generated shares; on an equal long number
        // the import's version replaces the generated one.
        shareMemberMap.putAll(MemberShareHelper.getShareMemberMap(getShareMap(members).values(), dimType, memberCache, null));

        for (DynamicObject shareMember : shareMemberMap.values()) {
            getSaveMemberNumbers().add(shareMember.getString("number"));
        }
        saveMembers(new ArrayList<>(shareMemberMap.values()), true);
        upParentLeaf(shareMemberMap.values(), modelCache, dimType.getMemberTreeTable());


        // Entity caches and member and property caches are cleared so later reads load the saved
        // data.
        DynamicObjectUtils.clearEntityCache(dimType.getMemberTreemodel());
        DynamicObjectUtils.clearEntityCache(dimType.getBaseMemberModel());
        Long modelId = getModelId();
        Long dimensionId = getDimensionId();

        EpbsMemberCacheHelper.invalidate(modelId, dimensionId, true);
        EpbsPropCacheHelper.invalidate(dimensionId);

        //异步更新olap库表信息
        EpbsThreadPools.commonExecute(() -> {
            BizModelInitHelper.updateOLAPBase(getModelId(), dimensionId, getContext().getViewGp().getId());
            if (dimType.getDimTypeEnum() == DimTypeEnum.Entity) {

                EpbsModelCache newModelCache = EpbsModelCacheHelper.getCacheClearThreadOnlyForBuildModel(modelId);
                DimensionBean icDim = newModelCache.getFromEntityDimension(dimensionId);

                if (icDim != null) {
                    ViewBean icView = newModelCache.getFromEntityView(viewGp);
                    EpbsMemberCacheHelper.invalidate(modelId, icDim.getId());
                    BizModelInitHelper.updateOLAPBase(modelId, icDim.getId(), icView.getGroupId());
                }

                DimensionBean entityRouteDim = newModelCache.getEntityRouteDimension();
                if (entityRouteDim != null) {
                    ViewBean routeView = newModelCache.getEntityRouteView(viewGp);
                    EpbsMemberCacheHelper.invalidate(modelId, entityRouteDim.getId());
                    BizModelInitHelper.updateOLAPBase(modelId, entityRouteDim.getId(), routeView.getGroupId());
                }
                // The query result is cached in ThreadCache under a key built from the view group
                // id.
                DynamicObjectCollection icViewDys = (DynamicObjectCollection) ThreadCache.get("createInnerMember" + viewGp.getId(), () -> {
                    QFilter qFilter = new QFilter("refentityviewgp", "=", viewGp.getId());
                    return QueryServiceHelper.query(modelCache.getMetaDataEntity("epbs_struct_view"),
                            "id,dimension", qFilter.toArray());
                });
                Set<Long> groupIdSet = new HashSet<>(16);
                for (DynamicObject icViewDy : icViewDys) {
                    ViewBean viewById = modelCache.getViewById(icViewDy.getLong("id"));
                    if (groupIdSet.add(viewById.getGroupId())) {
                        EpbsMemberCacheHelper.invalidate(modelId, viewById.getDimensionId());
                        BizModelInitHelper.updateOLAPBase(modelId, viewById.getDimensionId(), viewById.getGroupId());
                    }
                }
            }
        });
    }

    /**
     * Saves the rows, then writes one operation log per call on a pool thread. New rows log the
     * view named by their own view_id; updated rows log the context's current view.
     */
    protected void saveMembers(List<DynamicObject> members, boolean isAddNew) {
        if (members.isEmpty()) {
            return;
        }
        DynamicObjectUtils.save(members);
        EpbsThreadPools.commonExecute(() -> {
            List<MemberLogBean> memberLogBeanList = new ArrayList<>(members.size());
            String opDesc = ResManager.loadKDString("新增成功", "MemberExcelImportHandler_4", "epm-epbs-business", new Object[0]);
            EpbsModelCache modelCache = getModelCache();
            for (DynamicObject member : members) {
                ViewBean view;
                if (isAddNew) {
                    view = modelCache.getViewById(member.getLong("view_id"));
                } else {
                    view = getContext().getView();
                }
                MemberLogBean memberLogBean = new MemberLogBean(view.getNumber(), member.getString("number"), opDesc);
                memberLogBeanList.add(memberLogBean);
            }

            MemberLogOpBean memberLogOpBean = new MemberLogOpBean(getModelId(), getDimensionId(),
                    getContext().getMemberImportTypeEnum().getMemberLogOpTypeEnum(isAddNew), RequestContext.get().getLoginIP());
            MemberLogService.getInstance().saveMemberLogs(memberLogOpBean, memberLogBeanList);
        });
    }

    /**
     * Copies the updated fields from each tree row onto its base member and stamps the modify
     * time. Rows whose base member is not loaded are skipped, and all loaded base members are
     * saved.
     */
    protected void saveUpBaseMember(MemberVoUtils voUtils, DimTypeBean dimType, Collection<DynamicObject> saveMembers, Set<Long> baseMemberIds, Date now) {
        if (saveMembers.isEmpty() || baseMemberIds.isEmpty()) {
            return;
        }
        DynamicObject[] baseMembers = BusinessDataServiceHelper.load(dimType.getBaseMemberModel(),
                voUtils.getBaseFields(),
                new QFilter("id", "in", baseMemberIds).toArray());
        Map<Long, DynamicObject> baseMemberMap = Arrays.stream(baseMembers)
                .collect(Collectors.toMap(o -> o.getLong("id"), o -> o, (key1, key2) -> key2));
        for (DynamicObject saveMember : saveMembers) {
            DynamicObject baseMember = baseMemberMap.get(saveMember.getLong("member_id"));
            if (baseMember == null) {
                continue;
            }
            voUtils.fillBaseMember(baseMember, saveMember);
            baseMember.set("modifytime", now);
        }
        DynamicObjectUtils.save(baseMembers);
    }

    protected void saveMemberAggInfo(DimTypeBean dimTypeBean, Collection<DynamicObject> saveMembers, Set<Long> baseMemberIds, Date now) {
        if (!saveMembers.isEmpty()) {
            // When several tree rows point to one base member, the first row's values are used.
            Map<Long, DynamicObject> memberIdMap = saveMembers.stream().collect(Collectors.toMap(o -> o.getLong("member_id"), o -> o, (o1, o2) -> o1));
            // Loads every tree row that references these base members, so other rows of the same
            // base member, such as shares, get the same name and storage type.
            DynamicObject[] load = BusinessDataServiceHelper.load(dimTypeBean.getMemberTreemodel(), "name,storagetype,aggoprt,parent,modifytime,member_id",
                    new QFilter("member", "in", baseMemberIds).toArray());
            for (DynamicObject dy : load) {
                DynamicObject dynamicObject = memberIdMap.get(dy.getLong("member_id"));
                if (dynamicObject == null) {
                    continue;
                }
                dy.set("name", dynamicObject.get("name"));
                dy.set("storagetype", dynamicObject.get("storagetype"));
                dy.set("modifytime", now);
                // The operator is copied only to rows under a parent with the same number as the
                // saved row's parent, e.g. both under "P".
                if (dynamicObject.get("parent.number") != null && dynamicObject.getString("parent.number").equals(dy.getString("parent.number"))) {
                    dy.set("aggoprt", dynamicObject.get("aggoprt"));
                }
                // In dimensions with a data type, any member whose data type is not dynamic
                // calculation gets SKIP, which overrides the copied operator.
                if (dimTypeBean.getDimTypeEnum().hasDataType()
                        && !MemberDataTypeEnum.getByCode(dynamicObject.getString("datatype")).isDyCalc()
                ) {
                    dy.set("aggoprt", AggoprtEnum.SKIP.getValue());
                }
            }
            DynamicObjectUtils.save(load);
        }
    }

    /**
     * Sets the leaf flag to '0' on each distinct parent id that still has at least one child row
     * in the table; the ids are joined straight into the IN list.
     */
    protected void upParentLeaf(Collection<DynamicObject> memberDys, EpbsModelCache modelCache, String table) {
        if (memberDys == null || memberDys.isEmpty()){
            return;
        }
        String[] parentIds = memberDys.stream().map(m -> m.getString("parent_id")).distinct().toArray(String[]::new);
        String sql = "update " + table + " set fisleaf = '0' where fid in (select T.fparentid from (select fparentid from " + table + " where fparentid in ( " + String.join(",", parentIds) + " )) T)";
        DB.execute(modelCache.getAppDBRoute(), sql);
    }


    /**
     * Rows in the view group with the given number under a parent with the given parent number get
     * the new operator and modify time, which covers every such row in the group.
     */
    protected void upAggoprt(Collection<DynamicObject> memberDys, EpbsModelCache modelCache, String table, long groupId, Date now) {
        if (memberDys == null || memberDys.isEmpty()){
            return;
        }
        Set<String> numberKeySet = new HashSet<>(16);
        List<Object[]> paramsList = getUpAggParams(memberDys, numberKeySet, groupId, now);

        if (!paramsList.isEmpty()) {
            String sql = "update " + table + " set faggoprt = ?,fmodifytime = ? where  fid in (select T.fid from (select a.fid from " + table + " a left join " + table + " b on a.fparentid = b.fid where a.fviewgpid =? and  a.fnumber = ? and b.fnumber = ?) T)";
            DB.executeBatch(modelCache.getAppDBRoute(), sql, paramsList);
        }

    }


    /**
     * For each base member, property values of the context's properties are deleted in one batch
     * statement with one parameter row per member; then the new values are saved.
     */
    protected void saveProp(List<DynamicObject> propValList, Set<Long> baseMemberIds, EpbsModelCache modelCache) {
        List<PropBean> properties = getContext().getProperties();
        if (!properties.isEmpty() && !baseMemberIds.isEmpty()) {

            List<Long> propIds = properties.stream().map(PropBean::getId).collect(Collectors.toList());
            List<Object[]> paramsList = baseMemberIds.stream().map(o -> new Object[]{o}).collect(Collectors.toList());
            String sql = "delete from " + modelCache.getMemberPropValueTable("epbs_membpropval") + " where fmemberid = ? and fpropertydefinedid in ( " + propIds.stream().map(e -> e + "").collect(Collectors.joining(","))
                    + " )";
            DB.executeBatch(modelCache.getAppDBRoute(), sql, paramsList);
        }

        if (!propValList.isEmpty()) {
            DynamicObjectUtils.save(propValList);
        }
    }

    /**
     * Builds the share entries to create from share rows that survived validation. Regular rows
     * are keyed by number and share rows by long number, so both kinds sit in one map, grouped by
     * parent number in insertion order.
     */
    protected Map<String, ShareMember> getShareMap(List<IMemberVO> members) {
        Map<String, MemberVO> srcMemberExcelMap = members.stream().filter(memberVO -> !memberVO.isShare())
                .collect(Collectors.toMap(IMemberVO::getNumber, o -> (MemberVO) o, (o1, o2) -> {
                    return o1;
                }));

        Map<String, MemberVO> shareMemberExcelMap = getContext().getShareMemberExcelMap();
        // Share rows rejected by validation are not among the members saved.
        shareMemberExcelMap.values().removeIf(o -> !members.contains(o));
        Map<String, MemberVO> allMemberMap = new LinkedHashMap<>(srcMemberExcelMap);
        allMemberMap.putAll(shareMemberExcelMap);
        Map<String, List<MemberVO>> parentMemberExcelMap = allMemberMap.values().stream().collect(Collectors.groupingBy(MemberVO::getParentNumber, LinkedHashMap::new, Collectors.toList()));
        EpbsMemberCache memberCache = getContext().getMemberCache();

        Map<String, MemberVO> firstLevelShareMemberMap = MemberShareHelper.getFirstLevelShareMemberMap(memberCache, getContext().getViewGp().getId(),
                shareMemberExcelMap, parentMemberExcelMap);
        Map<String, ShareMember> shareMap = new LinkedHashMap<>(16);
        for (MemberVO memberVO : firstLevelShareMemberMap.values()) {

            IMemberBean parent = memberVO.getParent();
            // Shares without a parent are skipped; the rest are built from the parent's id, level,
            // long number, view and view group, with sequences from the current view's map.
            if (parent != null) {
                Long viewId = parent.getViewId();
                ViewBean view = getContext().getModelCache().getViewById(viewId);
                MemberShareHelper.buildShareMemberMap(shareMap, memberCache.getSeqMap(getContext().getViewId()),
                        memberVO, memberCache, parent.getId(), parent.getLevel(), parent.getLongNumber(), viewId,
                        view.getGroupId());
            }
        }
        return shareMap;
    }


    /**
     * 构建更新汇总方式的参数,同一上级下的同一编码只取一次
     */
    protected List<Object[]> getUpAggParams(Collection<DynamicObject> members, Set<String> numberKeySet, long groupId, Date now) {
        // The key is parentNumber + "!" + number, e.g. "P!A"; the first row with a key sets its
        // operator. The parameter order matches the statement's placeholders: operator, modify
        // time, group id, number, parent number.
        List<Object[]> paramsList = new ArrayList<>(members.size());
        for (DynamicObject dynamicObject : members) {
            String number = dynamicObject.getString("number");
            String parentNumber = dynamicObject.getString("parent.number");
            if (numberKeySet.add(parentNumber + "!" + number)) {
                paramsList.add(new Object[]{dynamicObject.getString("aggoprt"), now, groupId, number, parentNumber});
            }
        }
        return paramsList;
    }

    /**
     * Loads the rows to update, limited to the current dimension; ids outside it are missing from
     * the map. Keys are Long ids, and an empty or null set returns an empty map without a query.
     */
    protected Map<Object, DynamicObject> getUpdateObject(Set<Long> upIds, MemberVoUtils voUtils) {
        if (upIds == null || upIds.isEmpty()) {
            return Collections.emptyMap();
        }
        QFBuilder builder = new QFBuilder();
        builder.add("dimension", "=", getContext().getDimensionId());
        builder.add("id", "in", upIds);
        DynamicObject[] object = BusinessDataServiceHelper.load(getContext().getMemberModel(), voUtils.getFields(), builder.toArray());
        return Stream.of(object).collect(Collectors.toMap(o -> o.getLong("id"), o -> o));
    }

}
