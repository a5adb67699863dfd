package kd.fi.gl.cache;

/**
 * The scopes of the general ledger's distributed caches.
 */
public enum CacheModule {
    report
}
