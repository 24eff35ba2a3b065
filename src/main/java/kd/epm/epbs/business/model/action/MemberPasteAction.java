/*
 * Moves previously cut members, with their subtrees, under one selected target member of a
 * dimension tree, and keeps their share copies in other views lined up with the target's share
 * copies. beforeAction reads the cut ids from the page cache and checks the target. It fills the
 * tarMember and cutMemberIds fields that beginAction then relies on. beginAction works out new
 * parents, long numbers, levels and sequences, and decides for each view whether a share copy
 * moves, is deleted or is newly built, then writes everything in one TXUtils.requiresNew block.
 * afterAction clears the cut ids, so a new cut is needed before the next paste.
 */
package kd.epm.epbs.business.model.action;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.SqlBuilder;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.epbs.business.model.bizmodel.BizModelInitHelper;
import kd.epm.epbs.business.model.memberref.MemberRefHelper;
import kd.epm.epbs.business.model.memberref.MemberRefResult;
import kd.epm.epbs.business.model.memberref.RefBean;
import kd.epm.epbs.business.model.view.bean.utils.LongNumberUtil;
import kd.epm.epbs.business.model.view.valid.MemberAddNewValidUtil;
import kd.epm.epbs.common.bean.OperationTypeInfo;
import kd.epm.epbs.common.enums.MultiLangEnumBridge;
import kd.epm.epbs.common.enums.model.MemberRefTypeEnum;
import kd.epm.epbs.common.model.bean.BaseBean;
import kd.epm.epbs.common.model.bean.DimTypeBean;
import kd.epm.epbs.common.model.bean.MemberBean;
import kd.epm.epbs.common.model.cache.EpbsMemberCache;
import kd.epm.epbs.common.model.cache.EpbsMemberCacheHelper;
import kd.epm.epbs.common.util.DynamicObjectUtils;
import kd.epm.epbs.common.util.GlobalIdUtil;
import kd.epm.epbs.common.util.JSONUtils;
import kd.epm.epbs.common.util.TXUtils;

import org.jetbrains.annotations.NotNull;

public class MemberPasteAction extends AbstractMemberAction {

	/**
	 * Member the cut members are pasted under; beforeAction sets it from the only selected row,
	 * and beginAction uses its share copies, long number, level and view group.
	 */
	private MemberBean tarMember;
	/**
	 * Ids parsed from the page cache entry "cutMemberIds"; descendants of these members are
	 * reached through each member's children.
	 */
	private List<Long> cutMemberIds;

	public MemberPasteAction(@NotNull IFormView view, long modelid, long dimensionId, long viewId, Long[] memberIds) {
		super(view, modelid, dimensionId, viewId, memberIds);
	}

	@Override
	protected void beforeAction() {
		super.beforeAction();
		String cutMemberIdsStr = this.getView().getPageCache().get("cutMemberIds");
		// A missing entry means no cut ids are stored for this page, so there is nothing to paste.
		if(cutMemberIdsStr == null){
			throw new KDBizException(ResManager.loadKDString("未获取到剪切的成员，请先剪切成员。", "MemberPasteAction_1", "epm-epbs-business", new Object[0]));
		}
		this.cutMemberIds = JSONUtils.parse(cutMemberIdsStr,List.class);
		DynamicObject[] dynamicObjects = getDynamicObjects();
		// Zero rows and several rows are both rejected, because every pasted member needs exactly
		// one new parent.
		if(dynamicObjects.length !=1){
			throw new KDBizException(ResManager.loadKDString("请选择一个目标成员。", "MemberPasteAction_2", "epm-epbs-business", new Object[0]));
		}
		EpbsMemberCache memberCache = getMemberCache();
		this.tarMember = memberCache.getMember(dynamicObjects[0].getLong("id"));
		// A null result means the selected row no longer has a member in the member cache.
		if(tarMember == null ){
			throw new KDBizException(ResManager.loadKDString("目标成员不存在，可能已经被删除。", "MemberPasteAction_3", "epm-epbs-business", new Object[0]));
		}

		MemberAddNewValidUtil.check(this.getModelCache(), memberCache, tarMember.getId(), true);

		// Only direct children are compared, because the pasted members become direct children of
		// the target and sibling numbers must not clash.
		Set<String> tarChildNumberSet = tarMember.getChildren().stream().map(MemberBean::getNumber).collect(Collectors.toSet());
		List<MemberBean> cutMembers = memberCache.getMembers(cutMemberIds);
		for(MemberBean member: cutMembers){
			// Moves across views are refused here; share copies in other views are handled
			// separately in beginAction.
			if(!member.getViewId().equals(tarMember.getViewId())){
				throw new KDBizException(ResManager.loadKDString("剪切、粘贴只能在同一视图下操作。", "MemberPasteAction_4", "epm-epbs-business", new Object[0]));
			}
			if(tarChildNumberSet.contains(member.getNumber())){
				throw new KDBizException(String.format(ResManager.loadKDString("下级已存在编码为“%s”的成员。", "MemberPasteAction_5", "epm-epbs-business", new Object[0]),member.getNumber()));
			}
		}
	}

