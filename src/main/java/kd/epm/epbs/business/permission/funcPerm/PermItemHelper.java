/*
 * Resolves permission item display names through the platform PermItemHelper's
 * getPermItemNameById, which is looked up once by reflection when the class loads, and reads a
 * system property flag.
 */
package kd.epm.epbs.business.permission.funcPerm;

import java.lang.reflect.Method;

public class PermItemHelper {



    public static FuncPermItemService SERVICE = new FuncPermItemService();


    private  static Method method = null;

    static {
        try {
            // If the lookup fails, the exception is swallowed and method stays null.
            method = kd.bos.permission.cache.helper.PermItemHelper.class.getMethod("getPermItemNameById", String.class);
        } catch (Exception ignored) {
        }
    }

    public static boolean isGalaxySystem(){
        String isGalaxySystem = System.getProperty("isGalaxySystem");
        // Only the value true, in any letter case, counts; an absent or different value gives
        // false.
        if(isGalaxySystem!=null&&isGalaxySystem.equalsIgnoreCase("true")){
            return true;
        }else{
            return false;
        }
    }

    public static String getPermItemNameById(String permItemId) {
        // Without the method, or when invoking it throws, the id itself is returned as the name.
        if(method==null){
            return permItemId;
        }
        try {

            return (String) method.invoke(null,permItemId);
        } catch (Exception e) {
            return permItemId;
        }
    }




}
