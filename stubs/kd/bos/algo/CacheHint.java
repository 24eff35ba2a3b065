// Stand-in for the platform's cache hint: the id and storage type a data set is cached under.
package kd.bos.algo;

public class CacheHint {
    private String cacheId;
    private String storageType = "local";

    public static CacheHint getDefault() {
        return new CacheHint();
    }

    public String getCacheId() {
        return cacheId;
    }

    public CacheHint setCacheId(String cacheId) {
        this.cacheId = cacheId;
        return this;
    }

    public String getStorageType() {
        return storageType;
    }

    public CacheHint setStorageType(String storageType) {
        this.storageType = storageType;
        return this;
    }
}
