// Stand-in for the platform's VarcharProp entity property (kd.bos.entity.property).
package kd.bos.entity.property;

public class VarcharProp extends FieldProp {

    public VarcharProp(String name) {
        super(name);
    }
}
