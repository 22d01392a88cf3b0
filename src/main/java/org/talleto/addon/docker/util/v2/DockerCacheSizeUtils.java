package org.talleto.addon.docker.util.v2;

import lombok.experimental.UtilityClass;
import lombok.extern.slf4j.Slf4j;

import org.talleto.common.ConstantValues;

@UtilityClass
@Slf4j
public class DockerCacheSizeUtils {

    /**
     * Resolves cache size using two different possible strategies:
     * <p>
     * 1.    Takes value from custom system properties (ConstantValues.dockerBlobsCacheSizeInBytes)
     * 2.    Obtains heap memory of application and divides it by 200
     * <p>
     * For example in case of heap of Artifactory is set to 2Gb then cache size will be 10 Mb
     *
     * @return cache size
     */
    public Long resolveCacheSize() {

        long cacheSize = ConstantValues.dockerBlobsCacheSizeInBytes.getLong();
        // Only a positive configured value wins; zero or a negative setting falls through to the
        // heap-based default.
        if (cacheSize > 0) {
            log.debug("Cache size {} determined by systems properties.", cacheSize);
            return cacheSize;
        }

        // This is the JVM's maximum heap. When no limit applies it is Long.MAX_VALUE, and the
        // result becomes very large.
        long maxMemory = Runtime.getRuntime().maxMemory();

        //default docker blobs cache is ~0.5% of heap memory
        long defaultCacheSize = maxMemory / 200;
        log.debug("Cache size {} determined by default strategy.", defaultCacheSize);

        // With a 2 GiB heap, 2147483648 / 200 = 10737418 bytes.
        return defaultCacheSize;
    }
}
