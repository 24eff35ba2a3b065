// Stand-in for the platform's trace span: keeps its tags until closed.
package kd.bos.trace;

import java.util.LinkedHashMap;
import java.util.Map;

public class TraceSpan implements AutoCloseable {
    private final String type;
    private final String name;
    private final Map<String, String> tags = new LinkedHashMap<>();

    public TraceSpan(String type, String name) {
        this.type = type;
        this.name = name;
    }

    public void addTag(String key, String value) {
        tags.put(key, value);
    }

    public Map<String, String> getTags() {
        return tags;
    }

    @Override
    public void close() {
        Tracer.end(this);
    }

    @Override
    public String toString() {
        return type + "/" + name + tags;
    }
}
