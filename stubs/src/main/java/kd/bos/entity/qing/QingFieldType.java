// Stand-in for the platform's light-analysis field types (kd.bos.entity.qing).
package kd.bos.entity.qing;

/**
 * Column types of light analysis; {@link #toNumber()} is the number stored in {@link Field}.
 * The numbers are the stand-in's own, distinct and not 0.
 */
public enum QingFieldType {

    String(1),
    Int(2),
    Number(3),
    Date(4),
    BaseData(5);

    private final int number;

    QingFieldType(int number) {
        this.number = number;
    }

    public int toNumber() {
        return number;
    }
}
