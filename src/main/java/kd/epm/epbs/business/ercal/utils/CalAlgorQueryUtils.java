/*
 * Finds a member by first resolving the named field of the business model through
 * RelationModelBeanProvider, then asking that field for the member with the given number.
 */
package kd.epm.epbs.business.ercal.utils;

import kd.epm.epbs.common.model.bean.BizModelBean;
import kd.epm.epbs.common.model.bean.BizModelFieldBean;
import kd.epm.epbs.common.model.bean.MemberBean;
import kd.epm.epbs.common.model.bean.relation.RelationModelBeanProvider;

/**
 * 获取模型元数据实体
 **/
public class CalAlgorQueryUtils {

    /**
     * 根据字段和成员编码获取维度成员
     */
    public static MemberBean getMemberByNumberRandomOne(BizModelBean bizModelBean, String filedNumber, String memberNumber) {
        BizModelFieldBean relationFieldBean = RelationModelBeanProvider.getRelationFieldBean(bizModelBean, filedNumber);
        return relationFieldBean.getMember(memberNumber);
    }

}