	@Override
	protected void beginAction() {
		DimTypeBean dimType = getDimType();

		EpbsMemberCache memberCache = getMemberCache();

		//目标成员及其共享维
		Map<Long, List<MemberBean>> tarShareMembersMap = memberCache.getShareMembersGroupByView(tarMember, false);

		// When no cut list was parsed, nothing is moved, saved or logged.
		if(cutMemberIds != null){
			//需要更新为非叶子的父成员
			Set<Long> pasteParents = new HashSet<>(10);
			// Former parents of moved or deleted members are kept as strings because they are
			// joined straight into the leaf-reset SQL.
			Set<String> cutParents = new HashSet<>(10);

			// Holds the next display sequence per level in the current view; buildUpParams
			// increments the entry for each level it writes, so members moved to one level get
			// consecutive numbers.
			Map<Integer, Integer> seqMap = memberCache.getSeqMap(this.getViewId());
			List<Object[]> params = new ArrayList<>(10);

			List<MemberBean> cutMembers = memberCache.getMembers(cutMemberIds);

			// Share members that lose their place are tracked by id for the tree table and by
			// number for the cube dimension.
			Set<Long> deleteMemberIds = new HashSet<>(16);
			Set<String> deleteNumbers = new HashSet<>(16);

			Set<Long> allCutMemberIdSet = new HashSet<>(16);
			Set<Long> allShareMemberIds = new HashSet<>(16);


			// This first pass only gathers ids: each cut member with its descendants, so their
			// full records can be loaded, and each same-parent share copy with its descendants, so
			// one reference query covers them all.
			for(MemberBean member: cutMembers){

				Map<Long, List<MemberBean>> sameParentShareMembersMap = memberCache.getSameParentShareMembersGroupByView(member, false);
				for(List<MemberBean> list: sameParentShareMembersMap.values()){
					for(MemberBean memberBean: list){
						allShareMemberIds.add(memberBean.getId());
						allShareMemberIds.addAll(memberBean.getAllChildren().stream().map(BaseBean::getId).collect(Collectors.toSet()));
					}
				}

				allCutMemberIdSet.add(member.getId());
				allCutMemberIdSet.addAll(member.getAllChildren().stream().map(BaseBean::getId).collect(Collectors.toSet()));
			}

			// These loaded records are what buildShareMembers copies when a target share has no
			// share copy left to move under it.
			Map<Object, DynamicObject> cutMemberDyMap = BusinessDataServiceHelper.loadFromCache(allCutMemberIdSet.toArray(),
					EntityMetadataCache.getDataEntityType(dimType.getMemberTreemodel()));

			// References are checked for every share member and all its descendants. Only share
			// members referenced themselves or through a descendant may block the paste.
			MemberRefResult memberRefResult = MemberRefHelper.getInstance(getModelId(), getDimensionId()).hasRef(new ArrayList<>(allShareMemberIds));
			Map<Object, RefBean> hasRefMemberMap = null;
			if(memberRefResult.getHasRefList() != null){
				// The map is keyed by member id; Collectors.toMap throws if the reference list
				// names one member twice.
				hasRefMemberMap = memberRefResult.getHasRefList().stream().collect(Collectors.toMap(RefBean::getMemberId, o -> o));
			}
			List<DynamicObject> addShareList = new ArrayList<>(10);
			Date now = TimeServiceHelper.now();
			for(MemberBean member: cutMembers){
				//目标成员为叶子，需要更新目标成员
				if(tarMember.isLeaf()){
					pasteParents.add(tarMember.getId());
				}
				//更新成员父节点
				cutParents.add(String.valueOf(member.getParentId()));


				// Example: a target with long number A!B at level 2 gives a cut member C the long
				// number A!B!C at level 3, and its children go one level deeper.
				params.addAll(buildUpParams(member,  tarMember.getId(), tarMember.getLongNumber(),  tarMember.getLevel(), seqMap, now));

				Map<Long, List<MemberBean>> sameParentShareMembersMap = memberCache.getSameParentShareMembersGroupByView(member, false);
				// Views come from both sides, so a view where only the target or only the cut
				// member has share copies is still handled.
				Set<Long> viewIds = new HashSet<>(tarShareMembersMap.keySet());
				viewIds.addAll(sameParentShareMembersMap.keySet());

				for(Long viewId: viewIds){
					// computeIfAbsent gives an empty list when one side has no shares in this
					// view. It also stores that empty list in tarShareMembersMap, where later cut
					// members find it.
					List<MemberBean> tarMembers = tarShareMembersMap.computeIfAbsent(viewId,k -> new ArrayList<>(10));
					List<MemberBean> shareMembers = sameParentShareMembersMap.computeIfAbsent(viewId, k -> new ArrayList<>(10));

					Map<Integer, Integer> _seqMap = memberCache.getSeqMap(viewId);

					//未被引用的共享成员优先粘贴，其次是被引用的
					List<MemberBean> hasRefShareMemberList = new ArrayList<>(10);
					List<MemberBean> noRefShareMemberList = new ArrayList<>(10);
					for(MemberBean shareMember: shareMembers){
						RefBean refBean = findRef(hasRefMemberMap, shareMember);
						if(refBean != null){
							hasRefShareMemberList.add(shareMember);
						}else{
							noRefShareMemberList.add(shareMember);
						}
					}

					// i counts the target shares already used, and unreferenced shares are paired
					// first. Example: with target shares T1 and T2, an unreferenced S1, and
					// referenced S2 and S3, S1 goes under T1, S2 goes under T2, and S3 finds no
					// target, which stops the paste.
					int i = 0;
					for(MemberBean shareMember: noRefShareMemberList){
						if(i < tarMembers.size()){
							MemberBean _tarMember = tarMembers.get(i++);
							if(_tarMember.isLeaf()){
								pasteParents.add(_tarMember.getId());
							}
							params.addAll(buildUpParams(shareMember,  _tarMember.getId(), _tarMember.getLongNumber(),  _tarMember.getLevel(), _seqMap, now));
						}else{
							// An unreferenced share with no target share left is deleted with its
							// whole subtree. For example, with one target share T1 and
							// unreferenced S1 and S2, S1 moves and S2 is deleted.
							deleteNumbers.add(shareMember.getNumber());
							deleteMemberIds.add(shareMember.getId());
							for(MemberBean child: shareMember.getAllChildren()){
								deleteNumbers.add(child.getNumber());
								deleteMemberIds.add(child.getId());
							}
						}
						// The old parent is recorded for both moved and deleted shares, since
						// either case may leave that parent without children.
						cutParents.add(String.valueOf(shareMember.getParentId()));
					}

					for(MemberBean shareMember: hasRefShareMemberList){
						if(i < tarMembers.size()){
							MemberBean _tarMember = tarMembers.get(i++);
							if(_tarMember.isLeaf()){
								pasteParents.add(_tarMember.getId());
							}
							params.addAll(buildUpParams(shareMember,  _tarMember.getId(), _tarMember.getLongNumber(),  _tarMember.getLevel(), _seqMap, now));

							cutParents.add(String.valueOf(shareMember.getParentId()));
						}else{
							// A referenced share cannot be deleted, so running out of target
							// shares aborts the paste before the transaction starts; the message
							// names the cut member rather than the share.
							RefBean refBean = findRef(hasRefMemberMap, shareMember);
							throw new KDBizException(String.format(ResManager.loadKDString("成员“%1$s”被“%2$s”引用，", "MemberPasteAction_6", "epm-epbs-business", new Object[0]), member.getNumber()+ " "+member.getNameString(), refBean.getBizMsg()));
						}
					}

					//追加的共享维成员
					for(int j = i; j < tarMembers.size(); j++){
						// Target shares left over after pairing get new share copies of the cut
						// subtree. For example, three target shares and one cut share move that
						// share under the first and build copies under the other two.
						MemberBean _tarMember = tarMembers.get(j);
						if(_tarMember.isLeaf()){
							pasteParents.add(_tarMember.getId());
						}
						addShareList.addAll(buildShareMembers(member, cutMemberDyMap, _tarMember.getId(), _tarMember.getLongNumber(), _tarMember.getLevel(), _tarMember.getViewId(), _seqMap));
					}
				}
			}

			TXUtils.requiresNew("MemberPasteAction", k-> {
				if(!params.isEmpty()){
					// The placeholders follow the order of each row built by buildUpParams: long
					// number, parent, level, sequence, modify time, then id.
					String upSql = "update "+ dimType.getMemberTreeTable()+" set flongnumber = ? , fparentid = ? , flevel = ? , fdseq = ?,fmodifytime = ? where fid = ?";
					DB.executeBatch(getModelCache().getAppDBRoute(),upSql,params);
				}
				SaveServiceHelper.save(addShareList.toArray(new DynamicObject[0]));
				DeleteServiceHelper.delete(
						EntityMetadataCache.getDataEntityType(dimType.getMemberTreemodel()),
						deleteMemberIds.toArray());

				String memberTreeTable = dimType.getMemberTreeTable();
				// Only targets that were leaves before the paste are marked non-leaf here.
				if(!pasteParents.isEmpty()){
					SqlBuilder sqlBuilder = new SqlBuilder();
					sqlBuilder.append("update ").append(memberTreeTable).append(" set fisleaf = '0' where ").appendIn("fid", pasteParents.toArray());
					DB.execute(getModelCache().getAppDBRoute(),sqlBuilder);
				}
				// These updates must run after the moves and deletes above. Their subquery checks
				// which old parents still have children, and only parents left with none are
				// marked as leaves.
				if(!cutParents.isEmpty()){
					String parentIdStr = String.join(",", cutParents);
					String sql = "update " + memberTreeTable + " set fisleaf = '1' where fid in ("+ parentIdStr + ")"
							+ " and fid not in (select T.fparentid from (select fparentid from "+ memberTreeTable +" where fparentid in ( "+parentIdStr + " )) T)";
					DB.execute(getModelCache().getAppDBRoute(),sql);
					// The same childless old parents switch their storage type from '5' to '2' and
					// get the paste time; any other storage type is left unchanged.
					String sql2 = "update "+ memberTreeTable + " set fstoragetype = '2',fmodifytime = ? where fid in ("+parentIdStr+")"
							+ " and fstoragetype = '5' and fid not in (select T.fparentid from (select fparentid from "+memberTreeTable +" where fparentid in ( "+parentIdStr+" )) T)";
					DB.execute(getModelCache().getAppDBRoute(),sql2,new Object[]{now});
				}
				// Both caches are dropped, so later reads see the new parents and long numbers
				// rather than the old tree.
				DynamicObjectUtils.clearEntityCache(getDimType().getMemberTreemodel());
				EpbsMemberCacheHelper.invalidate(this.getModelId(), this.getDimensionId(), true);

				// Deleted shares are removed from the cube dimension by number, then the OLAP base
				// of the target's view group is refreshed.
				BizModelInitHelper.batchDropDimensionMembers(getModelId(), this.getDimensionId(), deleteNumbers);
				BizModelInitHelper.updateOLAPBase(getModelId(), getDimensionId(), tarMember.getViewGpId());

			});

			writeLog(new OperationTypeInfo("btn_paste", new MultiLangEnumBridge("成员粘贴","MemberPasteAction_7","epm-epbs-business")),
					new MultiLangEnumBridge("编码“%s”，粘贴成功。","MemberPasteAction_8","epm-epbs-business",tarMember.getNumber()));
		}
	}

