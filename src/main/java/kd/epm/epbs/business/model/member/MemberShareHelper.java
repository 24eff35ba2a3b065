/*
 * Builds shared-member copies of a dimension tree and turns them into storable records.
 * getFirstLevelShareMemberMap finds shared members whose parent is not shared, merges imported
 * rows and the referenced member's own children into each one's subtree, and returns the roots.
 * The collection form of getShareMemberMap walks those trees top-down into ShareMember rows keyed
 * by long number, giving each new row a fresh id, level and per-level dseq. The ShareMember form
 * of getShareMemberMap then copies each referenced member into a new record carrying those
 * structural fields. The dseq counter map is mutated in place by buildShareMemberMap and
 * buildShareMember, so sharing one map keeps numbering continuous across calls.
 */
package kd.epm.epbs.business.model.member;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.epm.epbs.business.model.member.bean.ShareMember;
import kd.epm.epbs.business.model.view.bean.utils.LongNumberUtil;
import kd.epm.epbs.business.model.view.bean.vo.IMemberVO;
import kd.epm.epbs.business.model.view.bean.vo.MemberVO;
import kd.epm.epbs.common.enums.model.MemberRefTypeEnum;
import kd.epm.epbs.common.model.bean.DimTypeBean;
import kd.epm.epbs.common.model.bean.IMemberBean;
import kd.epm.epbs.common.model.bean.MemberBean;
import kd.epm.epbs.common.model.bean.ViewBean;
import kd.epm.epbs.common.model.cache.EpbsMemberCache;
import kd.epm.epbs.common.model.cache.EpbsModelCache;
import kd.epm.epbs.common.model.cache.EpbsModelCacheHelper;
import kd.epm.epbs.common.util.DynamicObjectUtils;
import kd.epm.epbs.common.util.GlobalIdUtil;

import org.jetbrains.annotations.NotNull;

public class MemberShareHelper {

    /**
     * 获取首层共享节点，共享节点的子层级以父层级为基本构成分支
     */
    public static Map<String, MemberVO> getFirstLevelShareMemberMap(EpbsMemberCache memberCache, long viewGpId, Map<String, MemberVO> shareMemberExcelMap, Map<String, List<MemberVO>> parentMemberExcelMap) {
        Map<String, MemberVO> firstLevelShareMemberMap = new LinkedHashMap<>(16);
        // Cache-derived entries go into this copy, so the caller's shareMemberExcelMap is left
        // unchanged; parentMemberExcelMap, by contrast, is mutated below.
        Map<String, MemberVO> _shareMemberExcelMap = new LinkedHashMap<>(shareMemberExcelMap);
        Map<String, MemberBean> longNumberMemberMap = memberCache.getLongNumberMemberMap(viewGpId);
        // 遍历所有长编码对应的成员
        if (longNumberMemberMap != null) {
            for (MemberBean member : longNumberMemberMap.values()) {
                MemberBean parent = member.getParent();
                // 父成员不是共享则就是首层共享
                if (parent != null && member.isShare() && !parent.isShare()) {
                    // An imported row with the same long number takes precedence; the cached
                    // member is only added when no such row exists.
                    MemberVO firstLevelShareMember = _shareMemberExcelMap.get(member.getLongNumber());
                    if (firstLevelShareMember == null) {
                        // buildMemberVO copies the cached member's whole subtree, keeping its
                        // original long numbers.
                        MemberVO memberVO = buildMemberVO(member);
                        _shareMemberExcelMap.put(memberVO.getLongNumber(), memberVO);
                        // Registering the new VO under its parent number makes it visible to later
                        // lookups in the caller's map as well.
                        List<MemberVO> memberVOS = parentMemberExcelMap.computeIfAbsent(memberVO.getParentNumber(), k -> new ArrayList<>(10));
                        memberVOS.add(memberVO);
                    }
                }
            }
        }
        // 非首层共享可以理解为单独建立的。共享的分支以父层级的模型构成。
        // 下面进行将单独的共享父模型的子分支合并到共享模型中。
        for (MemberVO shareMember : _shareMemberExcelMap.values()) {
            // Imported rows are grouped by parent number, so rows whose parent number equals this
            // member's number are grafted under it; passing null stops addChildShare from
            // recursing further.
            List<MemberVO> memberExcelVOS = parentMemberExcelMap.get(shareMember.getNumber());
            // 1.非首层共享
            addChildShare(shareMember, memberExcelVOS, null);
            firstLevelShareMemberMap.put(shareMember.getLongNumber(), shareMember);
        }
        // 2. 首层共享
        for (MemberVO shareMember : firstLevelShareMemberMap.values()) {
            // 首层共享成员已经构建了模型树，这里不能有分支丢失，所以也加一下子分支构成的树
            MemberBean member = memberCache.getMember(shareMember.getRefMemberId());
            if (member != null) {
                List<MemberBean> children = member.getChildren();
                // Passing the map here lets each grafted child pick up imported rows filed under
                // its own number, one level deep.
                addChildShare(shareMember, children, parentMemberExcelMap);
            }
        }
        return firstLevelShareMemberMap;
    }

