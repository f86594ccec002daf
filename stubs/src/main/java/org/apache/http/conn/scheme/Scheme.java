/*
 * Stands in for org.apache.http.conn.scheme.Scheme (httpclient 4.x; see
 * impl.client.DefaultHttpClient): a value holder of a scheme name, its socket factory (android-all's
 * SocketFactory) and default port.
 */
package org.apache.http.conn.scheme;

import java.util.Locale;

public final class Scheme {
    private final String mName;
    private final SocketFactory mSocketFactory;
    private final int mDefaultPort;

    public Scheme(String name, SocketFactory factory, int port) {
        mName = name.toLowerCase(Locale.ENGLISH);
        mSocketFactory = factory;
        mDefaultPort = port;
    }

    public String getName() {
        return mName;
    }
}
