// Stand-in for the platform's base of entity field properties (kd.bos.entity.property): a name and an alias.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public abstract class FieldProp implements IDataEntityProperty {

    private String name;
    private String alias;

    protected FieldProp(String name) {
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAlias() {
        return alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }
}
