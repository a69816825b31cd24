package support;

import android.content.Intent;

import java.util.HashMap;
import java.util.Map;

/**
 * Keeps objects in memory and puts only a numeric id into the intent extra.
 */
public class IntentStore {
    private final Map<Long, Object> objects = new HashMap<>();
    private long nextId = 1;

    public synchronized void put(Intent intent, String key, Object value) {
        long id = nextId++;
        objects.put(id, value);
        intent.putExtra(key, id);
    }

    public synchronized Object get(Intent intent, String key) {
        // The value is removed on read, so it is returned only once. A missing extra reads as id
        // 0, which is never issued.
        return objects.remove(intent.getLongExtra(key, 0));
    }
}
