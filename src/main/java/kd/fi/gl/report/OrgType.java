package kd.fi.gl.report;

/**
 * Kind of the queried org: an accounting entity with a book of its own, or a virtual (management)
 * org above entities, whose children's local amounts are not summed.
 */
public enum OrgType {
    ENTITY, VIRTUAL_M
}
