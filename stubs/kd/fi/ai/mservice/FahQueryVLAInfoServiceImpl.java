// Stand-in for the fi/ai application's FahQueryVLAInfoService: answers from the VLA accounts kept by
// FahVLAAccountServiceImpl.
package kd.fi.ai.mservice;

import java.util.Collections;

import kd.bos.dataentity.entity.DynamicObject;

public class FahQueryVLAInfoServiceImpl {

    public String queryVLASyncStatisticJSON(String number) {
        DynamicObject account = FahVLAAccountServiceImpl.find(number);
        if (account == null) {
            return FahVLAAccountServiceImpl.failed(String.format("VLA account %s does not exist.", number));
        }
        return FahVLAAccountServiceImpl.success(account, Collections.singletonMap("status", account.getString("syncstatus")));
    }
}
