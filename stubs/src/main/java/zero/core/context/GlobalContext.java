// Stand-in for the web runtime's global context: one map for the process.
package zero.core.context;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class GlobalContext {

    private static final Map<String, Object> VALUES = new ConcurrentHashMap<String, Object>();

    public static Object zget(String key) {
        return VALUES.get(key);
    }

    /** Putting null removes the key. */
    public static void zput(String key, Object value) {
        if (value == null) {
            VALUES.remove(key);
        } else {
            VALUES.put(key, value);
        }
    }
}
