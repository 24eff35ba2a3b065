/*
 * Works out which tree categories, and which list records that reference them, a user may see or
 * edit. It returns the answer as id sets, per-record permission levels, tree nodes or query
 * filters. Grants arrive one at a time through beforeCollect and are grouped per key: catalog
 * grants go into cateMap and every other entity's grants into listMap. afterCollect or
 * afterCustomCollect then dispatches on the context's op type. The op methods share caches:
 * initCataLog loads the model's categories, indexes children by parent and widens each category
 * grant to its descendants, while initBillList loads list rows, narrowed to granted ones unless
 * full permission is held. setContext must run first, since op type, permission type and model id
 * are read from the context.
 */
package kd.epm.epbs.business.permission.data.context;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.Consumer;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.tree.TreeNode;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.business.permission.bean.BizPermResult;
import kd.epm.epbs.business.permission.bean.PermCollectionResult;
import kd.epm.epbs.business.permission.bean.PermQfilterResult;
import kd.epm.epbs.common.cache.permset.bean.DataPermMemItem;
import kd.epm.epbs.common.enums.DataPermValEnum;
import kd.epm.epbs.common.tree.DynamicTreeContext;
import kd.epm.epbs.common.tree.TreeBuilderUtils;
import kd.epm.epbs.common.util.CollectionUtils;
import kd.epm.epbs.common.util.CommonServiceHelper;
import kd.epm.epbs.common.util.QFBuilder;

/**
 * 树模型，树节点存在树分类以及树列表数据实体树列表数据通过树分类字段可以关联到所属分类上的
 */
public class BizCataLogBillListPermHandler<T extends BizTreeListPermContext> implements IBizDataPermHandler<T> {
	/**
	 * Supplies op type, data permission type, model id and custom parameters. It is dereferenced
	 * by most methods, so it must be set before any collect call.
	 */
	protected T _ctx;
	//直接按树分类授权
	protected Map<String, Collection<Long>> cateMap = new HashMap<>(16);
	//直接按树列表授权
	protected Map<String, Collection<Long>> listMap = new HashMap<>(16);
	private String catalogFormId;
	private String billFormId;
	/**
	 * Column in the list entity that holds its category id. When null it is resolved lazily in
	 * getRefField.
	 */
	private String refField;
	// key: parent_id  value: ids 树形下级分类数据Map
	protected Map<Long,Collection<Long>> ctparentMap = new HashMap<>(16);
	// 查询租户下的所有树分类数据信息 key为分类ID
	protected Map<Long,DynamicObject> allCateMap = new LinkedHashMap<>(16);
	// 查询租户下的所有列表数据信息 key为树列表数据ID
	protected Map<Long,DynamicObject> allBillListMap = new LinkedHashMap<>(16);
	// 查询所有的树列表ids 按树分类 Map key为分类ID
	protected Map<Long,Set<Long>> allCate2BillMap = new HashMap<>(16);



	/**
	 * Passes a null ref field so the first getRefField call looks it up from the two form ids.
	 */
	public BizCataLogBillListPermHandler(String catalogFormId, String billFormId) {
		this(catalogFormId, billFormId, null);
	}

	/**
	 * @param refField 树分类在树列表数据中的持久化字段
	 */
	public BizCataLogBillListPermHandler(String catalogFormId, String billFormId, String refField) {
		this.billFormId = billFormId;
		this.catalogFormId = catalogFormId;
		this.refField = refField;
	}

	public String getCatalogFormId() {
		return catalogFormId;
	}


	public String getBillFormId() {
		return billFormId;
	}


	/**
	 * 查询树分类字段
	 * @return  用逗号隔开
	 */
	protected String getSelectFieldsFromCataLog(){
		return "id,parent";
	}

	/**
	 * 树列表数据空间树分类关联的树分类字段
	 *
	 * @return
	 */
	public String getRefField() {
		// The resolved value is cached in the field, so the helper lookup happens at most once
		// unless setRefField resets it.
		if (refField == null) {
			refField = CommonServiceHelper.getRefField(catalogFormId, billFormId);
		}
		return refField;
	}

	public void setRefField(String refField) {
		this.refField = refField;
	}

	/**
	 * 树列表数据查询字段
	 *
	 * @return 用逗号隔开
	 */
	protected String getSelectFieldsFromBillList(){
		// Aliasing the ref column as "parent" gives list rows the same "parent" property as
		// category rows, so allCate2BillMap and newTreeNode can read both alike. Op type 5 also
		// selects number and name, which newTreeNode uses for the node's long text.
		String fields = "id," + getRefField() + " as parent";
		if(_ctx.getOpType() == 5){
			return fields+",number,name";
		}
		return fields;
	}




