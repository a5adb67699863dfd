// Stand-in for the platform's base-data reference property (kd.bos.entity.property).
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class BasedataProp extends FieldProp {

    private DynamicObjectType complexType;

    public BasedataProp() {
        super(null);
    }

    /**
     * The type of the referenced base data.
     */
    public DynamicObjectType getComplexType() {
        return complexType;
    }

    public void setComplexType(DynamicObjectType complexType) {
        this.complexType = complexType;
    }
}
