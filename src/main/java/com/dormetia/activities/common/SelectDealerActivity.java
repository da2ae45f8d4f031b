/*
 * Lists the session's available dealers by upper-cased name, filters them as the user types, and
 * on a tap stores the chosen dealer in the session and opens the screen for the selected app, or
 * the video details screen when launched for a quick video. search rebuilds the displayed names
 * and currentItems together, so a row position always indexes the matching dealer in currentItems.
 * goToNextScreen routes the same way when a dealer is already selected, and otherwise clears the
 * continue-work-in-progress flag.
 */
package com.dormetia.activities.common;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;

import com.dormetia.R;
import com.dormetia.activities.apps.aov.AOVActivity;
import com.dormetia.activities.apps.cma.CMAStockItemActivity;
import com.dormetia.activities.apps.omr.OMRActivity;
import com.dormetia.activities.apps.v360.View360Activity;
import com.dormetia.activities.vlr.VLRDetailsActivity;
import com.dormetia.logic.Dealer;
import com.bergmannsoft.util.Utils;
import com.crashlytics.android.Crashlytics;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class SelectDealerActivity extends BaseActivity {

    /**
     * Dealers shown in the list, in display order; every search call replaces it so that click
     * positions map onto it.
     */
    private List<Dealer> currentItems;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_select_dealer);

        final ListView listView = (ListView) findViewById(R.id.listViewDealer);

        // Passing null skips the filter, so the first list holds every available dealer and also
        // sets currentItems.
        String[] items = search(null);

        Intent intent = getIntent();
        // Read once here and captured by the click listener, so a quick-video launch always goes
        // to the video details screen whatever app is selected.
        final boolean isQuickVideo = (intent != null
                && getIntent().getBooleanExtra("is_quick_video", false));

        // With no available dealers, no adapter, click listener or search watcher is installed, so
        // the screen stays empty and typing does nothing.
        if (items.length > 0) {
            listView.setAdapter(new ArrayAdapter<String>(this, R.layout.simple_list_item, items));
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                    // Works because the adapter was built by the same search call that set
                    // currentItems; after filtering to two dealers, position 1 is the second
                    // matching dealer, not the second dealer overall.
                    Dealer dealer = currentItems.get(i);
                    Crashlytics.log(Log.INFO,
                            TAG,
                            "dealer selected: " + dealer.getName() + ", " +
                                    "id: " + dealer.getId());
                    session.selectDealer(dealer);
                    if (isQuickVideo) {
                        app.showActivity(SelectDealerActivity.this, VLRDetailsActivity.class);
                    } else {
                        // CMH shares the OMR screen; an app value not listed here opens nothing
                        // and the user stays on this screen.
                        switch (session.getSelectedApp()) {
                            case AOV:
                                app.showActivity(SelectDealerActivity.this, AOVActivity.class);
                                break;
                            case CMA:
                                app.showActivity(SelectDealerActivity.this,
                                        CMAStockItemActivity.class);
                                break;
                            case OMR:
                                app.showActivity(SelectDealerActivity.this, OMRActivity.class);
                                break;
                            case V360:
                                app.showActivity(SelectDealerActivity.this, View360Activity.class);
                                break;
                            case CMH:
                                app.showActivity(SelectDealerActivity.this, OMRActivity.class);
                                break;
                        }
                    }
                }
            });

            ((EditText) findViewById(R.id.edit_search)).addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                    // Do nothing.
                }

                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                    // Do nothing.
                }

                @Override
                public void afterTextChanged(Editable editable) {
                    // Every edit reruns the search on the whole text and replaces the adapter,
                    // which also swaps currentItems for the filtered list.
                    String text = editable.toString();
                    String[] list = search(text);
                    ArrayAdapter<String> adapter = new ArrayAdapter<String>(
                            SelectDealerActivity.this, R.layout.simple_list_item, list);
                    listView.setAdapter(adapter);
                }
            });
        }
    }

    private String[] search(String filter) {
        // Works on a copy so that removing non-matching dealers leaves the session's own list
        // untouched.
        List<Dealer> dealers = new ArrayList<Dealer>(session.getAvailableDealers());
        // When the filter fails this check, as null does on first load, every dealer is kept.
        if (Utils.isValidNotEmpty(filter)) {
            for (Iterator<Dealer> iter = dealers.iterator(); iter.hasNext(); ) {
                // Case-insensitive substring match: the filter "ford" keeps a dealer named "Smith
                // Ford Inc".
                if (!iter.next().getName().toUpperCase().contains(filter.toUpperCase())) {
                    iter.remove();
                }
            }
        }
        currentItems = dealers;
        String[] items = new String[dealers.size()];
        int i = 0;
        for (Dealer dealer : currentItems) {
            // Names are shown upper-cased, the same form used for matching.
            items[i++] = dealer.getName().toUpperCase();
        }
        return items;
    }

    @Override
    protected void goToNextScreen() {
        // With a dealer already chosen the user can go straight to the app screen; CMH again maps
        // to the OMR screen.
        if (session.getSelectedDealer() != null) {
            switch (session.getSelectedApp()) {
                case AOV:
                    app.showActivity(this, AOVActivity.class);
                    break;
                case CMA:
                    app.showActivity(this, CMAStockItemActivity.class);
                    break;
                case OMR:
                    app.showActivity(this, OMRActivity.class);
                    break;
                case V360:
                    app.showActivity(this, View360Activity.class);
                    break;
                case CMH:
                    app.showActivity(this, OMRActivity.class);
                    break;
            }
        } else {
            // Without a dealer, the continue-work-in-progress flag is turned off and this screen
            // stays open.
            session.setContinueWorkInProgress(false);
        }
    }
}
