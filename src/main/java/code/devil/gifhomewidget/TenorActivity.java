/*
 * Lets the user browse trending GIFs or search for them in a two-column grid, and returns the
 * chosen GIF's address to the calling screen as its result. onCreate builds the grid and starts a
 * trending request. search and reloadTrending move currentQuery into previousQuery before calling
 * loadUrl, which adds paging parameters and starts a JsonFetchTask. Its callback, onJsonResult,
 * parses the response into GifItem entries with ad slots mixed in. The gifs list is the adapter's
 * own data, so new results appear once notifyDataSetChanged runs.
 */
package code.devil.gifhomewidget;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import app.gifs.GifAdapter;
import app.gifs.core.GifItem;
import app.gifs.TenorScrollListener;
import app.media.Callback;
import app.media.JsonFetchTask;
import app.media.PrefsHelper;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TenorActivity extends AppCompatActivity
        implements GifAdapter.OnItemClickListener, Callback {
    /**
     * Set back to true in onJsonResult whenever a fetch finishes, even a failed one.
     */
    public boolean idle = true;
    public int visibleItemCount;
    /**
     * previousQuery and currentQuery are compared to decide whether a result replaces the list or
     * extends it, and whether the next request continues from nextPosition.
     */
    public String previousQuery = "";
    public String currentQuery = "";
    /**
     * Paging cursor from the last response's "next" field; loadUrl sends it as pos while the query
     * is unchanged, and stops requesting when it is "0" for an unchanged query.
     */
    public String nextPosition;
    /**
     * Backing list shared with the adapter; onDestroy sets it to null, and onJsonResult checks for
     * that.
     */
    public ArrayList<GifItem> gifs;
    public GifAdapter adapter;
    /**
     * Page size sent as the limit parameter on every request.
     */
    public int limit = 50;
    public EditText searchText;
    public int totalItemCount;
    public int pastVisibleItems;
    public boolean adsDisabled = false;
    /**
     * When true, a pick returns the medium-size URL instead of the full GIF URL; saved under
     * appwidget_VENDOR_PREF_LOW_RES.
     */
    public boolean lowResolution = true;
    /**
     * The Tenor v1 address, from the "TENOR_API_URL" setting.
     */
    public String apiUrl;

    /**
     * Hides the progress bar and marks idle before any other check, so a late or failed response
     * still ends the loading state.
     */
    @Override
    public void onJsonResult(JSONObject result) {
        idle = true;
        findViewById(R.id.progressBar).setVisibility(View.INVISIBLE);
        if (gifs == null) {
            // The screen was left while the fetch ran: onDestroy dropped the list and adapter.
            return;
        }
        if (result != null) {
            findViewById(R.id.no_data).setVisibility(View.INVISIBLE);
            Log.v("TenorTest", "Search Results: " + result.toString());
            // A new query replaces the list; repeating the same query appends the next page to it.
            if (!previousQuery.equals(currentQuery)) {
                gifs.removeAll(gifs);
            }
            int i = 0;
            ArrayList<GifItem> gifItems = gifs;
            // Items are collected separately and added in one step after parsing, so items parsed
            // before a JSONException are still kept.
            ArrayList<GifItem> newGifs = new ArrayList<>();
            try {
                JSONArray gifsArray = result.getJSONArray("results");
                // If "next" is missing, getString throws before the loop starts, so nothing from
                // that response is added.
                nextPosition = result.getString("next");
                for (; i < gifsArray.length(); i++) {
                    JSONObject oldest = (JSONObject) gifsArray.get(i);

                    if (oldest != null) {
                        JSONArray mediaArray = (JSONArray) oldest.get("media");

                        if (mediaArray != null && mediaArray.length() > 0) {
                            JSONObject media = mediaArray.getJSONObject(0);

                            if (media != null) {
                                GifItem gifItem = new GifItem();
                                // A missing format key throws JSONException and ends parsing of
                                // the rest of the page.
                                gifItem.nanoUrl = media.getJSONObject("nanogif").getString("url");
                                gifItem.tinyUrl = media.getJSONObject("tinygif").getString("url");
                                gifItem.mediumUrl = media.getJSONObject("mediumgif").getString("url");
                                gifItem.gifUrl = media.getJSONObject("gif").getString("url");
                                JSONArray jsonArray = media.getJSONObject("gif").
                                        getJSONArray("dims");
                                gifItem.width = jsonArray.getInt(0);
                                gifItem.height = jsonArray.getInt(1);
                                // 1 marks a GIF entry
                                gifItem.viewType = 1;
                                newGifs.add(gifItem);

                            }
                        }
                    }
                    // Insert a native ad slot (view type 0) at regular intervals when ads are enabled
                    if (!adsDisabled && (newGifs.size() + 1) % 25 == 0) {
                        GifItem gifItem = new GifItem();
                        gifItem.viewType = 0;
                        newGifs.add(gifItem);
                    }
                }
            } catch (JSONException e) {
                if (gifs.size() == 0) {
                    findViewById(R.id.no_data).setVisibility(View.VISIBLE);
                }
                e.printStackTrace();
            }
            // gifItems is the same list object as gifs, so this fills the adapter's data.
            gifItems.addAll(newGifs);
            // Covers a response that parsed cleanly but had zero results.
            if (gifs.size() == 0) {
                findViewById(R.id.no_data).setVisibility(View.VISIBLE);
            }

            adapter.notifyDataSetChanged();
        } else if (gifs.size() == 0) {
            findViewById(R.id.no_data).setVisibility(View.VISIBLE);

        }
    }

    @Override
    public void onBytesResult(byte[] byteBuffer) {
        // Byte results are not used by this screen.
    }

    /**
     * setContentView must run before any findViewById, and gifs and adapter must exist before the
     * first loadUrl so that onJsonResult has a list to fill.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tenor_search);
        String pref = PrefsHelper.getPref(this, PrefsHelper.getPurchaseKey(this));
        apiUrl = PrefsHelper.getPref(this, "TENOR_API_URL");
        if (apiUrl == null) {
            // Default base address used when the setting is absent.
            apiUrl = "https://g.tenor.com/v1/";
        }

        // Ads are disabled when the stored value equals "76".
        if (pref != null && pref.equals("76")) {
            adsDisabled = true;
        } else {
            adsDisabled = false;
        }

        // Attach a banner ad to the bottom of the layout when ads are enabled.
        if (!adsDisabled) {
            AdSize adSize = PrefsHelper.getAdSize(this);

            AdView adView = new AdView(this);
            adView.setAdUnitId(this.getString(R.string.ad_config_banner_tenor_id));
            adView.setAdSize(adSize);

            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

            RelativeLayout layout = findViewById(R.id.tenor_parent);
            layout.addView(adView, params);
            AdRequest.Builder builder = new AdRequest.Builder();
            AdRequest adRequest = builder.build();
            adView.loadAd(adRequest);
        }
        Locale.getDefault().getLanguage();
        searchText = findViewById(R.id.search_text);
        gifs = new ArrayList<>();
        RecyclerView recyclerView = findViewById(R.id.gifSearchView);
        // Two vertical columns in which item heights may differ.
        final StaggeredGridLayoutManager staggeredGridLayoutManager = new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(staggeredGridLayoutManager);
        adapter = new GifAdapter(this, gifs, getString(R.string.ad_config_native_tenor_id));
        adapter.listener = this;
        adapter.setHasStableIds(true);
        recyclerView.setHasFixedSize(true);
        recyclerView.setItemViewCacheSize(8);
        // The scroll listener is given this activity and the same layout manager.
        recyclerView.addOnScrollListener(new TenorScrollListener(this, staggeredGridLayoutManager));
        recyclerView.setAdapter(adapter);
        // On first launch previousQuery stays "" and currentQuery becomes "trending", so they
        // differ and no pos is sent.
        previousQuery = currentQuery;
        currentQuery = "trending";

        // q='' sends a literal pair of quotes as the query text.
        loadUrl(apiUrl + "trending?q=''", this);

        findViewById(R.id.search_icon).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                search();
            }
        });

        findViewById(R.id.try_again).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                findViewById(R.id.no_data).setVisibility(View.INVISIBLE);
                reloadTrending(TenorActivity.this);
            }
        });

        searchText.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Only key-down of Search or Enter runs search and consumes the key; other keys
                // return false so the EditText still receives typing.
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    if ((keyCode == KeyEvent.KEYCODE_SEARCH) || (keyCode == KeyEvent.KEYCODE_ENTER)) {
                        search();
                        return true;
                    }
                }
                return false;
            }
        });

        Switch aSwitch = findViewById(R.id.low_high_res_switch);
        String lowResPref = PrefsHelper.getPref(this, "appwidget_VENDOR_PREF_LOW_RES");
        // parseBoolean returns false for a missing (null) preference, so low resolution starts off
        // until the user turns it on.
        lowResolution = Boolean.parseBoolean(lowResPref);
        aSwitch.setChecked(lowResolution);
        adapter.lowResolution = lowResolution;
        aSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                lowResolution = b;
                adapter.lowResolution = lowResolution;
                // Stored as the string "true" or "false", which parseBoolean reads back in
                // onCreate.
                PrefsHelper.putValue(TenorActivity.this, "appwidget_VENDOR_PREF_LOW_RES", "" + b);
                // Rebinds visible items after adapter.lowResolution changes.
                adapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * Runs only when the field has text. Running the same search again makes previousQuery equal
     * currentQuery, so loadUrl requests the next page. Uri.encode turns "happy cat" into
     * happy%20cat.
     */
    public void search() {
        String query;
        if (searchText.getText().length() > 0) {
            query = searchText.getText().toString().trim();
            previousQuery = currentQuery;
            currentQuery = query;
            loadUrl(apiUrl + "search?q=" + Uri.encode(query), this);
        }
    }

    /**
     * Example: query cat, nextPosition "20" and an unchanged query give a URL ending in
     * &limit=50&pos=20.
     */
    public void loadUrl(String url, TenorActivity activity) {
        // A new query skips this check, because previousQuery then differs from currentQuery.
        if (nextPosition != null && nextPosition.equals("0") && previousQuery.equals(currentQuery)) {
            Toast.makeText(this, "No more images to load", Toast.LENGTH_SHORT).show();
            return;
        }
        url += "&key=YOUR_TENOR_API_KEY&limit=" + limit;
        // Continue paging only while the query stays the same
        if (nextPosition != null && previousQuery.equals(currentQuery)) {
            url += "&pos=" + nextPosition;
        }
        System.out.println(url);
        // When offline, the no_network panel replaces the grid and no request is sent, so the
        // progress bar stays hidden.
        boolean online = PrefsHelper.isOnline(activity);
        RecyclerView recyclerView = findViewById(R.id.gifSearchView);
        RelativeLayout relativeLayout = findViewById(R.id.no_network);
        if (!online) {
            relativeLayout.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.INVISIBLE);
        } else {
            relativeLayout.setVisibility(View.INVISIBLE);
            recyclerView.setVisibility(View.VISIBLE);
        }

        if (online) {
            findViewById(R.id.progressBar).setVisibility(View.VISIBLE);

            JsonFetchTask jsonFetchTask = new JsonFetchTask();
            // activity receives onJsonResult when the task finishes.
            jsonFetchTask.listener = activity;
            jsonFetchTask.execute(url);
        }

    }

    /**
     * position indexes gifs directly, which is the same list the adapter shows, ad slots included.
     */
    @Override
    public void onItemClick(View v, int position) {
        Intent resultIntent = new Intent();
        resultIntent.putExtra("TENOR_IMAGE_PICK", lowResolution ? gifs.get(position).mediumUrl : gifs.get(position).gifUrl);
        setResult(Activity.RESULT_OK, resultIntent);
        finish();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        gifs = null;
        adapter = null;
    }

    /**
     * Reloading while trending is already shown makes previousQuery equal currentQuery, so it
     * continues paging, or shows the no-more toast once the cursor is "0".
     */
    public void reloadTrending(TenorActivity activity) {
        previousQuery = currentQuery;
        currentQuery = "trending";
        loadUrl(apiUrl + "trending?q=''", activity);
    }

}
