// Stand-in for Google Analytics' hit builders (com.google.android.gms.analytics), which no reachable
// registry serves, under the names the app calls them: f.a_2 builds an event hit map.
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public class f {

    /** Event hit builder. */
    public static class a_2 {

        private final Map<String, String> hit = new HashMap<String, String>();

        /** Category. */
        public a_2 a(String category) {
            hit.put("&ec", category);
            return this;
        }

        /** Action. */
        public a_2 b(String action) {
            hit.put("&ea", action);
            return this;
        }

        /** Label. */
        public a_2 c(String label) {
            hit.put("&el", label);
            return this;
        }

        /** Value. */
        public a_2 a(long value) {
            hit.put("&ev", Long.toString(value));
            return this;
        }

        /** The hit map. */
        public Map<String, String> a() {
            return new HashMap<String, String>(hit);
        }
    }
}
