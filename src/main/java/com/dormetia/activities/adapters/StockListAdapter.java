/*
 * Presents a filtered snapshot of the session's stock list as rows in a list view. The snapshot is
 * taken in the constructor and again on each notifyDataSetChanged, so positions always index this
 * copy and not the session's list. Each row shows the title and stock number. It also has a play
 * button, which hands the video URL to the listener set with setOnPlayVideo.
 */
package com.dormetia.activities.adapters;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.dormetia.App;
import com.dormetia.R;
import com.dormetia.logic.Session;
import com.dormetia.logic.StockItem;

import java.util.ArrayList;
import java.util.List;

/**
 * Inventory rows from the session's stock items: in AOV only new or only pre-owned cars, as chosen
 * in the AOV menu (and only those with a video when the session asks so). The rows are read again
 * from the session on every notifyDataSetChanged.
 */
public class StockListAdapter extends BaseAdapter {

    private final App app;
    /**
     * Positions from the list view refer to this filtered copy.
     */
    private final List<StockItem> items = new ArrayList<>();
    private PlayVideoListener playVideoListener;

    public StockListAdapter(App app) {
        this.app = app;
        readItems();
    }

    public void setOnPlayVideo(PlayVideoListener listener) {
        playVideoListener = listener;
    }

    private void readItems() {
        items.clear();
        Session session = app.getSession();
        for (StockItem item : session.getStockItems()) {
            // The new/pre-owned test applies only in AOV. For example, in AOV with isStockNew
            // true, an item whose isNewCar is false is left out, while in other apps it stays.
            if ((session.getSelectedApp() != Session.App.AOV || item.isNewCar() == app.isStockNew())
                    && (!session.isStockItemsOnlyWithVideo() || item.getVideo() != null)) {
                items.add(item);
            }
        }
    }

    @Override
    public void notifyDataSetChanged() {
        // Rereading before super means the list view sees the new count when it redraws.
        readItems();
        super.notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position serves as the id, so ids change whenever the filter changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row is reused and fully rebound below.
        View row = convertView != null ? convertView : app.getLayoutInflater().inflate(R.layout.item_stock, parent, false);
        final StockItem item = items.get(position);

        ((TextView) row.findViewById(R.id.stock_title)).setText(item.getMake() + " " + item.getModel() + " " + item.getYear());
        ((TextView) row.findViewById(R.id.stock_number)).setText(app.getString(R.string.ui_stock_number, item.getStockNumber()));

        View play = row.findViewById(R.id.stock_play);
        // Needs a URL as well, while the filter above only needs a video, so an item can be listed
        // with its play button hidden.
        final boolean hasVideo = item.getVideo() != null && item.getVideo().getUrl() != null;
        play.setVisibility(hasVideo ? View.VISIBLE : View.GONE);
        // The listener is set on every bind, so a recycled row plays its current item and not the
        // one it showed before.
        play.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (hasVideo && playVideoListener != null) {
                    playVideoListener.onPlayVideo(item.getVideo().getUrl());
                }
            }
        });
        return row;
    }

    public interface PlayVideoListener {
        /**
         * Gets the URL of the stock item's video.
         */
        void onPlayVideo(String url);
    }
}