	/**
	 * Builds a new share row for the cut member under pid, then recursively builds rows for each
	 * child under the newly created row. A cut member whose record is missing from cutMemberDyMap
	 * produces no row, and its descendants produce none either.
	 */
	protected List<DynamicObject> buildShareMembers(MemberBean cutMember, Map<Object, DynamicObject> cutMemberDyMap, long pid, String pLongNumber, int pLevel, long viewId,
			Map<Integer, Integer> dseqMap){
		List<DynamicObject> list = new ArrayList<>(10);
		DynamicObject dynamicObject = cutMemberDyMap.get(cutMember.getId());
		if(dynamicObject != null){
			DimTypeBean dimType = getDimType();
			DynamicObject shareMember = BusinessDataServiceHelper.newDynamicObject(dimType.getMemberTreemodel());
			Set<String> ignoreKeys = new HashSet<>(16);
			ignoreKeys.add("parent");
			// The parent field is skipped here and set below to the new parent, so the copy does
			// not keep the cut member's position.
			kd.epm.epbs.common.util.DynamicObjectUtils.copy(dynamicObject, shareMember, ignoreKeys);

			// The copy is a separate row, so it needs its own id; refmember points it back to the
			// cut member.
			long id = GlobalIdUtil.genGlobalLongId();
			shareMember.set("id",id);
			shareMember.set("parent",pid);
			shareMember.set("parent_id",pid);

			int level = ++pLevel;
			shareMember.set("level",level);

			// An absent level starts at 1. For example, an entry of 4 for level 3 yields 5 and
			// stores 5, so siblings built in one view get rising sequences.
			int nextSeq = dseqMap.compute(level, (k, v) -> (v!=null?v:0) + 1);
			shareMember.set("dseq",nextSeq);

			String longNumber = pLongNumber + "!" + dynamicObject.getString("number");
			// Long numbers longer than 2000 characters are refused before any row is saved.
			if(longNumber.length() > 2000){
				throw new KDBizException(ResManager.loadKDString("长编码长度超过2000个字符，请检查层级是否过多。", "MemberPasteAction_9", "epm-epbs-business", new Object[0]));
			}
			shareMember.set("longnumber",longNumber);

			shareMember.set("reftype", MemberRefTypeEnum.SHARE.getValue());
			shareMember.set("refmember",dynamicObject.getLong("id"));
			shareMember.set("view",viewId);
			shareMember.set("view_id",viewId);

			list.add(shareMember);

			List<MemberBean> children = cutMember.getChildren();
			for(MemberBean child: children){
				list.addAll(buildShareMembers(child,cutMemberDyMap,id,longNumber,level,viewId,dseqMap));
			}
		}
		return list;
	}

