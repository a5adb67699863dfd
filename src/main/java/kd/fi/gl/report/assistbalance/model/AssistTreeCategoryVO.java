package kd.fi.gl.report.assistbalance.model;

/**
 * A node of the tree an assist dimension's values form (a value or one of its parent groups), as
 * shown in the tree columns of the assist balance report.
 */
public class AssistTreeCategoryVO {

    private final Long id;
    private final Long parentId;
    private final String name;
    private final String number;
    private final String longNumber;
    private final Integer level;
    private final boolean isLeaf;

    /**
     * Stores the values as given, with no checks; every field is final, so a node is fixed once
     * built.
     */
    public AssistTreeCategoryVO(Long id, Long parentId, String name, String number, String longNumber, Integer level,
                                boolean isLeaf) {
        this.id = id;
        this.parentId = parentId;
        this.name = name;
        this.number = number;
        this.longNumber = longNumber;
        this.level = level;
        this.isLeaf = isLeaf;
    }

    public Long getId() {
        return id;
    }

    /** The parent node's id; 0 for a top node. */
    public Long getParentId() {
        return parentId;
    }

    public String getName() {
        return name;
    }

    public String getNumber() {
        return number;
    }

    public String getLongNumber() {
        return longNumber;
    }

    public Integer getLevel() {
        return level;
    }

    /**
     * Returns the primitive flag, so unlike the boxed id, parentId and level it is never null.
     */
    public boolean getIsLeaf() {
        return isLeaf;
    }
}
