/*
 * Lists the selected dealer's stock, filters it by the search text and opens a stock item's screen
 * on tap. onCreate clears the filter and builds a StockListAdapter over app. It also wires up item
 * clicks, the play-video callback and the search box. Each resume, unless the app is going back to
 * the menu, starts a StockData task. The task posts the stock request off the UI thread, then
 * rebuilds the session's stock list on the UI thread and refreshes the adapter. The session holds
 * both the stock items and the filter, and the adapter is notified after changes to either.
 */
package com.dormetia.activities.apps.aov;

import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.VideoView;

import com.dormetia.R;
import com.dormetia.activities.adapters.StockListAdapter;
import com.dormetia.activities.apps.AddStockItemActivity;
import com.dormetia.activities.apps.StockItemActivity;
import com.dormetia.activities.common.BaseActivity;
import com.dormetia.helpers.Helpers;
import com.dormetia.logic.StockItem;
import com.dormetia.logic.Video;
import com.dormetia.network.RestUtils;

import java.util.Timer;

import org.apache.http.entity.StringEntity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InventoryActivity extends BaseActivity {
    private ListView listView;
    private ImageButton newItem;
    private StockListAdapter adapter;
    private VideoView videoView;
    /**
     * The filter text last applied; the comparison ignores case, so text that differs only in case
     * is not filtered again.
     */
    private String lastSearch = "";
    private Timer applySearchTimer;

    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        setContentView(R.layout.activity_stock);

        session.clearStockFilter();
        session.setStockItemsOnlyWithVideo(false);

        setup();

        listView = (ListView) findViewById(R.id.stockList);

        newItem = (ImageButton) findViewById(R.id.right_button);
        newItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                app.showModalActivity(InventoryActivity.this, AddStockItemActivity.class);
            }
        });

        // The progress dialog is shown only when no stock items are cached yet.
        if (session.getStockItems().size() == 0) {
            showProgressDialog("Loading...");
        }
        adapter = new StockListAdapter(app);
        adapter.setOnPlayVideo(new StockListAdapter.PlayVideoListener() {
            @Override
            public void onPlayVideo(String url) {
                playVideo(url);
            }
        });

        videoView = (VideoView) findViewById(R.id.videoView);

        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                StockItem stockItem = (StockItem) adapter.getItem(position);

                onListItemClicked(stockItem);
            }
        });

        final EditText search = (EditText) findViewById(R.id.search);
        search.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence text, int start, int before, int count) {

                // Example: typing "Ford" applies the filter, and changing it to "ford" does not
                // apply it again. Emptying the box clears the filter and resets lastSearch, so
                // typing "Ford" again filters anew.
                if (search.getText().length() > 0) {
                    if (!search.getText().toString().equalsIgnoreCase(lastSearch)) {
                        lastSearch = search.getText().toString();
                        session.applyStockFilter(lastSearch);
                    }
                } else {
                    lastSearch = "";
                    session.clearStockFilter();
                }

                // The adapter is refreshed on every text change, even when the filter was not
                // applied again.
                adapter.notifyDataSetChanged();
            }

            @Override
            public void beforeTextChanged(CharSequence text, int arg1, int arg2, int arg3) {
            }

            @Override
            public void afterTextChanged(Editable text) {
            }
        });
    }

    /**
     * Reopens the current stock item's screen when the session has one; otherwise work-in-progress
     * mode is turned off.
     */
    @Override
    protected void goToNextScreen() {
        StockItem stockItem = session.getCurrentStockItem();

        if (stockItem != null) {
            app.showModalActivity(this, StockItemActivity.class);
        } else {
            session.setContinueWorkInProgress(false);
        }
    }

    protected void onListItemClicked(StockItem stockItem) {
        // The item is made the session's current one before its screen opens.
        session.setCurrentStockItem(stockItem);
        app.showModalActivity(this, StockItemActivity.class);
    }

    private void playVideo(String url) {
        Uri uri = Uri.parse(url);
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        // Setting the type as video/mp4 lets the system offer video players for the URL.
        intent.setDataAndType(uri, "video/mp4");
        startActivity(intent);
    }

    /**
     * Called in onCreate after the layout is set and before the views are looked up; it does
     * nothing here.
     */
    protected void setup() {

    }

    /**
     * doInBackground runs on a worker thread and returns the raw response or null. onPostExecute
     * runs on the UI thread and turns that response into session stock items.
     */
    private class StockData extends AsyncTask<Void, Void, String> {

        @Override
        protected String doInBackground(Void... voids) {

            // With no dealer selected, no request is made, and onPostExecute treats this as no
            // response.
            if (session.getSelectedDealer() == null) {
                return null;
            }

            JSONObject postObj = new JSONObject();

            try {
                postObj.put("info", "get_stock");
                postObj.put("dealerID", String.valueOf(session.getSelectedDealer().getId()));
                postObj.put("deviceID", app.getDeviceUuid());
            } catch (JSONException e) {
                // A failure to build the JSON body is only logged, and the request is still sent.
                e.printStackTrace();
            }

            String result = null;
            try {
                StringEntity body = new StringEntity(postObj.toString(), "UTF-8");

                result = RestUtils.doPost(body, "https://appadmin.example/res-tful/pulls", session.getAuthorization(), "application/json; charset=UTF-8", 15000);
            } catch (Exception ex) {
                // Any failure of the request leaves result null.
                Log.e(TAG, null, ex);
            }

            return result;
        }

        @Override
        protected void onPostExecute(String result) {

            if (result == null) {

                // Without a response, the message appears only when nothing is cached, and the
                // earlier list stays on screen.
                if (session.getStockItems().size() == 0) {
                    app.dispatchMessage(1001, "No response from server");
                }

                return;
            }

            try {
                JSONObject resultJson = new JSONObject(result);

                if ("SUCCESS".equalsIgnoreCase(resultJson.getString("result"))) {
                    JSONArray items = resultJson.getJSONArray("stockItems");

                    // The list is cleared only on SUCCESS, then rebuilt in the server's order. An
                    // item's video is null when "video" is missing or JSON null.
                    session.clearStockItems();

                    for (int i = 0; i < items.length(); i++) {
                        JSONObject stockJson = items.getJSONObject(i);

                        Video video = null;

                        if (!stockJson.isNull("video")) {
                            video = new Video(stockJson.getJSONObject("video"));
                        }

                        StockItem stockItem = new StockItem(session.getSelectedDealer(), stockJson, video);

                        session.addStockItem(stockItem);
                    }

                } else {
                    RestUtils.sendDebugLog(app, "ERROR: " + result);

                    app.dispatchMessage(1001, "Error result: " + result + " " + Helpers.getTimeStamp("yyyy-MM-dd HH:mm:ss.SSS"));
                }

                // Sorting runs on the error branch too, over the items already held.
                session.sortStockItems();
            } catch (JSONException e) {
                logError(e);
                app.dispatchMessage(1001, String.valueOf(e));
            } finally {
                // Once a response has arrived, this runs even if parsing fails, so the list is
                // always refreshed.
                app.dispatchMessage(1003);
                adapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (app.isGoBackToMenu()) {
            // The activity closes instead of loading stock when the app is returning to the menu.
            finish();

            return;
        }

        // A new task is made on each resume, since an AsyncTask instance can only be executed
        // once.
        new StockData().execute();
    }
}
