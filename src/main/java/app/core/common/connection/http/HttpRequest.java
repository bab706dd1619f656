/*
 * Holds the HTTP methods a Connection can use, by name.
 */
package app.core.common.connection.http;

public class HttpRequest {
    public enum Method {
        GET, POST
    }
}