	@Override
	public void setContext(T _ctx) {
		this._ctx = _ctx;
	}

	/**
	 * 收集树模型直接分配的权限
	 * @param key
	 * @param item
	 */
	@Override
	public void beforeCollect(String key, DataPermMemItem item) {
		// Later lookups read these maps with the data permission value as text, so the key is
		// expected to be that value. The sets drop duplicate member ids.
		if (item.getEntityNumber().equals(catalogFormId)) {
			cateMap.computeIfAbsent(key, k -> new HashSet<>(16)).add(
					item.getMemId());
		} else {
			listMap.computeIfAbsent(key, k -> new HashSet<>(16)).add(
					item.getMemId());
		}
	}



	/**
	 * 按具体使用场景过滤权限数据包括1按实体、2按分类、3按模板编辑、4 按模板列表
	 * 在这之前需要自己算好 cateMap和listMap 这个是通用的方法一般很少使用。
	 * @param hasAllPerm
	 * @return 直接用操作类型和权限值的Collection
	 */
	@Override
	public Map<String, Collection<Long>> afterCollect(boolean hasAllPerm) {
		Map<String, Collection<Long>> res = new HashMap<>(2);
		// Each branch yields a single entry keyed by the permission value. Op types 3 and 4 both
		// use getTemplateEdit, and any other op type returns an empty map.
		if (_ctx.getOpType() == 1) {
			res.put(_ctx.getDataPermType().getVal() + "", getCategoryList(hasAllPerm));
		} else if (_ctx.getOpType() == 2) {
			res.put(_ctx.getDataPermType().getVal() + "", getCategoryEdit(hasAllPerm, null).getCollection());
		} else if (_ctx.getOpType() == 3) {
			res.put(_ctx.getDataPermType().getVal() + "", getTemplateEdit(hasAllPerm, null).getCollection());
		}else if (_ctx.getOpType() == 4) {
			res.put(_ctx.getDataPermType().getVal() + "", getTemplateEdit(hasAllPerm, null).getCollection());
		}
		return res;
	}



	/**
	 * 收集权限数据,可按具体使用场景过滤权限数据包括1按实体、2按分类、3按模板编辑、4 按模板列表、5:按节点树构建、6 按树模板构造Qf（用于模板选择器）
	 *
	 * @param hasAllPerm
	 * @param obj        集合ids时就传参 不带权限
	 * @return 不要跟前面的混在一起最好直接用操作类型和权限值的Map
	 */
	@Override
	public Object afterCustomCollect(boolean hasAllPerm, Object obj) {
		// Op 1 builds a category-only tree and op 5 also adds list records. For ops 2, 3, 4 and 6,
		// obj is cast to a collection of ids and may be null. Any op type outside 1 to 6 falls
		// through to afterCollect, which then returns an empty map.
		if(_ctx.getOpType() == 5 || _ctx.getOpType() == 1){ //5  节点树构建
			return createTree(hasAllPerm,_ctx.getOpType() == 5);
		}else if (_ctx.getOpType() == 2) {
			return getCustomCategoryEdit(hasAllPerm, (Collection<Long>) obj);
		}else if (_ctx.getOpType() == 3) {
			return getCustomTemplateEdit(hasAllPerm, (Collection<Long>) obj);
		} else if (_ctx.getOpType() == 4) {
			return getTemplateList(hasAllPerm, (Collection<Long>) obj);
		} else if (_ctx.getOpType() == 6) {
			return getTemplateQFilterByCateIds(hasAllPerm, (Collection<Long>) obj);
		}
		return afterCollect(hasAllPerm);
	}


	/**查询树分类的数据
	 * @param qf
	 * @return
	 */
	protected DynamicObjectCollection queryCatalogDys(QFilter qf){
		// A DynamicTreeContext parameter supplies its own fields, filters and order, and the qf
		// argument is then ignored. The instanceof test also rules out null.
		if(_ctx.getCustomParam()!=null && _ctx.getCustomParam() instanceof  DynamicTreeContext){
			DynamicTreeContext ctxParams = (DynamicTreeContext) _ctx.getCustomParam();
			return QueryServiceHelper.query(this.catalogFormId, ctxParams.getSelectFields(), ctxParams.getqFilters(), ctxParams.getOrderby());
		}else{
			return QueryServiceHelper.query(this.catalogFormId, getSelectFieldsFromCataLog(), qf==null?null:qf.toArray());
		}
	}

