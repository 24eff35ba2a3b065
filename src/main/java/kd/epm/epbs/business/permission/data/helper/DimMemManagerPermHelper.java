/*
 * Works out which members of a model dimension the current user may manage, and turns that into id
 * sets, view maps, membership checks and query filters. Each public method starts from get. It
 * asks BizManagerLogicHandler for MANAGE-type biz ids, resolves them in the member cache, and
 * feeds each found member and its share members to a callback. A null id collection from the
 * handler means no restriction, and callers then return null. getCache keeps the flat permitted-id
 * set per thread and marks the unrestricted case with the shared Collections.emptySet() instance,
 * which getIds, isNoPerm and check test by reference. An id that is not directly permitted still
 * passes when a member reached through AllParentMemIterable is permitted.
 */
package kd.epm.epbs.business.permission.data.helper;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.epm.epbs.business.permission.data.context.BizPermContext;
import kd.epm.epbs.business.permission.data.handler.BizManagerLogicHandler;
import kd.epm.epbs.business.permission.model.ModelPermHelper;
import kd.epm.epbs.common.enums.DataPermTypeEnum;
import kd.epm.epbs.common.enums.RangeEnum;
import kd.epm.epbs.common.model.bean.MemberBean;
import kd.epm.epbs.common.model.cache.EpbsMemberCache;
import kd.epm.epbs.common.model.cache.EpbsMemberCacheHelper;
import kd.epm.epbs.common.model.cache.EpbsModelCache;
import kd.epm.epbs.common.model.cache.EpbsModelCacheHelper;
import kd.epm.epbs.common.util.CollectionUtils;
import kd.epm.epbs.common.util.QFBuilder;
import kd.epm.epbs.common.util.collection.AllParentMemIterable;

public class DimMemManagerPermHelper {


    /**
     * 按维度有管理权限的成员id - 视图对应
     */
    public static Map<Long,Collection<Long>> getView2MemIds(long modelId,long dimId){
        // Maps viewId to the member ids of that view, share members included; a null return means
        // the handler placed no restriction.
        Map<Long,Collection<Long>> map =  new HashMap<>(16);
        boolean isAdmin = get(modelId,dimId,member -> {
            map.computeIfAbsent(member.getViewId(),k->new HashSet<>()).add(member.getId());
        });
        if(isAdmin){
            return null;
        }
        return map;
    }

    /**
     * Returns false at once for models in the user's limited-control list. Otherwise it returns
     * true only when the model's auth set gives an admin hit for this dimension's number.
     */
    public static boolean hasAuthSet(long modelId,long dimId){
        EpbsModelCache epbsModelCache = EpbsModelCacheHelper.get(modelId);
        //是数据权限有限控制模型
        if(ModelPermHelper.getLimitedModelListByUser().contains(modelId)){
            //需要检查权限
           return false;
        }
        String number = EpbsModelCacheHelper.get(modelId).getDimensionById(dimId).getNumber();
       return epbsModelCache.getAuthSet().hitAdmin(number,true)!=null;
    }

    /**
     * Returns true without calling consumer when the handler yields null ids. Otherwise each biz
     * id is looked up as a member, and ids absent from the cache are skipped. A found member is
     * passed first, then each of its share members. The callers here collect into sets, so repeats
     * collapse.
     */
    private static boolean get(long modelId,long dimId,Consumer<MemberBean> consumer){
        String number = EpbsModelCacheHelper.get(modelId).getDimensionById(dimId).getNumber();
        BizPermContext bizPermContext = new BizPermContext(modelId, number, DataPermTypeEnum.MANAGE);
        Collection<Long> bizIds = new BizManagerLogicHandler(true).getBizIds(bizPermContext, null);
        if(bizIds==null){
            return true;
        }
        EpbsMemberCache epbsMemberCache = EpbsMemberCacheHelper.get(modelId, dimId);
        for(Long bizId:bizIds){
            MemberBean member = epbsMemberCache.getMember(bizId);
            if(member!=null){
                consumer.accept(member);
                epbsMemberCache.getShareMembers(member.getId()).forEach(a->consumer.accept(a));
            }
        }
        return false;
    }


