// Stand-in for the platform's collection of data objects (kd.bos.dataentity.entity).
package kd.bos.dataentity.entity;

import java.util.ArrayList;
import java.util.Collection;

public class DynamicObjectCollection extends ArrayList<DynamicObject> {

    private static final long serialVersionUID = 1L;

    public DynamicObjectCollection() {
    }

    public DynamicObjectCollection(Collection<DynamicObject> objects) {
        super(objects);
    }
}
