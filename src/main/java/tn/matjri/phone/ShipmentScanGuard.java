/*
 * Suppresses repeat scans: the same code from the same source is rejected within 3 seconds of its
 * last accepted time, and at most 64 keys are remembered.
 */
package tn.matjri.phone;

import java.util.LinkedHashMap;
import java.util.Map;

final class ShipmentScanGuard {
    private final Map<String, Long> seen = new LinkedHashMap<>();

    boolean accept(String source, String code, long now) {
        String key = source + ":" + code;
        Long previous = seen.get(key);
        // A rejection does not update the time, so accepting at 10000 ms then rejecting at 12500
        // still lets 13000 through.
        if (previous != null && now - previous < 3_000) return false;
        seen.put(key, now);
        // Overwriting a key keeps its place in the map's insertion order, so the earliest-inserted
        // key is the one evicted.
        if (seen.size() > 64) seen.remove(seen.keySet().iterator().next());
        return true;
    }
}
