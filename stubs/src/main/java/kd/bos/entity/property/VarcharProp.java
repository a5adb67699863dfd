// Stand-in for the platform's VarcharProp entity property (kd.bos.entity.property).
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.IDataEntityProperty;


public class VarcharProp implements IDataEntityProperty {

    private String name;
    private String alias;


    public VarcharProp() {
    }

    public VarcharProp(String name) {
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