	/**查询树列表数据
	 * @param qf
	 * @return
	 */
	protected DynamicObjectCollection queryBillListDys(QFilter qf){
		return QueryServiceHelper.query(this.billFormId, getSelectFieldsFromBillList(), qf==null?null:qf.toArray());
	}

	/**
	 * 模型ID
	 * @param formId
	 * @return
	 */
	protected QFilter getModelQfilter(String formId){
		// Limits both catalog and list queries to the context's model.
		return new QFilter("model","=",_ctx.getModelId());
	}


	/**初始化查询树分类数据
	 *
	 */
	protected void initCataLog(){
		// Loading and grant widening run only while the cache is empty, so a second call reuses
		// them and does not widen cateMap again.
		if(allCateMap.isEmpty()){
			DynamicObjectCollection cataDys = queryCatalogDys(getModelQfilter(this.catalogFormId));
			cataDys.stream().forEach(e-> {
				allCateMap.put(e.getLong("id"),e);
				// Children are indexed under their parent id, which is what iteratorDownCate
				// walks.
				ctparentMap.computeIfAbsent(e.getLong("parent"),k->new ArrayList<>(10)).add(e.getLong("id"));
			});
			cateMap.forEach((k,v)->{
				// Iterates over a copy because the callback adds to the same set; iterating the
				// set itself while adding would fail. Example: a grant on 1 with 1=2,3 and 2=4
				// becomes {1,2,3,4}.
				for(Long id:new ArrayList<>(v)){
					//树形结构下级分类权限树分类存在树形上下级关联关系，如果一个有权限那么其下级也有权限
					iteratorDownCate(ctparentMap,id,cid->v.add(cid));
				}
			});
		}
	}

	/**初始化数据 和树分类关联 以及树分类ID明细
	 * 通过权限限制的树分类生成对应树明细
	 * @param tpList
	 * @param cateIds
	 * @param isAllPerm  明细是否要考虑列表数据授权
	 */
	protected final void initBillList(Collection<Long> tpList,Collection<Long> cateIds,Boolean isAllPerm){
		// tpList restricts rows by getPermField and cateIds by the ref field. Rows are added to
		// the caches without clearing them, so repeated calls accumulate.
		QFilter qf = getModelQfilter(this.billFormId);
		if(tpList!=null){
			qf.and(getPermField(),"in",tpList);
		}
		if(cateIds!=null){
			qf.and(getRefField(),"in",cateIds);
		}
		if(!isAllPerm){
			//只查询有权限的树值
			QFilter listPermQf = createListPermQf();
			// When there are no grants at all, the always-false filter makes the query return no
			// rows.
			qf.and(listPermQf==null?new QFilter("1","!=",1):listPermQf);
		}

		DynamicObjectCollection billDys = queryBillListDys(qf);
		billDys.stream().forEach(e-> {
			allBillListMap.put(e.getLong("id"),e);
			allCate2BillMap.computeIfAbsent(e.getLong("parent"),k->new HashSet<>(16)).add(e.getLong("id"));
		});

	}

	/**创建树数据过滤的权限过滤条件
	 * @return
	 */
	protected QFilter createListPermQf(){
		// ORs together two conditions: rows whose category is granted, and rows whose own id is
		// granted. With no permission type set, grants under every key are used. Because callers
		// run initCataLog first, category grants already include descendants. If nothing was
		// added, toFilter's result is handled by the null check in initBillList.
		QFBuilder qfBuilder = new QFBuilder();
		if(!cateMap.isEmpty()){
			Collection<Long> perms = _ctx.getDataPermType()==null ? cateMap.values().stream().flatMap(Collection::stream).collect(Collectors.toSet())
					: cateMap.getOrDefault(_ctx.getDataPermType().getVal() + "", Collections.emptyList());
			qfBuilder.or(getRefField(),"in",perms);
		}
		if(!listMap.isEmpty()){
			listMap.forEach((k,v)->{
				if(_ctx.getDataPermType()==null || k.equals(_ctx.getDataPermType().getVal() + "")){
					qfBuilder.or(getPermField(),"in",v);
				}
			});
		}
		return qfBuilder.toFilter();
	}

