/*
 * Runs one HTTP exchange on a new thread for each start call and reports the outcome to an
 * optional listener on that same thread. request sets the timeouts and method, calls the
 * addHeaders and getBody hooks in that order, and writes any body. It then stores the status code
 * and the whole response or error body in the fields that isSucceeded and getResponseBody read.
 */
package app.core.common.connection;

import app.core.common.connection.http.HttpRequest;
import app.util.ErrorDetail;
import app.util.Logger2;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * One HTTP request, run off the calling thread. The listener hears onConnectionFinished when a
 * response came back, whatever its status (see isSucceeded), and onConnectionFailed when none did.
 */
public class Connection {

    public interface ConnectionFinishedListener {
        void onConnectionFinished(Connection connection);

        void onConnectionFailed(Connection connection, ErrorDetail error);
    }

    /**
     * Used for the connect phase and for each read, so a server that stays silent for 15000 ms
     * fails the request instead of blocking the thread.
     */
    private static final int TIMEOUT_MILLIS = 15000;

    private final String url;
    private final HttpRequest.Method method;
    private ConnectionFinishedListener listener;
    private int responseCode;
    /**
     * Starts empty, so getResponseBody never returns null, even when no response stream was
     * available.
     */
    private byte[] responseBody = new byte[0];

    public Connection(String url, HttpRequest.Method method) {
        this.url = url;
        this.method = method;
    }

    public void setConnectionFinishedListener(ConnectionFinishedListener listener) {
        this.listener = listener;
    }

    public boolean isSucceeded() {
        // Only 2xx counts: 204 gives true, 404 gives false, and 0, the value before any response,
        // gives false.
        return responseCode >= 200 && responseCode < 300;
    }

    public byte[] getResponseBody() {
        return responseBody;
    }

    public void start() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    request();
                } catch (Exception e) {
                    Logger2.debug("Connection", method + " " + url + " failed: " + e);
                    if (listener != null) {
                        // Any exception from request, such as a timeout or a failed signature in a
                        // subclass, ends here with code -1 and the exception text, and
                        // onConnectionFinished is skipped.
                        listener.onConnectionFailed(Connection.this, new ErrorDetail(-1, e.toString()));
                    }
                    return;
                }
                if (listener != null) {
                    listener.onConnectionFinished(Connection.this);
                }
            }
        }, "Connection").start();
    }

    /**
     * The body to send, or null for none.
     */
    protected byte[] getBody() {
        return null;
    }

    protected void addHeaders(HttpURLConnection connection) {
        connection.setRequestProperty("Accept", "application/json");
    }

    private void request() throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            connection.setRequestMethod(method.name());
            // Headers are set before the body is written, because getOutputStream and
            // getResponseCode open the connection and request properties can't be changed after
            // that.
            addHeaders(connection);
            byte[] body = getBody();
            if (body != null) {
                connection.setDoOutput(true);
                OutputStream outputStream = connection.getOutputStream();
                outputStream.write(body);
                outputStream.close();
            }
            responseCode = connection.getResponseCode();
            // Non-2xx statuses deliver their body on the error stream; getErrorStream can be null
            // when the server sent no body, which leaves responseBody empty.
            InputStream inputStream = isSucceeded() ? connection.getInputStream() : connection.getErrorStream();
            if (inputStream != null) {
                responseBody = readAll(inputStream);
            }
        } finally {
            // Runs on success and on failure alike, so the connection is always released.
            connection.disconnect();
        }
    }

    private static byte[] readAll(InputStream inputStream) throws IOException {
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        // Copies at most 4096 bytes per read until end of stream; a 10000-byte body takes at least
        // three reads (4096, 4096, 1808).
        while ((n = inputStream.read(buffer)) != -1) {
            outputStream.write(buffer, 0, n);
        }
        inputStream.close();
        return outputStream.toByteArray();
    }
}