    /**
     * 获取指定视图下，有管理权限的成员id集合
     */
    public static  Set<Long> getIdsWithView(long modelId,long dimId,long viewId){
        // Stored in ThreadCache under a key built from viewId only, and returns null on the
        // unrestricted path. For each managed member in the view, every id that RangeEnum.ALL's
        // iterator yields from that member is added.
        return (Set<Long>) ThreadCache.get("adminperm"+"&dim&viewId"+viewId,()->{
            Set<Long> tempIds = new HashSet<>(16);
            boolean isAdmin = get(modelId,dimId,mem->{
                if(mem.getViewId().longValue() == viewId){
                    RangeEnum.ALL.getIter().get(mem,e->tempIds.add(e.getId()));
                }
            });
            if(isAdmin){
                return null;
            }
            return tempIds;
        });

    }



    /**
     * 获取成员权限内
     */
    public static Collection<Long> getIds(long modelId,long dimId,Collection<Long> memIds){
        //返回空代表没权限配置，直接返回所有
        Set<Long> memPermIds = getCache(modelId,dimId);
        // This is a reference comparison. getCache returns Collections.emptySet(), the EMPTY_SET
        // instance, only on the unrestricted path. A restricted user with no members gets a fresh
        // empty HashSet instead, so every input id is then filtered out.
        if(memPermIds==Collections.EMPTY_SET){
            return memIds;
        }
        AllParentMemIterable iterable = new AllParentMemIterable();
        HashSet<Long> tempIds = new HashSet<>(memIds.size());

        EpbsMemberCache epbsMemberCache = EpbsMemberCacheHelper.get(modelId, dimId);
        // Example: permitted is {10} and the input is [10, 11, 99], where the walk from 11 reaches
        // 10 and 99 is not in the member cache. Then 10 is kept directly, 11 is kept through the
        // walk and 99 is dropped, giving {10, 11}.
        for(Long memId : memIds){
            if(!memPermIds.contains(memId)){
                MemberBean member = epbsMemberCache.getMember(memId);
                if(member!=null){
                    // The callback returns false on the first permitted member and true otherwise,
                    // so memId is added at that hit.
                    iterable.getByFun(member,e->{
                        if(memPermIds.contains(e.getId())){
                            tempIds.add(memId);
                            return false;
                        }
                        return true;
                    });
                }
            }else{
                tempIds.add(memId);
            }
        }
        return tempIds;
    }


    private static Set<Long> getCache(long modelId,long dimId){
        // The key uses dimId only, so calls in one thread with the same dimId share one set.
        return (Set<Long>) ThreadCache.get("epbs&dim&"+dimId,()->{
            Set<Long> memPermIds = new HashSet<>(10);
            boolean isAdmin = get(modelId,dimId,member -> memPermIds.add(member.getId()));
            if(isAdmin){
                return Collections.emptySet();
            }
            return memPermIds;
        });
    }

    public static void check(long modelId,long dimId,long memId){
        // The message shows the member number when the cache holds the member, and otherwise the
        // raw id as text.
        if(isNoPerm(modelId,dimId,memId)){
            EpbsMemberCache epbsMemberCache = EpbsMemberCacheHelper.get(modelId, dimId);
            String number = memId+"";
            if(epbsMemberCache!=null){
                MemberBean member = epbsMemberCache.getMember(memId);
                if(member!=null){
                    number = member.getNumber();
                }
            }
            throw new KDBizException(String.format(ResManager.loadKDString("成员编码“%s”无管理权，无法进行操作。",
                    "DimMemManagerPermHelper_1", "epm-epbs-business", new Object[0]),number));
        }
    }

