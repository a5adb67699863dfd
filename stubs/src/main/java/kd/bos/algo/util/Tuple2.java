// Stand-in for the platform's pair (kd.bos.algo.util).
package kd.bos.algo.util;

import java.io.Serializable;

public class Tuple2<T1, T2> implements Serializable {

    private static final long serialVersionUID = 1L;

    public T1 t1;
    public T2 t2;

    public Tuple2(T1 t1, T2 t2) {
        this.t1 = t1;
        this.t2 = t2;
    }

    @Override
    public String toString() {
        return "(" + t1 + ", " + t2 + ")";
    }
}