	/**
	 * Column matched against list grants, both in queries and in generated filters. Subclasses can
	 * override it.
	 */
	protected String getPermField(){
		return "id";
	}



	/**迭代正向Id上层按套直到跟节点
	 *  tb_cat  1->父(10)->父(100)
	 * @param cateMap
	 * @param cateId  100
	 * @param consumer
	 */
	public void iteratorUpCate(Map<Long,DynamicObject> cateMap,Long cateId, Consumer<Long> consumer){
		// Depth-first walk up the parent chain, passing each id to the consumer before the lookup.
		// It therefore also receives the first id with no entry, such as a root's parent value.
		// Example: 100 → 10 → 1 → x yields 100, 10, 1, x.
		consumer.accept(cateId);
		DynamicObject dy = cateMap.get(cateId);
		if(dy!=null){
			iteratorUpCate(cateMap,dy.getLong("parent"),consumer);
		}
	}

	/**迭代正向Id上层按套直到跟节点
	 *   * tb_cat  1->父(10)->父(100)
	 * @param cateMap 从上到下直接的关系
	 * @param cateId  100
	 * @param fun     此处 为true 继续向上遍历  反之false则停止
	 */
	public void iteratorUpCate(Map<Long,DynamicObject> cateMap,Long cateId, Function<Long, Boolean> fun){
		// Same upward walk, but it stops as soon as fun returns false; createTree uses this to
		// stop at an ancestor it has already seen.
		if(fun.apply(cateId)){
			DynamicObject dy = cateMap.get(cateId);
			if(dy!=null){
				iteratorUpCate(cateMap,dy.getLong("parent"),fun);
			}
		}
	}


	/**递归所有下级分类
	 *
	 * @param parentCates 所有 key 值 的子集分类 如：1=2,3 2=4,5 4=6,7
	 * @param cateId  1
	 * @param consumer
	 */
	public void iteratorDownCate(Map<Long,Collection<Long>> parentCates,Long cateId,Consumer<Long> consumer){
		// Pre-order depth-first walk that includes the start id. For 1=2,3 2=4,5 4=6,7 starting at
		// 1, the order is 1, 2, 4, 6, 7, 5, 3.
		consumer.accept(cateId);
		Collection<Long> childs = parentCates.get(cateId);
		if(childs!=null){
			childs.forEach(child->{
				iteratorDownCate(parentCates,child,consumer);
			});
		}
	}




	/**
	 * 树分类表
	 * 功能点1： 有权限的分类 （有列表数据的分类或类型授权的分类）
	 * @return
	 */
	protected Collection<Long> getCategoryList(boolean hasAllPerm) {
		// Full permission returns every category. Otherwise only granted list rows are loaded, and
		// resloveUsefulData derives the visible categories from them.
		Set<Long> tmpcates =new HashSet<>(16);
		initCataLog();
		if(hasAllPerm){
				tmpcates.addAll(allCateMap.keySet());
		}else {
			initBillList(null,null,hasAllPerm);
			resloveUsefulData(tmpcates,null);
		}
		return tmpcates;
	}

	/**处理出可用的树分类以及树列表数据,不包括有列表权限的树分类,有列表权限的树列表,需要另外处理
	 * @param tmpcates
	 */
	public void resloveUsefulData(Set<Long> tmpcates, Set<Long> tmptpls){
		// Starts from the categories that contain at least one loaded list row and adds the
		// categories granted for the current permission type. Every one of them is then walked
		// upward so all their ancestors are included too. If tmptpls is given, it receives all
		// loaded list ids plus the ids filed under granted categories.
		Set<Long> cateSets = new HashSet<>(16);
		cateSets.addAll(allCate2BillMap.keySet());
		//如果直接授权分类的
		if (!cateMap.isEmpty()) {
			//根据操作类型和读取的权限值分组获取
			Collection<Long> perms = cateMap.getOrDefault(_ctx.getDataPermType().getVal() + "", Collections.emptyList());
			cateSets.addAll(perms);
			if(tmptpls!=null){
				tmptpls.addAll(allBillListMap.keySet());
				// These category ids already include descendants because initCataLog has widened
				// them.
				perms.forEach(cid->{
					Set<Long> tmpIds = allCate2BillMap.get(cid);
					if(tmpIds!=null){
						tmptpls.addAll(tmpIds);
					}
				});
			}
		}
		cateSets.forEach(cid->{
			iteratorUpCate(allCateMap, cid,(Consumer<Long>)cateId->{
				tmpcates.add(cateId);
			});
		});
	}

