package es.zaltaren.sdk.internal;

import java.io.File;

/**
 * The type Cache directories.
 */
public final class CacheDirectories {

    /**
     * Every getter casts this to CacheManager, so it must be one.
     */
    public CacheContext context;

    /**
     * Instantiates a new Cache directories.
     *
     * @param context the context
     */
    public CacheDirectories(CacheContext context) {
        this.context = context;
    }

    /**
     * Gets tmp dir.
     *
     * @return the tmp dir
     */
    public File getTmpDir() {
        ((CacheManager) context).checkInitialized();
        // checkInitialized runs before cacheDir is read, and every getter follows this order.
        return FileUtils.getOrCreateChildDirectory(((CacheManager) context).cacheDir, "tmp");
    }

    /**
     * Gets building model dir.
     *
     * @param identifier the identifier
     * @return the building model dir
     */
    public File getBuildingModelDir(String identifier) {
        ((CacheManager) context).checkInitialized();
        // identifier is joined into the path unchecked. For example, "12" gives
        // buildings/12/model.
        return FileUtils.getOrCreateChildDirectory(((CacheManager) context).cacheDir, "buildings/" + identifier + "/model");
    }

    /**
     * Gets tmp dir for.
     *
     * @param identifier the identifier
     * @return the tmp dir for
     */
    public File getTmpDirFor(String identifier) {
        ((CacheManager) context).checkInitialized();
        // For example, "abc" gives tmp/abc, nested inside getTmpDir's directory.
        return FileUtils.getOrCreateChildDirectory(((CacheManager) context).cacheDir, "tmp/" + identifier);
    }
}
