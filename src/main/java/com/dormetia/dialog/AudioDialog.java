/*
 * Builds a list of track names from the ui_audio_tracks string array inside an AlertDialog. A row
 * click goes to the caller's listener with the row position. A row's Play button previews TRACKS
 * at that position through the host activity's playSound. Any dismissal stops the preview. The
 * builder is kept so the caller can add a negative button before show.
 */
package com.dormetia.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.dormetia.App;
import com.dormetia.R;
import com.dormetia.activities.common.BaseActivity;

/**
 * The music tracks, in the order VideoActivity maps positions to raw files. A row click picks the
 * track; each row's Play button previews it on a BaseActivity. Closing the dialog ends the preview.
 */
public class AudioDialog {

    /**
     * Position in this array must match the position of the name in ui_audio_tracks. A name list
     * longer than this array makes a Play tap throw.
     */
    public static final int[] TRACKS = {R.raw.successful_revolution, R.raw.morning_moon, R.raw.platinum,
            R.raw.successful_team, R.raw.ambience, R.raw.sign_of_the_cross, R.raw.step_into_the_sunshine};

    private final AlertDialog.Builder builder;
    private AlertDialog dialog;

    public AudioDialog(App app, final Activity activity, AdapterView.OnItemClickListener onPick) {
        ListView list = new ListView(activity);
        list.setAdapter(new ArrayAdapter<String>(activity, R.layout.item_audio_track, R.id.audio_track_name,
                app.getResources().getStringArray(R.array.ui_audio_tracks)) {
            @Override
            public View getView(final int position, View convertView, ViewGroup parent) {
                // The parent adapter fills in the name and may hand back a recycled row. The
                // listener is set again each time, so a recycled row plays its current position.
                View row = super.getView(position, convertView, parent);
                row.findViewById(R.id.audio_track_play).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Only a BaseActivity can play; on any other activity the button does
                        // nothing.
                        if (activity instanceof BaseActivity) {
                            ((BaseActivity) activity).playSound(TRACKS[position]);
                        }
                    }
                });
                return row;
            }
        });
        // The picker gets the clicked position, which indexes TRACKS.
        list.setOnItemClickListener(onPick);

        builder = new AlertDialog.Builder(activity)
                .setTitle(R.string.ui_select_music)
                .setView(list)
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialogInterface) {
                        // Runs on every kind of dismissal, so no preview outlives the dialog.
                        if (activity instanceof BaseActivity) {
                            ((BaseActivity) activity).stopSound();
                        }
                    }
                });
    }

    public void setNegativeButton(int textResId, DialogInterface.OnClickListener listener) {
        builder.setNegativeButton(textResId, listener);
    }

    public void show() {
        // Each show builds a new dialog from the builder; dismiss acts on the one built last.
        dialog = builder.show();
    }

    public void dismiss() {
        // Before the first show there is nothing to dismiss.
        if (dialog != null) {
            dialog.dismiss();
        }
    }
}