	/**根据具体业务创建节点数据
	 * @param dy 表唯一格式化 如  org_team 且 需要别名 -> name
	 * @param formId
	 * @param params
	 * @return
	 */
	protected TreeNode newTreeNode(DynamicObject dy,String formId,DynamicTreeContext params){
		// The node type is the form id, so catalog and list nodes in the same tree can be told
		// apart.
		TreeNode node = new TreeNode(dy.getString("parent"), dy.getString("id"), TreeBuilderUtils.getShowText(params.getShowTypeEnum(), dy));
		node.setLongText(dy.getString("number")+" "+dy.getString("name"));
		node.setType(formId);
		node.setData(formatTreeNodeDataFieldValue(params, dy));
		return node;
	}


	/**格式化附加数据
	 * @param _cxt
	 * @param row
	 * @return
	 */
	protected Map<String, Object> formatTreeNodeDataFieldValue(DynamicTreeContext _cxt, DynamicObject row) {
		// Returns null when no extra fields are requested. Otherwise it returns a map of only
		// those fields copied from the row.
		if (!_cxt.getFillNodeFields().isEmpty()) {
			Map<String, Object> data = new HashMap<String, Object>(_cxt.getFillNodeFields().size());
			for (String field : _cxt.getFillNodeFields()) {
				data.put(field, row.get(field));
			}
			return data;
		}
		return null;
	}

	/**
	 * 用于树的构造，包含树分类表、树列表、独立的节点树
	 * 可见分类 ：tb_cat 1-> 2 -> 3
	 * 有权限树列表ids：3的ID
	 * tb_bill 节点为3 需要查询1、2以及3
	 * tb_bill 节点为2 不需要查询1、2 只需查询3 如果2有权限模板不一定要所有1的权限这对应到权限的业务处理是否应该保证上级的权限高于下级的权限
	 * @return
	 */
	public Map<String, Collection<TreeNode>> createTree(boolean hasAllPerm, boolean notOnlyCategory) {
		// The result maps a parent id, as text, to its child nodes, in the order rows were loaded.
		// The custom parameter must be a DynamicTreeContext, and then queryCatalogDys takes its
		// fields and filters from it.
		DynamicTreeContext params = (DynamicTreeContext) _ctx.getCustomParam();
		Map<String, Collection<TreeNode>> resultMap = new LinkedHashMap<>(16);
		initCataLog();
		initBillList(null,null,hasAllPerm);
		if(hasAllPerm){
			allCateMap.forEach((k,dy)->{
				resultMap.computeIfAbsent(dy.getString("parent"),a->new ArrayList<>(10)).add(newTreeNode(dy, catalogFormId,params));
			});
		}else {
			// Visible categories are the ones granted for this permission type plus the ones that
			// hold a permitted list row.
			Collection<Long> cperms = cateMap.getOrDefault(_ctx.getDataPermType().getVal() + "", new HashSet<>(16));
			cperms.addAll(allCate2BillMap.keySet());
			Set<Long> parents = new HashSet<>(16);
			for (Long cperm : cperms) {
				// An id already recorded as an ancestor had its whole upward chain walked when it
				// was added.
				if (parents.contains(cperm)) {
					continue;
				}
				DynamicObject dy = allCateMap.get(cperm);
				//向上拿需要的分类数据
				if (dy != null) {
					// The walk stops at the first ancestor already collected, so each chain is
					// walked once. Example: with 3→2→1 and 5→2, starting from 3 collects 2, 1 and
					// the root's parent; starting from 5 stops at 2.
					iteratorUpCate(allCateMap, dy.getLong("parent"), (Function<Long, Boolean>) e -> {
						if (parents.contains(e)) {
							return false;
						}
						parents.add(e);
						return true;
					});
				}
			}
			allCateMap.forEach((k,dy)->{
				// Iterating allCateMap means that ancestor ids with no category row, such as a
				// root's parent value, never become nodes.
				if(cperms.contains(k)||parents.contains(k)){
					resultMap.computeIfAbsent(dy.getString("parent"),a->new ArrayList<>(10)).add(newTreeNode(dy, catalogFormId,params));
				}
			});
		}
		if(notOnlyCategory){
			// In restricted mode allBillListMap holds only permitted rows, so only those records
			// are hung under their categories.
			allBillListMap.forEach((k,dy)->{
				resultMap.computeIfAbsent(dy.getString("parent"),a->new ArrayList<>(10)).add(newTreeNode(dy, billFormId,params));
			});
		}
		return resultMap;
	}




