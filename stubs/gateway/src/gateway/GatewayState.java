// Part of the stand-in for the school's gateway (stubs/gateway): the school's data, loaded from the
// JSON data file and kept in memory; writes change it and later reads see the change.
package gateway;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

public class GatewayState {

    private final ObjectMapper mapper;
    private final ObjectNode root;
    private final Path mediaDir;

    GatewayState(ObjectMapper mapper, Path dataFile) throws IOException {
        this.mapper = mapper;
        JsonNode loaded = mapper.readTree(dataFile.toFile());
        if (loaded == null || !loaded.isObject())
            throw new IOException("The data file must hold a JSON object: " + dataFile);
        this.root = (ObjectNode) loaded;
        Path dir = dataFile.toAbsolutePath().getParent();
        this.mediaDir = dir.resolve("media");
        // Each job's data sits in a file of its own under data/, whose top-level keys join the state;
        // records under a key the state already lists (e.g. "students") are added to that list.
        File[] parts = dir.resolve("data").toFile().listFiles((folder, name) -> name.endsWith(".json"));
        if (parts != null) {
            Arrays.sort(parts);
            for (File part : parts) {
                Iterator<Map.Entry<String, JsonNode>> fields = mapper.readTree(part).fields();
                while (fields.hasNext()) {
                    Map.Entry<String, JsonNode> field = fields.next();
                    JsonNode present = root.get(field.getKey());
                    if (present != null && present.isArray() && field.getValue().isArray())
                        ((ArrayNode) present).addAll((ArrayNode) field.getValue());
                    else
                        root.set(field.getKey(), field.getValue());
                }
            }
        }
    }

    public ObjectMapper mapper() {
        return mapper;
    }

    /**
     * The whole state; callers that change it must hold the lock of this object.
     */
    public ObjectNode root() {
        return root;
    }

    public Path mediaDir() {
        return mediaDir;
    }

    public ArrayNode list(String key) {
        JsonNode node = root.get(key);
        if (node == null || !node.isArray())
            return root.putArray(key);
        return (ArrayNode) node;
    }

    public ObjectNode find(String key, String field, long value) {
        for (JsonNode item : list(key)) {
            if (item.path(field).asLong(Long.MIN_VALUE) == value)
                return (ObjectNode) item;
        }
        return null;
    }

    public ObjectNode findText(String key, String field, String value) {
        List<ObjectNode> all = findAllText(key, field, value);
        return all.isEmpty() ? null : all.get(0);
    }

    /**
     * Text fields are matched trimmed and without regard to case (e-mails, register codes).
     */
    public List<ObjectNode> findAllText(String key, String field, String value) {
        List<ObjectNode> result = new ArrayList<>();
        String wanted = normalize(value);
        if (wanted.isEmpty())
            return result;
        for (JsonNode item : list(key)) {
            if (normalize(item.path(field).asText("")).equals(wanted))
                result.add((ObjectNode) item);
        }
        return result;
    }

    public long nextId(String key, String idField) {
        long max = 0;
        for (JsonNode item : list(key))
            max = Math.max(max, item.path(idField).asLong(0));
        return max + 1;
    }

    public static String normalize(String text) {
        return text == null ? "" : text.trim().toLowerCase(Locale.ROOT);
    }
}
