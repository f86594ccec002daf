/*
 * Stands in for org.apache.http.conn.scheme.SchemeRegistry (httpclient 4.x; see
 * impl.client.DefaultHttpClient): schemes by name. DefaultHttpClient here sends through
 * HttpURLConnection, so what is registered is kept but not used for connections.
 */
package org.apache.http.conn.scheme;

import java.util.LinkedHashMap;
import java.util.Map;

public final class SchemeRegistry {
    private final Map<String, Scheme> mSchemes = new LinkedHashMap<>();

    /** Registers the scheme under its name and returns the one it replaces, or null. */
    public synchronized Scheme register(Scheme s) {
        return mSchemes.put(s.getName(), s);
    }
}
