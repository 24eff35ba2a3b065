/*
 * Declares three hooks on a BizDataModelRequest: before with the request alone, after with its
 * BizDataModelResponse, and onError with a Throwable.
 */
package kd.epm.epbs.business.mservice.helper;

import kd.epm.epbs.business.mservice.BizDataModelRequest;
import kd.epm.epbs.business.mservice.BizDataModelResponse;

public interface QueryBatchHandler {

    void before(BizDataModelRequest request);

    void after(BizDataModelRequest request, BizDataModelResponse response);

    void onError(BizDataModelRequest request, Throwable e);

}
