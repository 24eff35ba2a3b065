/*
 * Exposes a global cache to scripts through two script-callable methods, plus a static typed
 * variant for Java callers. Writes go to the temporary cache type and overwrite any value under
 * the key. Reads return the cached node or fill it by calling the supplied loader.
 */
package kd.epm.epbs.business.rules.cache;

import kd.bos.exception.KDBizException;
import kd.bos.script.ScriptFunction;
import kd.bos.script.ScriptObject;
import kd.bos.script.annotations.KSMethod;
import kd.bos.script.annotations.KSObject;
import kd.epm.epbs.common.cache.ILoader;
import kd.epm.epbs.common.cache.helper.GlobalCacheServiceHelper;
import kd.epm.epbs.common.enums.CacheTypeEnum;

@KSObject
public class ScriptCache implements ScriptObject
{
    @KSMethod
    public void setCache(String cacheKey, Object v)
    {
        GlobalCacheServiceHelper.replaceCache(CacheTypeEnum.TemporaryCache, cacheKey, v);
    }
    
    /**
     * The script function's call method becomes the loader, so the script callback runs only when
     * GlobalCacheServiceHelper needs to load the key.
     */
    @KSMethod
    public Object getCache(String cacheKey, ScriptFunction loader)
    {
        return GlobalCacheServiceHelper.getOrLoadNode(cacheKey, loader::call);
    }
    
    /**
     * The result is cast unchecked to the caller's type, so a value of another type stored under
     * the same key fails only where the caller uses it.
     */
    public static <T> T getCacheOf(String cacheKey, ILoader<T> loader)
    {
        if (loader == null)
        {
            throw new KDBizException("loader is null");
        }
        return (T)GlobalCacheServiceHelper.getOrLoadNode(cacheKey, loader);
    }
}
