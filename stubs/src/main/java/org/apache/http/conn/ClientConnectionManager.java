/*
 * Stands in for org.apache.http.conn.ClientConnectionManager (httpclient 4.x; see
 * impl.client.DefaultHttpClient): the parts the code uses, the scheme registry and shutdown.
 */
package org.apache.http.conn;

import org.apache.http.conn.scheme.SchemeRegistry;

public interface ClientConnectionManager {
    SchemeRegistry getSchemeRegistry();

    void shutdown();
}
