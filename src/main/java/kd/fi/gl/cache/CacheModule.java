package kd.fi.gl.cache;

/**
 * The modules the general ledger keeps distributed caches for.
 */
public enum CacheModule {
    /**
     * The cache report settings are shared through, such as the assist tree style.
     */
    report
}