    /**
     * Merges a list of candidate children into shareMember by number: a candidate whose number
     * already exists is not added again, a MemberVO is attached as is, and a MemberBean is rebuilt
     * under the share with buildChildMemberExcelVO. Recursion only happens when
     * parentMemberExcelMap is non-null and always passes null, so it goes at most one extra level.
     */
    public static void addChildShare(MemberVO shareMember,  List<? extends IMemberBean> memberExcelVOS, Map<String, List<MemberVO>> parentMemberExcelMap) {
        if (memberExcelVOS != null) {
            List<? extends IMemberVO> children = shareMember.getChildren();
            Map<String, MemberVO> childNumberMap = new HashMap<>(16); // 子层级构建树，编码相同的并入一个子树
            if (children != null) {
                children.forEach(o -> {
                    // If existing children repeat a number, the later one wins as the merge
                    // target.
                    MemberVO vo = childNumberMap.put(o.getNumber(), (MemberVO) o);
                });
            }
            for (IMemberBean child : memberExcelVOS) {
                // Example: the share already has child "A" and the list also has "A"; the existing
                // "A" is kept, nothing is added, but it can still receive grandchildren below.
                MemberVO shareChild = childNumberMap.get(child.getNumber());
                if (shareChild == null) {
                    if (child instanceof MemberVO) {
                        shareChild = (MemberVO) child;
                        shareMember.addChildren(shareChild);
                    } else if (child instanceof MemberBean) {
                        shareChild = buildChildMemberExcelVO((MemberBean) child, shareMember);
                        shareMember.addChildren(shareChild);
                    }
                }
                // Runs for both newly added and already existing children, so an existing child
                // can still gain imported grandchildren.
                if (shareChild != null && parentMemberExcelMap != null) {
                    List<MemberVO> memberVOS = parentMemberExcelMap.get(child.getNumber());
                    if (memberVOS != null) {
                        // 递归
                        addChildShare(shareChild, memberVOS, null);
                    }
                }
            }
        }
    }

    @NotNull
    public static MemberVO buildMemberVO(MemberBean memberBean) {
        MemberVO memberVO = new MemberVO();
        memberVO.setId(memberBean.getId());
        memberVO.setRefMemberId(memberBean.getRefMemberId());
        memberVO.setNumber(memberBean.getNumber());
        memberVO.setLongNumber(memberBean.getLongNumber());
        memberVO.setParentId(memberBean.getParentId());
        memberVO.setParent(memberBean.getParent());
        memberVO.setShare(memberBean.isShare());
        List<MemberBean> children = memberBean.getChildren();
        for (MemberBean child : children) {
            memberVO.addChildren(buildMemberVO(child));
        }
        return memberVO;
    }

    @NotNull
    public static MemberVO buildChildMemberExcelVO(MemberBean memberBean, MemberVO shareMember) {
        MemberVO memberVO = new MemberVO();
        memberVO.setId(memberBean.getId());
        memberVO.setRefMemberId(memberBean.getRefMemberId());
        memberVO.setNumber(memberBean.getNumber());
        // Long numbers are re-rooted under the share: share "R!S" plus number "C" gives "R!S!C",
        // with "!" as the separator used throughout.
        memberVO.setLongNumber(shareMember.getLongNumber() + "!" + memberBean.getNumber());
        memberVO.setParentId(shareMember.getId());
        // The parent is the share VO, not the bean's real parent, so the copied subtree hangs
        // under the share.
        memberVO.setParent(shareMember);
        memberVO.setShare(memberBean.isShare());
        List<MemberBean> children = memberBean.getChildren();
        for (MemberBean child : children) {
            memberVO.addChildren(buildChildMemberExcelVO(child, memberVO));
        }
        return memberVO;
    }

