// Stand-in for the platform's ORM hints (kd.bos.orm): only the join kind is used.
package kd.bos.orm;

public class ORMHint {

    public enum JoinHint {
        LEFT, INNER
    }
}
