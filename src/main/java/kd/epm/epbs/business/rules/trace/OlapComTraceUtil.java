/*
 * Drops the last eight characters of a trace id and parses the rest as a long.
 */
package kd.epm.epbs.business.rules.trace;

public class OlapComTraceUtil {
    public static long   subUniqueidFromOlap(String olaptraceid){
        return Long.parseLong(olaptraceid.substring(0,olaptraceid.length()-8));
    }
}
