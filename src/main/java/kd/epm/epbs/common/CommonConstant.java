package kd.epm.epbs.common;

import kd.bos.dataentity.resource.ResManager;

/**
 * Texts shared across the suite.
 */
public class CommonConstant {

    /**
     * What the suite calls a model.
     */
    public static String getModelTitleName() {
        return ResManager.loadKDString("体系", "CommonConstant_1", "epm-epbs-common");
    }
}
