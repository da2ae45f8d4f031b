package com.dormetia.ui;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.Button;

/**
 * Tile button of the video screen: grey while inactive, blue when active, green once completed.
 * It stays clickable in every state; the click handlers check isActive.
 */
public class VideoButton extends Button {

    private boolean active;
    private boolean completed;
    private boolean inited;

    public VideoButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        refresh();
    }

    public void setActive(boolean active) {
        this.active = active;
        refresh();
    }

    public boolean isActive() {
        return active;
    }

    public void setCompleted(boolean completed) {
        this.completed = completed;
        refresh();
    }

    /**
     * True once the button has been laid out for the first time.
     */
    public boolean isInited() {
        return inited;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        inited = true;
    }

    private void refresh() {
        if (completed) {
            setBackgroundColor(0xFF388E3C);
            setTextColor(Color.WHITE);
        } else if (active) {
            setBackgroundColor(0xFF1976D2);
            setTextColor(Color.WHITE);
        } else {
            setBackgroundColor(0xFFBDBDBD);
            setTextColor(0xFF424242);
        }
    }
}
