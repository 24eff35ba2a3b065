/*
 * Reads rows of one member entity through the ORM and returns them as a plain
 * DynamicObjectCollection. The entity name is fixed per instance, and the shorter overloads
 * default to ordering by dseq with no paging.
 */
package kd.epm.epbs.business.model.member;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;

public class MemberDao {
    private static final Log log = LogFactory.getLog(MemberDao.class);
    private String entityName;

    public MemberDao(String entityName) {
        this.entityName = entityName;
    }

    /**
     * 获取成员数据
     * @param qFilter 过滤条件
     * @param tSelectField 查询字段
     * @return 成员数据
     */
    public DynamicObjectCollection getData(QFilter qFilter , String tSelectField)
    {
        return getData(qFilter, tSelectField, 0 , 0 , "dseq");
    }
    public DynamicObjectCollection getData(QFilter qFilter , String tSelectField , String orderBy){
        return getData(qFilter, tSelectField, 0 , 0 , orderBy);
    }
    public DynamicObjectCollection getData(QFilter qFilter, String tSelectField , int startRowIndex , int pageCount,String orderBy ){
        ORM orm = ORM.create();
        DataSet ds ;
        // The paged query is used unless both the start index and the page count are 0.
        if(startRowIndex == 0 && pageCount ==0){
            ds = orm.queryDataSet("DimMemberDao", entityName, tSelectField,  new QFilter[]{qFilter}, orderBy);
        }else{
            ds = orm.queryDataSet("DimMemberDao", entityName, tSelectField , new QFilter[]{qFilter} , orderBy, startRowIndex, pageCount);
        }
        // A null dataset yields an empty collection; otherwise the dataset is closed once its rows
        // are copied out.
        if(ds == null){
            return new DynamicObjectCollection();
        }
        DynamicObjectCollection rows = orm.toPlainDynamicObjectCollection(ds);
        ds.close();

        return rows;
    }
}
