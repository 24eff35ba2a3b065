/*
 * Paged queries that each take an RdQueryComInfo plus a page index and size and return an
 * RdResultSet. It also offers a check for stored data, and queryOlap, which hands its results to
 * an MDResultSetReaderHandler instead of returning them.
 */
package kd.epm.epbs.business.relation;

import java.util.Locale;

import kd.epm.epbs.business.relation.model.RdQueryComInfo;
import kd.epm.epbs.business.relation.model.RdResultSet;
import kd.epm.epbs.common.enums.ErTableColEnum;

public interface IRdQueryService {

    /**
     * The lower-case form of ErTableColEnum.ID's name.
     */
    String ID_FIELD = ErTableColEnum.ID.name().toLowerCase(Locale.ROOT);

    int NOT_EXIST_ID = -1;

   RdResultSet queryData(RdQueryComInfo queryComInfo, int pageIndex, int pageSize );

   RdResultSet queryDataExt(RdQueryComInfo queryComInfo, int pageIndex, int pageSize );

   RdResultSet getQueryStatus(RdQueryComInfo queryComInfo, int pageIndex, int pageSize );

   RdResultSet simpleQuery(RdQueryComInfo queryComInfo, int pageIndex, int pageSize );

   boolean hasDataInDb(RdQueryComInfo queryComInfo);

   void queryOlap(RdQueryComInfo queryComInfo, MDResultSetReaderHandler handler);

}
