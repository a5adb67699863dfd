// Stand-in for the platform's main entity type (kd.bos.entity).
package kd.bos.entity;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.property.BasedataProp;

public class MainEntityType extends DynamicObjectType {

    public MainEntityType(String name) {
        super(name);
    }

    public void addProperty(BasedataProp property) {
        properties.add(property);
    }
}
