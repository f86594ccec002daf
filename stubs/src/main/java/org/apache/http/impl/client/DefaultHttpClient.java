/*
 * Stands in for org.apache.http.impl.client.DefaultHttpClient (httpclient 4.x). The served
 * httpclient jar duplicates classes of android-all (conn.ssl, conn.scheme), whose copies win at
 * run time, so this thin client sends a POST through java.net.HttpURLConnection instead and
 * answers with httpcore's BasicHttpResponse.
 */
package org.apache.http.impl.client;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.entity.InputStreamEntity;
import org.apache.http.message.BasicHttpResponse;
import org.apache.http.message.BasicStatusLine;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.List;
import java.util.Map;

public class DefaultHttpClient {
    private HttpParams mParams = new BasicHttpParams();
    private final SchemeRegistry mSchemeRegistry = new SchemeRegistry();
    private final ClientConnectionManager mConnectionManager = new ClientConnectionManager() {
        @Override
        public SchemeRegistry getSchemeRegistry() {
            return mSchemeRegistry;
        }

        /** Nothing is pooled here: each request opens its own connection. */
        @Override
        public void shutdown() {
        }
    };

    public DefaultHttpClient() {
    }

    public void setParams(HttpParams p) {
        mParams = p;
    }

    public ClientConnectionManager getConnectionManager() {
        return mConnectionManager;
    }

    /**
     * Sends the POST with its entity (and the entity's Content-Type) and returns the response,
     * whatever its status. The connect and read timeouts come from the HttpConnectionParams set on
     * the params (0 means none). The entity's content is the response body, its length -1 when the
     * server sends none.
     */
    public HttpResponse execute(HttpPost r) throws IOException {
        HttpURLConnection c = (HttpURLConnection) r.getURI().toURL().openConnection();
        try {
            c.setConnectTimeout(HttpConnectionParams.getConnectionTimeout(mParams));
            c.setReadTimeout(HttpConnectionParams.getSoTimeout(mParams));
            c.setRequestMethod("POST");
            c.setDoOutput(true);

            HttpEntity entity = r.getEntity();
            if (entity != null) {
                Header type = entity.getContentType();
                if (type != null) c.setRequestProperty("Content-Type", type.getValue());
                Header encoding = entity.getContentEncoding();
                if (encoding != null) c.setRequestProperty("Content-Encoding", encoding.getValue());
                long length = entity.getContentLength();
                if (length >= 0) c.setFixedLengthStreamingMode(length);
                else c.setChunkedStreamingMode(0);
            } else {
                // A POST without an entity sends an empty body, as httpclient does.
                c.setFixedLengthStreamingMode(0);
            }
            OutputStream out = c.getOutputStream();
            try {
                if (entity != null) entity.writeTo(out);
            } finally {
                out.close();
            }

            int status = c.getResponseCode();
            BasicHttpResponse response = new BasicHttpResponse(new BasicStatusLine(HttpVersion.HTTP_1_1, status, c.getResponseMessage()));
            for (Map.Entry<String, List<String>> header : c.getHeaderFields().entrySet()) {
                // The null key is the status line.
                if (header.getKey() == null) continue;
                for (String value : header.getValue()) response.addHeader(header.getKey(), value);
            }

            InputStream body = status >= 400 ? c.getErrorStream() : c.getInputStream();
            if (body == null) body = new ByteArrayInputStream(new byte[0]);
            long length = -1;
            String lengthHeader = c.getHeaderField("Content-Length");
            if (lengthHeader != null) {
                try {
                    length = Long.parseLong(lengthHeader.trim());
                } catch (NumberFormatException ignored) {
                    length = -1;
                }
            }
            InputStreamEntity responseEntity = new InputStreamEntity(body, length);
            if (c.getContentType() != null) responseEntity.setContentType(c.getContentType());
            if (c.getContentEncoding() != null) responseEntity.setContentEncoding(c.getContentEncoding());
            response.setEntity(responseEntity);
            return response;
        } catch (IOException | RuntimeException e) {
            c.disconnect();
            throw e;
        }
    }
}
