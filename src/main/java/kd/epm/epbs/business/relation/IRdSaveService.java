/*
 * Two save operations, each taking an RdSaveComInfo and returning an RdResultSave.
 */
package kd.epm.epbs.business.relation;

import kd.epm.epbs.business.relation.model.RdResultSave;
import kd.epm.epbs.business.relation.model.RdSaveComInfo;

public interface IRdSaveService {
   RdResultSave saveDataMult(RdSaveComInfo queryComInfo);

   RdResultSave saveDataMultExt(RdSaveComInfo queryComInfo);

}
