/*
 * Sends a fixed JSON body with a content-type header and an HMAC-SHA256 signature header computed
 * over that exact byte array. The body is serialized once, in the constructor, so the bytes
 * getBody hands to Connection.request are the bytes sign hashes. setSignKeys must run before
 * start, since addHeaders reads the keys while the request is built.
 */
package app.core.common.connection;

import app.core.common.connection.http.HttpRequest;

import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;

/**
 * A JSON request whose body is signed: the "X-Signature" header carries
 * hex(HMAC-SHA256(key = sigKey, message = hashKey + body)).
 */
public class SignedConnection extends Connection {
    private final byte[] body;
    private String hashKey = "";
    private String sigKey = "";

    public SignedConnection(String url, HttpRequest.Method method, JSONObject body) {
        super(url, method);
        this.body = body.toString().getBytes(StandardCharsets.UTF_8);
    }

    public void setSignKeys(String hashKey, String sigKey) {
        this.hashKey = hashKey;
        this.sigKey = sigKey;
    }

    @Override
    protected byte[] getBody() {
        return body;
    }

    @Override
    protected void addHeaders(HttpURLConnection connection) {
        super.addHeaders(connection);
        connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
        connection.setRequestProperty("X-Signature", sign());
    }

    private String sign() {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(sigKey.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            // hashKey goes in first and doFinal(body) appends the body, so the MAC covers
            // hashKey's UTF-8 bytes followed by the body bytes.
            mac.update(hashKey.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : mac.doFinal(body)) {
                // Each byte becomes two lower-case hex digits, so -1 gives "ff" and the 32-byte
                // MAC gives 64 characters.
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            // Raised inside request, this unchecked exception reaches Connection.start's catch and
            // the listener's onConnectionFailed.
            throw new IllegalStateException("HmacSHA256 unavailable", e);
        }
    }
}