    /**
     * Returns false on the unrestricted path and for ids that are directly permitted. Otherwise it
     * returns true when the permitted set is empty, when the member is absent from the cache, or
     * when no member reached by the walk is permitted.
     */
    public static boolean isNoPerm(long modelId,long dimId,long memId){
        Set<Long> memPermIds = getCache(modelId, dimId);
        if(memPermIds!=Collections.EMPTY_SET){
            //不是空，代表需要过滤
            if(memPermIds.contains(memId)){
                return false;
            }else{
                // A one-element array lets the lambda record a hit; 0 means no permitted member
                // was found.
                int[] i = {0};
                if(CollectionUtils.isNotEmpty(memPermIds)) {
                    AllParentMemIterable iterable = new AllParentMemIterable();
                    EpbsMemberCache epbsMemberCache = EpbsMemberCacheHelper.get(modelId, dimId);
                    MemberBean member = epbsMemberCache.getMember(memId);
                    if(member==null){
                        return true;
                    }
                   iterable.getByFun(member, e -> {
                        if (memPermIds.contains(e.getId())) {
                            i[0] = 1;
                            return false;
                        }
                        return true;
                    });
                }
                return i[0]==0;
            }
        }
        return false;
    }


    /**
     * 获取视图下id集合
     */
    public static  Collection<String> getStringIds(long modelId,long dimId,long viewId){
        Set<String> ids = new HashSet<>(16);
        // getViewId is unboxed for the == comparison with the primitive viewId, and ids are
        // collected as strings.
        boolean isAdmin = get(modelId,dimId,member -> {
            if(member.getViewId() == viewId){
                ids.add(member.getId()+"");
            }
        });
        if(isAdmin){
            return null;
        }
        return ids;
    }

    public static  QFilter getQf(long modelId,long dimId,long viewId){
        Set<String> numbs = new HashSet<>(16);
        boolean isAdmin = get(modelId,dimId,member -> {
            if(member.getViewId() == viewId){
                numbs.add(member.getNumber());
            }
        });
        if(isAdmin){
            return null;
        }
        // Matches rows whose number is one of the managed numbers, or whose longnumber holds a
        // managed number between '!' separators; for example, the number A01 gives the pattern
        // %!A01!%.
        QFBuilder qfBuilder = new QFBuilder("number", "in",numbs);
        for(String numb : numbs){
            qfBuilder.or("longnumber","like","%!"+numb+"!%");
        }
        return qfBuilder.toFilter();
    }

    /**
     * Builds the same filter as getQf, but members are chosen by view group id instead of view id.
     */
    public static  QFilter getQfWithViewGp(long modelId,long dimId,long viewGpId){
        Set<String> numbs = new HashSet<>(16);
        boolean isAdmin = get(modelId,dimId,member -> {
            if(member.getViewGpId() == viewGpId){
                numbs.add(member.getNumber());
            }
        });
        if(isAdmin){
            return null;
        }
        QFBuilder qfBuilder = new QFBuilder("number", "in",numbs);
        for(String numb : numbs){
            qfBuilder.or("longnumber","like","%!"+numb+"!%");
        }
        return qfBuilder.toFilter();
    }




    public static  QFilter getQf2Tree(long modelId,long dimId,long viewId){
        QFBuilder qfBuilder = new QFBuilder();
        Set<Long> parentIds = new HashSet<>(16);
        Set<String> numbers = new HashSet<>(16);
        AllParentMemIterable iterable = new AllParentMemIterable();
        // Collects the ids of managed members in the view plus the ids reached by the walk. The
        // filter ORs an id-in condition with one longnumber pattern per managed number.
        // parentIds.add returns false for an id already collected, and getByFun receives that
        // value from the callback.
        boolean isAdmin = get(modelId,dimId,member -> {
            if(member.getViewId() == viewId) {
                numbers.add(member.getNumber());
                parentIds.add(member.getId());
                iterable.getByFun(member,e->parentIds.add(e.getId()));
            }
        });
        if(isAdmin){
            return null;
        }
        qfBuilder.or("id", "in",parentIds);
        numbers.forEach(e->qfBuilder.or("longnumber","like","%!"+e+"!%"));
        return qfBuilder.toFilter();
    }

}
