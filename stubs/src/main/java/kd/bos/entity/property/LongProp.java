// Stand-in for the platform's LongProp entity property (kd.bos.entity.property).
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.IDataEntityProperty;


public class LongProp implements IDataEntityProperty {

    private String name;
    private String alias;


    public LongProp() {
    }

    public LongProp(String name) {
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
