/*
 * Holds a report's three summing levels, leaf, parent-account and total, and only hands them back.
 */
package kd.fi.gl.report.common;

/**
 * The summing schemas of a report: detail (leaf) rows, parent-account rows and the total.
 */
public class SumSchema {

    private final DataSchema leafDataSchema;
    private final DataSchema parentDataSchema;
    private final DataSchema totalDataSchema;

    /**
     * The levels are not chained here; rows put into the leaf level reach the others only if
     * setParent linked them.
     */
    public SumSchema(DataSchema leafDataSchema, DataSchema parentDataSchema, DataSchema totalDataSchema) {
        this.leafDataSchema = leafDataSchema;
        this.parentDataSchema = parentDataSchema;
        this.totalDataSchema = totalDataSchema;
    }

    public DataSchema getLeafDataSchema() {
        return leafDataSchema;
    }

    public DataSchema getParentDataSchema() {
        return parentDataSchema;
    }

    public DataSchema getTotalDataSchema() {
        return totalDataSchema;
    }
}