	/**
	 * With no permission type, each category gets a level: EXCEPT beats WRITE, which beats READ;
	 * anything else is NOT_PERM. Example: category 4 granted both WRITE and EXCEPT comes out
	 * NOT_PERM. If cateMap is empty, the map stays empty rather than listing NOT_PERM entries. A
	 * null cs means all loaded categories.
	 */
	protected Object getCustomCategoryEdit(boolean hasAllPerm,Collection<Long> cs) {
		if (_ctx.getDataPermType() == null) {
			if (hasAllPerm) {
				return  new BizPermResult(true,null);
			}
			initCataLog();
			Map<Long, DataPermValEnum> resMap = new HashMap<>(16);
			if(!cateMap.isEmpty()){
				Collection<Long> writes = cateMap.getOrDefault(DataPermValEnum.WRITE.getVal() + "",Collections.emptyList());
				Collection<Long> reads = cateMap.getOrDefault(DataPermValEnum.READ.getVal() + "",Collections.emptyList());
				Collection<Long> excepts = cateMap.getOrDefault(DataPermValEnum.EXCEPT.getVal() + "",Collections.emptyList());
				cs = cs!=null?cs:allCateMap.keySet();
				for(Long id:cs){
					if (excepts.contains(id)){
						resMap.put(id, DataPermValEnum.NOT_PERM);
					}else if (writes.contains(id)){
						resMap.put(id, DataPermValEnum.WRITE);
					}else if(reads.contains(id)){
						resMap.put(id, DataPermValEnum.READ);
					}else{
						resMap.put(id, DataPermValEnum.NOT_PERM);
					}
				}
			}
			return new BizPermResult(resMap);
		} else {
			return getCategoryEdit(hasAllPerm,cs);
		}

	}

	/**
	 * 树分类表
	 * 功能点：可编辑 的分类
	 *
	 * @param hasAllPerm
	 * @param cs
	 * @return
	 */
	protected PermCollectionResult getCategoryEdit(boolean hasAllPerm,Collection<Long> cs) {
		// Full permission echoes cs unchanged, possibly null. Otherwise it returns cs narrowed to
		// the granted categories, or the whole granted set when cs is null; that set includes
		// descendants.
		if (hasAllPerm) {
			return new PermCollectionResult(true,cs);
		}
		initCataLog();
		Collection<Long> orDefault = cateMap.getOrDefault(_ctx.getDataPermType().getVal() + "", Collections.emptyList());
		//树分类是否可编辑
		return new PermCollectionResult(cs==null?orDefault:cs.stream().filter(e->orDefault.contains(e)).collect(Collectors.toList()) );
	}

	/**
	 * With no permission type, rows are loaded through the union of every grant key, so rows under
	 * excepted categories are loaded too and can be marked NOT_PERM here.
	 */
	protected Object getCustomTemplateEdit(boolean hasAllPerm,Collection<Long> tpList) {
		if (_ctx.getDataPermType() == null) {
			if (hasAllPerm) {
				return  new BizPermResult(true,null);
			}
			initCataLog();
			initBillList(tpList,null,hasAllPerm);
			Map<Long, DataPermValEnum> resMap = new HashMap<>(16);
			// Results are filled only when some category or list grant exists.
			if(!cateMap.isEmpty() || !listMap.isEmpty()){
				Collection<Long> writes = listMap.getOrDefault(DataPermValEnum.WRITE.getVal() + "",Collections.emptyList());
				Collection<Long> reads = listMap.getOrDefault(DataPermValEnum.READ.getVal() + "",Collections.emptyList());
				Collection<Long> excepts = listMap.getOrDefault(DataPermValEnum.EXCEPT.getVal() + "",Collections.emptyList());
				Collection<Long> cWrites = cateMap.getOrDefault(DataPermValEnum.WRITE.getVal() + "",Collections.emptyList());
				Collection<Long> cReads = cateMap.getOrDefault(DataPermValEnum.READ.getVal() + "",Collections.emptyList());
				Collection<Long> cExcepts = cateMap.getOrDefault(DataPermValEnum.EXCEPT.getVal() + "",Collections.emptyList());
				BiConsumer<Long,Long> biConsumer = (id,parent)->{
					// A row's own grant and its category's grant are checked together at each
					// level, in the order except, write, read. Example: row 7 with list READ whose
					// category 3 has WRITE comes out WRITE. Only ids actually loaded get an entry.
					if (excepts.contains(id) || cExcepts.contains(parent)){
						resMap.put(id, DataPermValEnum.NOT_PERM);
					}else if (writes.contains(id)||cWrites.contains(parent) ){
						resMap.put(id, DataPermValEnum.WRITE);
					}else if(reads.contains(id)||cReads.contains(parent) ){
						resMap.put(id, DataPermValEnum.READ);
					}else{
						resMap.put(id, DataPermValEnum.NOT_PERM);
					}
				};
				//如果含列表的权限过滤
				if(tpList!=null){
					for(Long id:tpList){
						DynamicObject dy = allBillListMap.get(id);
						if(dy!=null){
							biConsumer.accept(id,dy.getLong("parent"));
						}
					}
				}else{
					allBillListMap.forEach((id,dy)->{
						biConsumer.accept(id,dy.getLong("parent"));
					});
				}
			}
			return new BizPermResult(resMap);
		}else {
			return getTemplateEdit(hasAllPerm,tpList);
		}

	}

