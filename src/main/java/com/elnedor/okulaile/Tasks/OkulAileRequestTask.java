/*
 * doInBackground returns an Object that is the parsed JSON reply, null for an empty reply, or an
 * Exception. onPostExecute tells these apart by type and calls exactly one handler method. Status
 * codes of 400 and above become failures, with the code in the message.
 */
package com.elnedor.okulaile.Tasks;

import android.app.Application;
import android.os.AsyncTask;

import com.elnedor.okulaile.Handlers.DataHandler;
import com.elnedor.okulaile.Helpers.CookieHelpers;
import com.elnedor.okulaile.R;

import org.json.JSONObject;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/** One request to the app's web server with the session cookie; the handler hears on the main thread. */
public class OkulAileRequestTask extends AsyncTask<Void, Void, Object> {

    private final Application _application;
    private final String _path;
    private final String _method;
    private final String _body;
    private final DataHandler<JSONObject> _handler;

    public OkulAileRequestTask(Application application, String path, String method, String body, DataHandler<JSONObject> handler) {
        _application = application;
        _path = path;
        _method = method;
        _body = body;
        _handler = handler;
    }

    @Override
    protected Object doInBackground(Void... voids) {
        try {
            // _path is appended as it stands to the server_url resource, so any slash or query
            // must already be in it.
            HttpURLConnection connection = (HttpURLConnection) new URL(_application.getString(R.string.server_url) + _path).openConnection();
            connection.setRequestMethod(_method);
            connection.setRequestProperty("Cookie", CookieHelpers.GetOkulAileCookieString(_application));
            // A null body sends no request body; setDoOutput has to come before getOutputStream,
            // which opens the connection.
            if (_body != null) {
                connection.setDoOutput(true);
                connection.getOutputStream().write(_body.getBytes(StandardCharsets.UTF_8));
            }
            // getResponseCode waits for the reply; for 400 and above the body is not read and the
            // handler gets, for example, "Sunucu hatası: 404".
            int code = connection.getResponseCode();
            if (code >= 400) {
                return new Exception("Sunucu hatası: " + code);
            }
            String reply = new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8).trim();
            // A reply of only whitespace also counts as empty and reaches onSuccess as null, so
            // handlers must accept null; a reply that is not JSON throws and becomes a failure.
            return reply.isEmpty() ? null : new JSONObject(reply);
        } catch (Exception e) {
            // Every error, such as a bad URL, a network failure or a JSON parse error, is returned
            // rather than thrown, so it reaches onPostExecute on the main thread.
            return e;
        }
    }

    @Override
    protected void onPostExecute(Object result) {
        if (result instanceof Exception) {
            _handler.onFailure(((Exception) result).getMessage());
        } else {
            _handler.onSuccess((JSONObject) result);
        }
    }
}
