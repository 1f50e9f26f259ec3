// Stand-in for Google Analytics' hit builders (com.google.android.gms.analytics), which no reachable
// registry serves: HitBuilders.EventBuilder builds an event hit map.
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public class HitBuilders {

    /** Event hit builder. */
    public static class EventBuilder {

        private final Map<String, String> hit = new HashMap<String, String>();

        /** Category. */
        public EventBuilder setCategory(String category) {
            hit.put("&ec", category);
            return this;
        }

        /** Action. */
        public EventBuilder setAction(String action) {
            hit.put("&ea", action);
            return this;
        }

        /** Label. */
        public EventBuilder setLabel(String label) {
            hit.put("&el", label);
            return this;
        }

        /** Value. */
        public EventBuilder setValue(long value) {
            hit.put("&ev", Long.toString(value));
            return this;
        }

        /** The hit map. */
        public Map<String, String> build() {
            return new HashMap<String, String>(hit);
        }
    }
}
