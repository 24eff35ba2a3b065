/*
 * Reads the current user's id and name from the RequestContext bound to the running request.
 */
package kd.epm.epbs.common.util;

import kd.bos.context.RequestContext;

/**
 * The current user.
 */
public class UserUtils {

    public static Long getUserId() {
        return RequestContext.get().getCurrUserId();
    }

    public static String getUserName() {
        return RequestContext.get().getUserName();
    }
}
