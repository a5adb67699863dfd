// Stand-in for the platform's DataSet join kinds (kd.bos.algo).
package kd.bos.algo;

public enum JoinType {
    INNER, LEFT, RIGHT, FULL, CROSS
}
