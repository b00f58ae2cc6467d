package org.zenvevex.neshan.util;

import org.json.JSONObject;

public class JsonUtils {

    /**
     * Checks if all of the given keys exist in the JSONObject {@code obj}.
     * @param obj obj to check
     * @param keys keys to check in obj
     * @return true if and only if obj is not null, keys set is not empty, and all of the keys exist in obj
     */
    public static boolean hasAllKeys(JSONObject obj, String... keys) {
        // An empty key list gives false, not true. A key mapped to a JSON null still counts as
        // present.
        if (obj == null || keys.length == 0)
            return false;
        for (String key: keys) {
            if (!obj.has(key))
                return false;
        }
        return true;
    }
}
