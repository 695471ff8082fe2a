// Stand-in for net.gotev.uploadservice.network.ServerResponse of the upload service library (4.x API,
// not served by a registry): only the members the app calls.
package net.gotev.uploadservice.network;

import java.io.Serializable;
import java.nio.charset.StandardCharsets;

/**
 * The server's answer to an upload: status code and body.
 */
public class ServerResponse implements Serializable {

    private final int code;
    private final byte[] body;

    /**
     * Takes no headers, unlike the library's ServerResponse, which also carries the response
     * headers.
     */
    public ServerResponse(int code, byte[] body) {
        this.code = code;
        this.body = body;
    }

    public int getCode() {
        return code;
    }

    public String getBodyString() {
        return new String(body, StandardCharsets.UTF_8);
    }

    /**
     * codes 200 to 399 count as success
     */
    public boolean isSuccessful() {
        return code >= 200 && code <= 399;
    }
}
