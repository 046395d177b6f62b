/*
 * Runs one cloud request as an AsyncTask. The background step builds the JSON body, posts it and
 * parses the reply. The main-thread step then passes the reply, or the saved failure, to the
 * listener. Any exception while building, sending or parsing becomes an INTERNAL_ERROR, while an
 * error the cloud answers is an ordinary reply. Each instance runs once, since AsyncTask allows
 * only one execution.
 */
package com.bradalin.cloudservice;

import android.os.AsyncTask;
import android.util.Base64;

import com.bradalin.service.ACContext;
import com.bradalin.service.ACException;
import com.bradalin.service.ACMsg;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Sends one request to a cloud service through the router over HTTP: a POST to
 * {@code <router>/<service>/v<version>/<method>} whose JSON body holds the context, the fields and
 * the payload (base64) with its format. The reply, {"name": ..., "fields": {...}}, is read back into
 * an {@link ACMsg} for {@link ACMsgListener#finish}; a transport failure goes to
 * {@link ACMsgListener#error}.
 */
public class ACServiceClient extends AsyncTask<Void, Void, ACMsg> {
    private final String name;
    private final int version;
    private final String routerAddr;
    private final ACMsg req;
    private final ACMsgListener listener;
    /**
     * Set only when doInBackground fails, and read in onPostExecute when the result is null.
     */
    private ACException exception;

    public ACServiceClient(String name, int version, String routerAddr, ACMsg req, ACMsgListener listener) {
        this.name = name;
        this.version = version;
        this.routerAddr = routerAddr;
        this.req = req;
        this.listener = listener;
    }

    @Override
    protected ACMsg doInBackground(Void... params) {
        try {
            ACContext context = req.getContext();
            JSONObject body = new JSONObject();
            // A null access mode leaves that key out, since org.json removes a key that is put
            // with null.
            body.put("context", new JSONObject()
                    .put("majorDomain", context.getMajorDomain())
                    .put("subDomain", context.getSubDomain())
                    .put("userId", context.getUserId())
                    .put("accessMode", context.getAccessMode()));
            body.put("fields", req.toJSON());
            // The payload and its format are sent only when a payload is set; NO_WRAP keeps the
            // base64 on one line inside the JSON string.
            if (req.getPayload() != null) {
                body.put("payload", Base64.encodeToString(req.getPayload(), Base64.NO_WRAP));
                body.put("payloadFormat", req.getPayloadFormat());
            }
            // The analysis request, for example, goes to <router>/zc-analysis/v1/writeAppEvent.
            URL url = new URL(routerAddr + "/" + name + "/v" + version + "/" + req.getName());
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            try {
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json");
                OutputStream out = connection.getOutputStream();
                out.write(body.toString().getBytes("UTF-8"));
                out.close();
                // An HTTP error status makes getInputStream throw, and a reply without name or
                // fields throws JSONException; both end in the error path.
                JSONObject reply = new JSONObject(read(connection.getInputStream()));
                ACMsg resp = new ACMsg();
                resp.setName(reply.getString("name"));
                resp.putJSON(reply.getJSONObject("fields"));
                return resp;
            } finally {
                // Runs after success and after failure alike, so the connection is always
                // released.
                connection.disconnect();
            }
        } catch (Exception e) {
            exception = new ACException(ACException.INTERNAL_ERROR, e);
            return null;
        }
    }

    @Override
    protected void onPostExecute(ACMsg resp) {
        // Null here always means doInBackground failed, because a successful parse never returns
        // null.
        if (resp == null) {
            listener.error(exception);
        } else {
            listener.finish(resp);
        }
    }

    private static String read(InputStream in) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        // Reads to the end of the stream and decodes UTF-8 once at the end, so a multibyte
        // character split across two reads stays whole.
        for (int n; (n = in.read(buffer)) > 0; ) {
            bytes.write(buffer, 0, n);
        }
        in.close();
        return bytes.toString("UTF-8");
    }
}
