/*
 * Holds an error code, a message and an optional map of extra values. toString renders one header
 * line, then one "Key:[k]--->[v]" line for each extra entry, in the map's iteration order.
 */
package app.util;

import java.util.Map;

public class ErrorDetail {
    private int code;
    private String message;
    private Map<String, Object> extras;

    public ErrorDetail(int errorCode, String errorMessage) {
        this.code = errorCode;
        this.message = errorMessage;
    }

    @Override
    public String toString() {
        // With code 404 and message "Not found", the first line reads "ErrorCode:[404]
        // ErrorMessage:[Not found]".
        StringBuilder sb = new StringBuilder(String.format("ErrorCode:[%s] ErrorMessage:[%s]", code, message));

        if (extras != null && !extras.isEmpty()) {
            for (Map.Entry<String, Object> entry : extras.entrySet()) {
                sb.append("\n");
                sb.append("Key:[")
                        .append(entry.getKey())
                        .append("]--->[")
                        .append(entry.getValue())
                        .append("]");
            }
        }

        return sb.toString();
    }
}
