/*
 * Downloads the bytes at the first given URL on a background thread and passes them to the
 * listener once the task finishes. Any exception during the connect or the read is printed, and
 * the result stays null instead of being thrown.
 */
package app.media;

import android.os.AsyncTask;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

public class BytesDownloadTask extends AsyncTask <String, Void, byte []> {

    public Callback listener = null;

    public byte [] doInBackground(String... urls) {
        
            byte[] result = null;
            InputStream input = null;
            try {
                System.out.println("Downloading");
                URL url = new URL(urls[0]);
                URLConnection connection = url.openConnection();
                connection.connect();
                input = new BufferedInputStream(url.openStream(), 8192);
                result = PrefsHelper.readBytes(input);
                input.close();
            } catch (Exception e) {
                System.out.println(e);
                try {
                    input.close();
                } catch (Exception ioe) {
                    System.out.println(ioe);
                }
            }
            // This is null whenever a step threw, so the listener must accept null.
            return result;
    }

    public void onPostExecute(byte[] result) {
        // Runs on the main thread and passes doInBackground's return value on unchanged.
        this.listener.onBytesResult(result);
    }

}