	/**
	 * 模板列表
	 * 功能点 可编辑的 分类以及模板
	 *
	 * @param hasAllPerm
	 * @param tpList
	 * @return
	 */
	protected PermCollectionResult getTemplateEdit(boolean hasAllPerm, Collection<Long> tpList) {
		// With a non-empty tpList, ts starts as the requested ids and loses those granted directly
		// or through a category. Whatever remains lacks permission and is removed from the result.
		// Example: {7,8,9}, list grant {7}, category covering 8 → result {7,8}.
		if (hasAllPerm) {
			return new PermCollectionResult(true,tpList);
		}
		initCataLog();
		initBillList(tpList,null,hasAllPerm);
		Set<Long> tmps;
		//如果存在树模板的过滤
		if(CollectionUtils.isNotEmpty(tpList)){
			//模板设置默认授权
			HashSet<Long> ts = new HashSet<>(tpList);
			//优先摘掉
			Collection<Long> tperms = listMap.getOrDefault(_ctx.getDataPermType().getVal() + "", Collections.emptyList());
			if(CollectionUtils.isNotEmpty(tperms)){
				ts.removeAll(tperms);
			}
			//按分类去除
			if(!ts.isEmpty() && !cateMap.isEmpty()){
				Collection<Long> cperms = cateMap.getOrDefault(_ctx.getDataPermType().getVal() + "", Collections.emptyList());
				cperms.forEach(cid->{
					iteratorDownCate(ctparentMap,cid,(Consumer<Long>)tid->{
						Collection<Long> templates = allCate2BillMap.get(tid);
						if(templates!=null){
							ts.removeAll(templates);
							//可用的已经去掉的就直接返回
							if(ts.isEmpty()){
								// This return ends only the current callback call; the walk
								// continues over the remaining categories.
								return ;
							}
						}
					});
				});

			}
			tmps =new HashSet<>(tpList);
			if(!ts.isEmpty()){
				tmps.removeAll(ts);
			}
		}else{

			// tpList==null //有权限的
			tmps =new HashSet<>(16);
			// Without tpList, the result is the directly granted list ids plus every loaded row
			// filed under a granted category or any of its descendants.
			Collection<Long> tperms = listMap.getOrDefault(_ctx.getDataPermType().getVal() + "", Collections.emptyList());
			if(CollectionUtils.isNotEmpty(tperms)){
				tmps.addAll(tperms);
			}
			if(!cateMap.isEmpty()){
				Collection<Long> cperms = cateMap.getOrDefault(_ctx.getDataPermType().getVal() + "", Collections.emptyList());
				cperms.forEach(cid->{
					iteratorDownCate(ctparentMap,cid,(Consumer<Long>)tid->{
						Collection<Long> templates = allCate2BillMap.get(tid);
						if(templates!=null){
							tmps.addAll(templates);
						}
					});
				});
			}

		}
		return new PermCollectionResult(tmps);
	}

