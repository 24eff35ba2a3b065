// Stand-in for the platform's URL service: the domain URL is the local file folder's URL.
package kd.bos.url;

import host.FileStore;

public class UrlService {
    public static String getDomainContextUrl() {
        return FileStore.domainUrl();
    }
}
