package kd.fi.gl.vo;

/**
 * How the assist balance report shows one assist dimension as a tree (kept as JSON in the
 * report's distributed cache by the filter form).
 */
public class AssistTreeStyleVO {

    /**
     * The ints start at 0, while category and the texts start null. A null category means no
     * grouping standard.
     */
    private int showType;
    private int specificLevel;
    private Long category;
    private String assistProp;
    private String entityId;

    /** The display mode, an {@code AssistShowType} value. */
    public int getShowType() {
        return showType;
    }

    public void setShowType(int showType) {
        this.showType = showType;
    }

    /** The deepest tree level shown in the specific-level mode. */
    public int getSpecificLevel() {
        return specificLevel;
    }

    public void setSpecificLevel(int specificLevel) {
        this.specificLevel = specificLevel;
    }

    /** The grouping standard of a multi-dimension classification tree, or null. */
    public Long getCategory() {
        return category;
    }

    public void setCategory(Long category) {
        this.category = category;
    }

    /** The flex field of the dimension shown as a tree. */
    public String getAssistProp() {
        return assistProp;
    }

    public void setAssistProp(String assistProp) {
        this.assistProp = assistProp;
    }

    /** The entity whose tree the dimension's values form. */
    public String getEntityId() {
        return entityId;
    }

    public void setEntityId(String entityId) {
        this.entityId = entityId;
    }
}
