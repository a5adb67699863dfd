// Stand-in for the platform's DataSet cache options (kd.bos.algo): only the default is used.
package kd.bos.algo;

public class CacheHint {

    private static final CacheHint DEFAULT = new CacheHint();

    public static CacheHint getDefault() {
        return DEFAULT;
    }
}