	/**
	 * 获取可编辑的树以及树的明细
	 *
	 * @param hasAllPerm
	 * @return
	 */
	protected PermCollectionResult getTemplateList(boolean hasAllPerm, Collection<Long> cateIds) {
		// Both branches give the same set: every loaded row when no category ids are passed,
		// otherwise the rows filed under those categories. The flag in the result repeats
		// hasAllPerm.
		Set<Long> tmptpls = new HashSet<>(16);
		initCataLog();
		initBillList(null, cateIds, hasAllPerm);
		if (hasAllPerm) {
			if (CollectionUtils.isEmpty(cateIds)) {
				tmptpls.addAll(allBillListMap.keySet());
			}else{
				//模板通过类型的限制
				for (Long cateId : cateIds) {
					Collection<Long> templates = allCate2BillMap.get(cateId);
					if(templates!=null){
						tmptpls.addAll(templates);
					}
				}
			}
		} else {
			if (CollectionUtils.isEmpty(cateIds)) {
				tmptpls.addAll(allBillListMap.keySet());
			} else {
				cateIds.forEach(cateId -> {
					Set<Long> templates = allCate2BillMap.get(cateId);
					if(templates!=null){
						tmptpls.addAll(templates);
					}
				});

			}
		}
		return new PermCollectionResult(hasAllPerm, tmptpls);
	}




	/**
	 *
	 * 树分类表
	 * 功能点：获取树的查询的权限过滤条件 分类权限过滤加上分类下的所有模板的Qf
	 *
	 * @param hasAllPerm
	 * @param cateIds
	 * @return
	 */
	protected PermQfilterResult getTemplateQFilterByCateIds(boolean hasAllPerm,Collection<Long> cateIds) {
		// Full permission matches everything, or only the given categories.
		if (hasAllPerm) {
			if(cateIds==null){
				return new PermQfilterResult(hasAllPerm, new QFilter("1", "=", 1));
			}else {
				return new PermQfilterResult(hasAllPerm, new QFilter(getRefField(), "in", cateIds));
			}
		}
		initCataLog();
		Collection<Long> perms = cateMap.getOrDefault(_ctx.getDataPermType().getVal() + "", Collections.emptyList());
		Collection<Long> tperms = listMap.getOrDefault(_ctx.getDataPermType().getVal() + "", Collections.emptyList());
		QFilter ctPerm =null;
		// Rows in granted categories pass as a whole, narrowed to the selected categories when
		// cateIds is given.
		if(!perms.isEmpty()){
			if(cateIds==null){
				ctPerm = new QFilter(getRefField(), "in", perms);
			}else if(CollectionUtils.isNotEmpty(perms)){
				//拿权限以及当前已选的
				ctPerm = new QFilter(getRefField(), "in",cateIds.stream().filter(e->perms.contains(e)).collect(Collectors.toList()));
			}
		}
		QFilter tPerm=null;
		if(CollectionUtils.isNotEmpty(tperms)){
			tPerm = new QFilter(getPermField(), "in", tperms);
		}
		//本身有权限或者被选中的分类 为了排除不出现在树
		cateIds = cateIds!=null && !perms.isEmpty()?cateIds.stream().filter(e->!perms.contains(e)).collect(Collectors.toList()):cateIds;
		return new PermQfilterResult(getTemplateQFilterByCateIds$(ctPerm, cateIds, tPerm));
	}

	/**处理 模板 转换QFilter
	 * @param catePermQFilter
	 * @param cateIds
	 * @param tplPermQFilter
	 * @return
	 */
	protected QFilter getTemplateQFilterByCateIds$(QFilter catePermQFilter,Collection<Long> cateIds,QFilter tplPermQFilter ){
		// When categories are selected but no list grant exists, the always-false filter leaves
		// only the category condition. When cateIds is null, the list filter is used without a
		// category limit and may be null.
		if(cateIds!=null){
			tplPermQFilter = tplPermQFilter==null?new QFilter("1","!=",1):new QFilter(getRefField(),"in",cateIds).and(tplPermQFilter);
		}
		if(catePermQFilter!=null){
			return catePermQFilter.or(tplPermQFilter);
		}
		return tplPermQFilter;
	}


	@Override
	public Collection<Long> getAllMemberIds() {
		// Reads every list row with no model or permission filter and collects its distinct ids.
		// The select list is built through getSelectFieldsFromBillList, so the context must
		// already be set. The data set is closed by the try block.
		Set<Long> groupIds = new HashSet<>(16);
		try (DataSet rows =
					 QueryServiceHelper.queryDataSet("querytpl", billFormId, getSelectFieldsFromBillList(), null, null, -1).distinct()) {
			while (rows.hasNext()) {
				groupIds.add(rows.next().getLong("id"));
			}
		}
		return groupIds;
	}

}