	/**
	 * Builds update rows for the cut member and then, depth first, for each descendant. Only the
	 * top member gets pid as its parent; each descendant keeps its current parent's id. Each long
	 * number is the parent's long number plus "!" plus the member's own number.
	 */
	protected List<Object[]> buildUpParams(MemberBean cutMember, long pid, String pLongNumber, int pLevel, Map<Integer, Integer> seqMap, Date now){
		List<Object[]> params = new ArrayList<>(10);
		String longNumber = pLongNumber + "!" + cutMember.getNumber();
		// Whatever LongNumberUtil.isLoop reports as a loop stops the paste before any row is
		// returned.
		if(LongNumberUtil.isLoop(longNumber)){
			throw new KDBizException(String.format(ResManager.loadKDString("粘贴后，长编码为“%s”的成员存在循环引用。", "MemberPasteAction_10", "epm-epbs-business", new Object[0]), longNumber));
		}

		int level = pLevel + 1;
		// The counter follows the same rule as in buildShareMembers: an absent level starts at 1,
		// and each call stores the number it hands out.
		int seq = seqMap.compute(level,(k,v) -> (v != null ?v:0) + 1);

		params.add(new Object[]{longNumber,pid ,level, seq, now, cutMember.getId()});

		for(MemberBean child:cutMember.getChildren()){
			params.addAll(buildUpParams(child,cutMember.getId(),longNumber,level,seqMap,now));
		}

		return params;
	}

	/**
	 * Returns the reference for the member itself, or else for the first descendant that has one,
	 * so a share counts as referenced when anything in its subtree is referenced. A null map means
	 * nothing was referenced.
	 */
	private RefBean findRef(Map<Object, RefBean> hasRefMemberMap, MemberBean member){
		if(hasRefMemberMap == null){
			return null;
		}
		RefBean refBean = hasRefMemberMap.get(member.getId());
		if(refBean != null){
			return refBean;
		}
		for(MemberBean child: member.getAllChildren()){
			refBean = hasRefMemberMap.get(child.getId());
			if(refBean != null){
				return refBean;
			}
		}
		return null;
	}

	@Override
	protected void afterAction() {
		super.afterAction();
		// Once the ids are removed, a further paste fails in beforeAction until cut ids are stored
		// again.
		this.getView().getPageCache().remove("cutMemberIds");
	}

	@Override
	protected MultiLangEnumBridge getOpName(){
		// Uses the same name and resource key as the operation type in the log that beginAction
		// writes.
		return new MultiLangEnumBridge("成员粘贴","MemberPasteAction_7","epm-epbs-business");
	}
}
