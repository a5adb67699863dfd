// Stand-in for the platform's row layout factory (kd.bos.algo).
package kd.bos.algo;

public class RowMetaFactory {

    public static RowMeta createRowMeta(String[] names, DataType[] types) {
        return new RowMeta(names, types);
    }
}