    /**
     * Only trees whose referenced member is cached and whose root has a parent are expanded; each
     * starts from the parent's id, level, long number and view, and the view's group scopes the
     * long-number lookups.
     */
    public static Collection<ShareMember> getShareMemberMap(Collection<MemberVO> firstLevelShareMemberMap, EpbsMemberCache epbsMemberCache, Map<Integer, Integer> dseqMap) {
        // 按长编码去重，从上到下生成层级树
        Map<String, ShareMember> shareMap = new LinkedHashMap<>(16);
        EpbsModelCache modelCache = EpbsModelCacheHelper.get(epbsMemberCache.getModelId());
        for (MemberVO memberVO : firstLevelShareMemberMap) {
            MemberBean member = epbsMemberCache.getMember(memberVO.getRefMemberId());
            if (member != null) {
                IMemberBean parent = memberVO.getParent();
                if (parent != null) {
                    Long viewId = parent.getViewId();
                    ViewBean view = modelCache.getViewById(viewId);
                    buildShareMemberMap(shareMap,dseqMap, memberVO, epbsMemberCache, parent.getId(), parent.getLevel(),parent.getLongNumber(), viewId, view.getGroupId());
                }
            }
        }
        return shareMap.values();
    }
    
    /**
     * Pre-order recursion over a VO tree, producing one ShareMember per long number not already
     * present in the view group.
     */
    public static void buildShareMemberMap(Map<String, ShareMember> shareMap, Map<Integer, Integer> maxDseqMap,
                                           MemberVO shareMemberTree, EpbsMemberCache epbsMemberCache, long pid, int level, String longNumber, long viewId,
                                           long viewGpId) {
        if (shareMemberTree != null) {
            // Example: parent long number "P" and node number "S" give "P!S".
            longNumber += "!" + shareMemberTree.getNumber();
            if(longNumber.length() > 2000) {
                throw new KDBizException(String.format(ResManager.loadKDString("长编码“%s”长度超过2000个字符，请检查层级是否过多。","MemberShareHelper_1","epm-epbs-business", new Object[0]),longNumber));
            }
            // LongNumberUtil decides whether the path revisits a number; a loop would otherwise
            // recurse without end.
            if (LongNumberUtil.isLoop(longNumber)) {
                throw new KDBizException(String.format(ResManager.loadKDString("长编码为“%s”的共享成员存在循环引用。","ShareMemberTree_1","epm-epbs-business", new Object[0]),longNumber));
            }
            long memberId;
            // A shared node records the member it references and a plain node records itself, so
            // memberId always names the member whose data will be copied.
            if (shareMemberTree.isShare()) {
                memberId = shareMemberTree.getRefMemberId();
            } else {
                memberId =  shareMemberTree.getId();
            }
            // 判断长编码是否重复
            MemberBean memberBean = epbsMemberCache.getMemberByLongNumber(viewGpId, longNumber);
            long id;
            // In the existing-member case this placeholder is never put into shareMap, so leaf
            // changes on it do not reach the output.
            ShareMember shareMember = new ShareMember();
            if (memberBean == null) {
                id = GlobalIdUtil.genGlobalLongId();
                shareMember = new ShareMember(id, pid, memberId, ++level, longNumber, viewId, shareMemberTree.getNumber());
                shareMember.setAggoprt(shareMemberTree.getAggoprt());
                // Per-level counter: the first new row at level 3 gets dseq 1 and the next gets 2;
                // values already in the map continue the count.
                shareMember.setDseq(maxDseqMap.compute(level,(k,v)->v!=null?v+1:1));
                shareMap.put(shareMember.getLongNumber(), shareMember);
            } else {
                id =  memberBean.getId();
                // Still incremented so children land one level deeper, e.g. an existing node at
                // level 3 gives children at level 4.
                ++level;
            }
            List<IMemberVO> children = shareMemberTree.getChildren();
            buildChildrenShare(shareMap, maxDseqMap,epbsMemberCache, level, longNumber, viewId, id, shareMember, children, viewGpId);
        }
    }

    private static void buildChildrenShare(Map<String, ShareMember> shareMap,Map<Integer, Integer> maxDseqMap,
                                           EpbsMemberCache epbsMemberCache, int level, String longNumber, long viewId, long id, ShareMember shareMember,
                                           List<IMemberVO> children, long viewGpId) {
        if (CollectionUtils.isNotEmpty(children)) {
            // A node with at least one child is marked non-leaf before its children are built.
            shareMember.setLeaf(false);
            for (IMemberVO child : children) {
                buildShareMemberMap(shareMap, maxDseqMap,(MemberVO) child, epbsMemberCache, id, level, longNumber, viewId, viewGpId);
            }
        }
    }

