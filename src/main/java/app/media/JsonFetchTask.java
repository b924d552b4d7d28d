package app.media;

import android.os.AsyncTask;

import f.a0;
import f.c0;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fetches the URL given as the first argument and parses the body as a JSON object; the listener
 * gets null when either step fails.
 */
public class JsonFetchTask extends AsyncTask<String, Void, JSONObject> {

    public Callback listener = null;
    public final a0 httpClient = new a0();

    @Override
    public JSONObject doInBackground(String... strings) {

        String url = strings[0];
        JSONObject result = null;

        try {
            c0.a_2 builder = new c0.a_2();
            builder.e(url);
            c0 request = builder.a();

            System.out.println("http making a request" + url);
            String body = new f.j0.g.e_2(this.httpClient, request, false).d().h.z();
            result = new JSONObject(body);
        } catch (IOException | JSONException e) {
            System.out.println("http got an error" + e.toString());
            e.printStackTrace();
        }

        return result;
    }

    @Override
    public void onPostExecute(JSONObject result) {
        // Runs on the UI thread; the listener must be set before execute() or this throws
        // NullPointerException.
        this.listener.onJsonResult(result);
    }

}
