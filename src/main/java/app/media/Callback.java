/*
 * Delivers task results on the main thread; results may be null.
 */
package app.media;

import org.json.JSONObject;

public interface Callback{
    void onJsonResult(JSONObject result);
    void onBytesResult(byte[] result);
}
