// Stand-in for the finance base module's JSON form of a query context (kd.fi.bd.model).
package kd.fi.bd.model;

import java.util.LinkedHashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;

/**
 * A {@link Context} that is written to and read from JSON text; read back, numbers, lists and
 * maps come as JSON types (an Integer for a small Long, a list for an array).
 */
public class JsonObjectAdapter extends Context {

    private JsonObjectAdapter(Map<String, Object> source) {
        super(source);
    }

    public static JsonObjectAdapter getEmpty() {
        return new JsonObjectAdapter(new LinkedHashMap<>());
    }

    public static JsonObjectAdapter fromJson(String json) {
        return new JsonObjectAdapter(new LinkedHashMap<>(JSON.parseObject(json)));
    }

    /**
     * An adapter over the context's values (shared, not copied).
     */
    public static JsonObjectAdapter fromContext(Context context) {
        return new JsonObjectAdapter(context.getSource());
    }

    public String toJsonStr() {
        return JSON.toJSONString(getSource());
    }
}
