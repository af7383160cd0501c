/*
 * Models one API request. A subclass reads its public input fields in execute and writes its
 * results to other fields before returning, while OperationHandler runs execute on a worker
 * thread. The static request helper joins the signed-in API address with a path, optionally sends
 * a JSON body and parses a 200 reply as a JSON object, and read drains any connection's body into
 * bytes. The handler reads the optional observer only after execute has finished.
 */
package im.getsocial.sdk.core.operation;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import im.getsocial.sdk.core.GetSocial;
import im.getsocial.sdk.core.observers.OperationObserver;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * One request to the API. The handler runs execute() off the main thread; a throw is a failure.
 */
public abstract class OperationBase {
    /**
     * Null means no one is told of the outcome, because the handler checks for null before calling
     * back.
     */
    private OperationObserver observer;

    public void setObserver(OperationObserver observer) {
        this.observer = observer;
    }

    public OperationObserver getObserver() {
        return observer;
    }

    protected abstract void execute() throws Exception;

    /**
     * Sends a JSON request to the API address the sign-in was given; any status but 200 throws.
     */
    protected static JsonObject request(String method, String path, JsonObject body) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(GetSocial.getInstance().getApiUrl() + path).openConnection();
        connection.setRequestMethod(method);
        // GET calls pass null, so no output stream is opened and no body or content type is sent.
        if (body != null) {
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
        }
        int status = connection.getResponseCode();
        // Every status other than 200 throws, including other success codes such as 201 or 204, so
        // the handler reports these as failures.
        if (status != HttpURLConnection.HTTP_OK) {
            throw new IOException(method + " " + path + ": " + status);
        }
        // The reply must be a JSON object at the top level; an array or a bare value makes
        // getAsJsonObject throw.
        return JsonParser.parseString(new String(read(connection), StandardCharsets.UTF_8)).getAsJsonObject();
    }

    protected static byte[] read(HttpURLConnection connection) throws IOException {
        try (InputStream in = connection.getInputStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            // InputStream.read returns -1 at end of stream, which ends the loop; with this
            // non-empty buffer, a positive count is the number of bytes to copy.
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        }
    }
}
