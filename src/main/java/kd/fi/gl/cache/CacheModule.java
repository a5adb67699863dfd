package kd.fi.gl.cache;

/**
 * The modules the GL's distributed cache is divided into.
 */
public enum CacheModule {
    report
}