    /**
     * 获取共享成员
     * @param shareList {@link #getShareMemberMap}
     * @param parents 收集为叶子的父成员ID
     */
    public static Map<String, DynamicObject> getShareMemberMap(Collection<ShareMember> shareList, DimTypeBean dimType, EpbsMemberCache epbsMemberCache, List<Long> parents) {
        Map<Object, DynamicObject> memberMap = BusinessDataServiceHelper.loadFromCache(shareList.stream()
                .map(ShareMember::getMemberId)
                .distinct()
                .toArray(Object[]::new), EntityMetadataCache.getDataEntityType(dimType.getMemberTreemodel()));
        Map<String, DynamicObject> shareMembers = new LinkedHashMap<>(shareList.size());
        Date now = TimeServiceHelper.now();
        for (ShareMember shareMember : shareList) {
            // Rows whose source member is not found in the loaded map are skipped.
            DynamicObject member = memberMap.get(shareMember.getMemberId());
            if (member != null) {
                DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject(dimType.getMemberTreemodel());
                // parent is left out of the copy because it is replaced by the share's own pid
                // below.
                Set<String> ignoreKeys = new HashSet<>(16);
                ignoreKeys.add("parent");
                DynamicObjectUtils.copy(member, dynamicObject, ignoreKeys);
                dynamicObject.set("id", shareMember.getId());
                Long pid = shareMember.getPid();
                dynamicObject.set("parent", pid);
                dynamicObject.set("parent_id", pid);
                dynamicObject.set("view", shareMember.getViewId());
                dynamicObject.set("view_id", shareMember.getViewId());
                dynamicObject.set("level", shareMember.getLevel());
                dynamicObject.set("longnumber", shareMember.getLongNumber());
                // Marks the record as a share and links it back to the copied member.
                dynamicObject.set("reftype", MemberRefTypeEnum.SHARE.getValue());
                dynamicObject.set("refmember", shareMember.getMemberId());
                dynamicObject.set("isleaf", shareMember.isLeaf());
                dynamicObject.set("dseq", shareMember.getDseq());
                // Every record built in one call gets the same creation time.
                dynamicObject.set("createtime", now);
                // Without an aggregation operator on the ShareMember, the value copied from the
                // source is kept.
                if (shareMember.getAggoprt() != null) {
                    dynamicObject.set("aggoprt", shareMember.getAggoprt());
                }
                // A cached parent that is currently a leaf is now gaining a child, so its id is
                // collected; parents not found in the cache are not collected.
                MemberBean parent = epbsMemberCache.getMember(pid);
                if(parents != null && parent != null && parent.isLeaf()) {
                    parents.add(parent.getId());
                }
                shareMembers.put(shareMember.getLongNumber(), dynamicObject);
            }
        }
        return shareMembers;
    }

    /**
     * Builds one share record under an already stored parent record, copying the source except
     * parent. Example: a parent at level 2 with long number "P" and a source numbered "X" give
     * level 3, long number "P!X", and the next dseq for level 3 from dseqMap.
     */
    public static DynamicObject buildShareMember(DynamicObject parentRefMember, DynamicObject dynamicObject,
            DimTypeBean dimType, Map<Integer, Integer> dseqMap) {
        long pid = parentRefMember.getLong("id");
        int level = parentRefMember.getInt("level");
        String longNumber = parentRefMember.getString("longnumber");
        DynamicObject refMember = DynamicObjectUtils.newDynamicObject(dimType.getMemberTreemodel());
        Set<String> ignoreKeys = new HashSet<>(16);
        ignoreKeys.add("parent");
        DynamicObjectUtils.copy(dynamicObject, refMember, ignoreKeys);
        refMember.set("id", GlobalIdUtil.genGlobalLongId());
        refMember.set("parent", pid);
        refMember.set("parent_id", pid);
        refMember.set("level", ++level);
        int nextSeq = dseqMap.compute(level, (k, v) -> v != null ? v + 1 : 1);
        refMember.set("dseq", nextSeq);
        // The number is read after the copy, so it is the source member's number.
        refMember.set("longnumber", longNumber + "!" + refMember.getString("number"));
        refMember.set("reftype", MemberRefTypeEnum.SHARE.getValue());
        refMember.set("refmember", dynamicObject.getLong("id"));
        // The enable flag follows the parent record, stored as "1" or "0".
        refMember.set("enable", parentRefMember.getBoolean("enable") ? "1" : "0");
        long viewId = parentRefMember.getLong("view_id");
        refMember.set("view", viewId);
        refMember.set("view_id", viewId);
        return refMember;
    }
}
