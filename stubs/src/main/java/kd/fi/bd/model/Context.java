// Stand-in for the finance base module's query context (kd.fi.bd.model): a bag of values keyed by name.
package kd.fi.bd.model;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.fi.bd.model.schema.property.Prop;

/**
 * Values shared between the steps (or batches) of a query, keyed by a {@link Prop} or a plain
 * name. {@link JsonObjectAdapter} turns it into JSON and back, so values that must survive that
 * are plain (strings, numbers, booleans, lists, maps).
 */
public class Context {

    private final Map<String, Object> source;

    public Context() {
        this(new LinkedHashMap<>());
    }

    /**
     * A context over the map (e.g. the one {@link JsonObjectAdapter#getSource()} gives).
     */
    public Context(Map<String, Object> source) {
        this.source = source;
    }

    public Context registerContext(Prop key, Object value) {
        return registerContext(key.getKey(), value);
    }

    public Context registerContext(String key, Object value) {
        source.put(key, value);
        return this;
    }

    /**
     * The value of the key, or null.
     */
    @SuppressWarnings("unchecked")
    public <V> V query(Prop key) {
        return (V) source.get(key.getKey());
    }

    @SuppressWarnings("unchecked")
    public <V> V query(String key) {
        return (V) source.get(key);
    }

    public Map<String, Object> getSource() {
        return source;
    }
}
