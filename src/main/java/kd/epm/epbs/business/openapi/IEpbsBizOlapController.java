/*
 * Open-API contract for querying OLAP data by model number and filter parameters; the default
 * implementation ignores both arguments and returns a success result with null data.
 */
package kd.epm.epbs.business.openapi;

import kd.bos.openapi.common.custom.annotation.ApiParam;
import kd.bos.openapi.common.result.CustomApiResult;
import kd.epm.epbs.business.olap.api.QueryOlapDataParam;

public interface IEpbsBizOlapController {

    default CustomApiResult<Object> queryOlapDatas(
            @ApiParam(value = "体系编码",required = true,example ="CUBElhg2022011733378444001057792")String modelNum,
            @ApiParam(value = "过滤条件", required = true) QueryOlapDataParam parmas) {
        return CustomApiResult.success(null);
    }
}
