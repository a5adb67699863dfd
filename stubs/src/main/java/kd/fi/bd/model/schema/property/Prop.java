// Stand-in for the finance base module's schema property (kd.fi.bd.model.schema.property): a named property of an owner.
package kd.fi.bd.model.schema.property;

import java.util.Arrays;
import java.util.stream.Collectors;

/**
 * A property named within its owner (an entity or a class): a field path such as
 * {@code entries.creditlocal} of {@code gl_voucher}, or a key of a {@code Context}.
 */
public class Prop {

    private final String owner;
    private final String name;

    public Prop(String owner, String name) {
        this.owner = owner;
        this.name = name;
    }

    /**
     * The property's path within its owner, as select lists and rows name it.
     */
    public String toFullName() {
        return name;
    }

    /**
     * The owner and the name: unique among all properties, so it keys a {@code Context}.
     */
    public String getKey() {
        return owner + "#" + name;
    }

    /**
     * The comma-separated select list of the properties' paths.
     */
    public static String toSelectFieldStr(Prop... props) {
        return Arrays.stream(props).map(Prop::toFullName).collect(Collectors.joining(","));
    }
}
