/*
 * Immutable pair of a status code and an optional JSON body, set once by the constructor and only
 * read afterwards.
 */
package api;

import org.json.JSONObject;

/**
 * One reply of the license server: the HTTP status and the parsed JSON body, which is null when
 * the reply is not JSON.
 */
public final class ApiResponse {
    public final int code;
    public final JSONObject body;

    public ApiResponse(int code, JSONObject body) {
        this.code = code;
        this.body = body;
    }
}
