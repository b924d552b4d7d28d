/*
 * Performs a blocking OkHttp GET on a background thread and parses the body as a JSON object. The
 * result, or null after a network or parse error, goes to the listener on the main thread.
 */
package app.media;

import android.os.AsyncTask;

import okhttp3.OkHttpClient;
import okhttp3.Request;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonFetchTask extends AsyncTask<String, Void, JSONObject> {

    public Callback listener = null;
    /**
     * Each task instance has its own client, and an AsyncTask executes only once, so each client
     * serves one request.
     */
    public final OkHttpClient httpClient = new OkHttpClient();

    @Override
    public JSONObject doInBackground(String... strings) {

        String url = strings[0];
        JSONObject result = null;

        try {
            Request.Builder builder = new Request.Builder();
            builder.url(url);
            Request request = builder.build();

            System.out.println("http making a request" + url);
            // execute() blocks, and the body is read whatever the status code, so a response that
            // is not JSON ends in a JSONException and a null result.
            String body = this.httpClient.newCall(request).execute().body().string();
            result = new JSONObject(body);
        } catch (IOException | JSONException e) {
            System.out.println("http got an error" + e.toString());
            e.printStackTrace();
        }

        return result;
    }

    @Override
    public void onPostExecute(JSONObject result) {
        this.listener.onJsonResult(result);
    }

}
