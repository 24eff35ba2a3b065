// Stand-in for the platform's permission cache manager. The permission stand-in answers every check
// from the permission tables directly and keeps no cache, so there is nothing to clear.
package kd.bos.permission.cache;

public class CacheMrg {
    public static void clearAllCache() {
    }
}
