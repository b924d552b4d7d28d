/*
 * onCreate reads the purchase flag, the API address and the resolution setting, builds the
 * two-column grid and loads trending. Each request goes through performSearch or loadTrending,
 * which shift currentQuery into previousQuery, and then loadUrl, which chooses between paging the
 * same query and starting over. JsonFetchTask answers asynchronously in onJsonResult, which
 * replaces or extends gifs and sets nextOffset. These query fields and nextOffset are the state
 * all of them share, so they must be set before loadUrl runs.
 */
package code.devil.gifhomewidget;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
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
import app.gifs.GiphyScrollListener;
import app.gifs.core.GifItem;
import app.media.Callback;
import app.media.JsonFetchTask;
import app.media.PrefsHelper;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Picker screen for Giphy GIFs, the twin of TenorActivity on Giphy's v1 API and on the same layout.
 * It returns the chosen GIF URL to its caller under "TENOR_IMAGE_PICK".
 */
public class GiphyActivity extends AppCompatActivity
        implements GifAdapter.OnItemClickListener, Callback {
    /**
     * Set back to true by onJsonResult on every answer, including a null one.
     */
    public boolean canLoadMore = true;
    public int visibleItemCount;
    public int totalItemCount;
    public int pastVisibleItems;
    /**
     * When previousQuery equals currentQuery, loadUrl and onJsonResult treat the request as the
     * next page of the same list instead of a new list.
     */
    public String previousQuery = "";
    public String currentQuery = "";
    /**
     * Offset of the next page; -1 once the last page of the current query is loaded.
     */
    public int nextOffset = 0;
    public ArrayList<GifItem> gifs;
    public GifAdapter adapter;
    /**
     * Page size sent with every request; with ads on, a full page of 50 gets ad slots after its
     * 24th and 48th GIFs.
     */
    public int limit = 50;
    public EditText searchText;
    public boolean adsDisabled = false;
    /**
     * Replaced in onCreate by the stored setting before anything reads it.
     */
    public boolean lowResolution = true;
    /**
     * The Giphy v1 address, from the "GIPHY_API_URL" setting.
     */
    public String apiUrl;

    /**
     * A response for a different query replaces the list, one for the same query is appended.
     */
    @Override
    public void onJsonResult(JSONObject result) {
        canLoadMore = true;
        findViewById(R.id.progressBar).setVisibility(View.INVISIBLE);
        if (gifs == null) {
            // The screen was left while the fetch ran: onDestroy dropped the list and adapter.
            return;
        }
        if (result != null) {
            findViewById(R.id.no_data).setVisibility(View.INVISIBLE);
            // This compares the fields' values at answer time, as left by the latest performSearch
            // or loadTrending call.
            if (!previousQuery.equals(currentQuery)) {
                gifs.removeAll(gifs);
            }
            ArrayList<GifItem> newGifs = new ArrayList<>();
            try {
                JSONObject pagination = result.getJSONObject("pagination");
                // Example: offset 100, count 20 and total_count 120 give end 120, so nextOffset
                // becomes -1; offset 0 with count 50 gives 50.
                int end = pagination.getInt("offset") + pagination.getInt("count");
                nextOffset = end >= pagination.getInt("total_count") ? -1 : end;
                JSONArray data = result.getJSONArray("data");
                for (int i = 0; i < data.length(); i++) {
                    JSONObject images = data.getJSONObject(i).getJSONObject("images");
                    GifItem gifItem = new GifItem();
                    gifItem.nanoUrl = images.getJSONObject("fixed_width_downsampled").getString("url");
                    gifItem.tinyUrl = images.getJSONObject("fixed_width").getString("url");
                    gifItem.mediumUrl = images.getJSONObject("downsized").getString("url");
                    gifItem.gifUrl = images.getJSONObject("original").getString("url");
                    gifItem.width = images.getJSONObject("original").getInt("width");
                    gifItem.height = images.getJSONObject("original").getInt("height");
                    gifItem.viewType = 1;
                    newGifs.add(gifItem);
                    // A native ad slot (view type 0) at regular intervals when ads are enabled
                    if (!adsDisabled && (newGifs.size() + 1) % 25 == 0) {
                        GifItem adItem = new GifItem();
                        adItem.viewType = 0;
                        newGifs.add(adItem);
                    }
                }
            } catch (JSONException e) {
                // Items parsed before a malformed one are still added below, and nextOffset keeps
                // any value already set.
                e.printStackTrace();
            }
            gifs.addAll(newGifs);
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

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tenor_search);
        String pref = PrefsHelper.getPref(this, PrefsHelper.getPurchaseKey(this));
        // Ads are off only when the purchase key holds exactly "76"; a missing key or any other
        // value keeps them.
        adsDisabled = pref != null && pref.equals("76");
        apiUrl = PrefsHelper.getPref(this, "GIPHY_API_URL");
        // Paths are appended straight to apiUrl, so a stored address must end with a slash.
        if (apiUrl == null) {
            apiUrl = "https://api.giphy.com/v1/";
        }

        // A banner ad at the bottom of the layout when ads are enabled.
        if (!adsDisabled) {
            AdView adView = new AdView(this);
            adView.setAdUnitId(this.getString(R.string.ad_config_banner_tenor_id));
            adView.setAdSize(PrefsHelper.getAdSize(this));
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            ((RelativeLayout) findViewById(R.id.tenor_parent)).addView(adView, params);
            adView.loadAd(new AdRequest.Builder().build());
        }
        searchText = findViewById(R.id.search_text);
        gifs = new ArrayList<>();
        RecyclerView recyclerView = findViewById(R.id.gifSearchView);
        final StaggeredGridLayoutManager staggeredGridLayoutManager = new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(staggeredGridLayoutManager);
        adapter = new GifAdapter(this, gifs, getString(R.string.ad_config_native_tenor_id));
        adapter.listener = this;
        adapter.setHasStableIds(true);
        recyclerView.setHasFixedSize(true);
        recyclerView.setItemViewCacheSize(8);
        recyclerView.addOnScrollListener(new GiphyScrollListener(this, staggeredGridLayoutManager));
        recyclerView.setAdapter(adapter);

        loadTrending(this);

        findViewById(R.id.search_icon).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                performSearch();
            }
        });

        findViewById(R.id.try_again).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                findViewById(R.id.no_data).setVisibility(View.INVISIBLE);
                // After a failed first load nextOffset is still 0, so this retry asks for the
                // first page again even though the queries now match.
                loadTrending(GiphyActivity.this);
            }
        });

        searchText.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (event.getAction() == KeyEvent.ACTION_DOWN
                        && (keyCode == KeyEvent.KEYCODE_SEARCH || keyCode == KeyEvent.KEYCODE_ENTER)) {
                    performSearch();
                    return true;
                }
                return false;
            }
        });

        Switch aSwitch = findViewById(R.id.low_high_res_switch);
        // Boolean.parseBoolean gives false for a missing key, so the switch starts off until the
        // user sets it.
        lowResolution = Boolean.parseBoolean(PrefsHelper.getPref(this, "appwidget_VENDOR_PREF_LOW_RES"));
        aSwitch.setChecked(lowResolution);
        adapter.lowResolution = lowResolution;
        aSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                lowResolution = b;
                adapter.lowResolution = lowResolution;
                // Stored as the text "true" or "false", which is the form parseBoolean reads back.
                PrefsHelper.putValue(GiphyActivity.this, "appwidget_VENDOR_PREF_LOW_RES", "" + b);
                adapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * Empty text does nothing; searching the same text again requests the next page.
     */
    public void performSearch() {
        if (searchText.getText().length() > 0) {
            previousQuery = currentQuery;
            currentQuery = searchText.getText().toString().trim();
            loadUrl(apiUrl + "gifs/search?q=" + Uri.encode(currentQuery));
        }
    }

    /**
     * If trending is already showing, this fetches its next page.
     */
    public void loadTrending(GiphyActivity activity) {
        previousQuery = currentQuery;
        currentQuery = "trending";
        loadUrl(apiUrl + "gifs/trending?rating=g");
    }

    /**
     * Pages while the query stays the same; offline, no request is sent and no_network shows.
     */
    public void loadUrl(String url) {
        boolean samePages = previousQuery.equals(currentQuery);
        // Only a repeat of the same query is refused after the last page; a new query always goes
        // through with offset 0.
        if (nextOffset < 0 && samePages) {
            Toast.makeText(this, "No more images to load", Toast.LENGTH_SHORT).show();
            return;
        }
        // The url must already carry a query string, since these parameters start with "&".
        url += "&api_key=YOUR_GIPHY_API_KEY&limit=" + limit + "&offset=" + (samePages ? nextOffset : 0);
        boolean online = PrefsHelper.isOnline(this);
        // Offline, the grid is hidden behind no_network and no request is sent, so the progress
        // bar stays hidden.
        findViewById(R.id.no_network).setVisibility(online ? View.INVISIBLE : View.VISIBLE);
        findViewById(R.id.gifSearchView).setVisibility(online ? View.VISIBLE : View.INVISIBLE);
        if (online) {
            findViewById(R.id.progressBar).setVisibility(View.VISIBLE);
            JsonFetchTask jsonFetchTask = new JsonFetchTask();
            jsonFetchTask.listener = this;
            jsonFetchTask.execute(url);
        }
    }

    @Override
    public void onItemClick(View v, int position) {
        Intent resultIntent = new Intent();
        // Low resolution hands back the downsized rendition, otherwise the original GIF.
        resultIntent.putExtra("TENOR_IMAGE_PICK", lowResolution ? gifs.get(position).mediumUrl : gifs.get(position).gifUrl);
        setResult(Activity.RESULT_OK, resultIntent);
        finish();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Dropping the list lets a fetch that finishes later notice in onJsonResult that the
        // screen is gone.
        gifs = null;
        adapter = null;
    }
}
