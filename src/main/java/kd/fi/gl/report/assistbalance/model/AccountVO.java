package kd.fi.gl.report.assistbalance.model;

/**
 * An account of the assist balance query: the version in force at the end of the queried range,
 * known by its master id.
 */
public class AccountVO {

    private final long masterId;
    private final String number;
    private final String name;
    private final int level;
    private final boolean leaf;
    private final int dc;

    /**
     * @param dc 1 for a debit account, -1 for a credit account
     */
    public AccountVO(long masterId, String number, String name, int level, boolean leaf, int dc) {
        this.masterId = masterId;
        this.number = number;
        this.name = name;
        this.level = level;
        this.leaf = leaf;
        this.dc = dc;
    }

    public long getMasterId() {
        return masterId;
    }

    public String getNumber() {
        return number;
    }

    public String getName() {
        return name;
    }

    public int getLevel() {
        return level;
    }

    public boolean isLeaf() {
        return leaf;
    }

    /** 1 for a debit account, -1 for a credit account. */
    public int getDc() {
        return dc;
    }

    /**
     * The account's part of a grouping key: its master id, the same for all its versions.
     */
    public Object convertTo() {
        // All versions share the master id, so balances of different versions of one account group
        // together.
        return masterId;
    }

    @Override
    public String toString() {
        // Only the number, so equal numbers in different orgs print alike.
        return number;
    }
}
