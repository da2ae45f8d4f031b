/*
 * Manages the profile's default intro video: shows a thumbnail of the user's existing video, plays
 * it in an overlay on tap, and lets the user record or pick a replacement. init must run after the
 * activity has set its layout, because it looks up views and attaches listeners. Camera (request
 * 0) and gallery (request 7) results return through the activity's onActivityResult to
 * saveProfileVideo, which moves the file to default_intro.mp4 in the profile directory.
 * hasVideoToUpload and getVideoFile then let the activity upload that file.
 */
package com.dormetia.activities.profile;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.VideoView;

import com.dormetia.App;
import com.dormetia.R;
import com.dormetia.activities.opencamera.AOVOpenCameraV2;
import com.dormetia.helpers.Helpers;
import com.dormetia.helpers.MediaHelpers;
import com.dormetia.support.User;
import com.bergmannsoft.cache.FileCache;
import com.bergmannsoft.dialog.AlertDialogUtils;

import java.io.File;
import java.util.Arrays;
import java.util.Timer;
import java.util.TimerTask;

public class ProfileDefaultVideoController {
	private static final String TAG = ProfileDefaultVideoController.class.getSimpleName();
	private final Activity activity;
	/**
	 * Set true when playback starts and reset 500 ms after playback ends or is touched, on a Timer
	 * thread; while true, frame clicks are ignored.
	 */
	private boolean showingVideo = false;
	/**
	 * Null until saveProfileVideo runs; ProfileActivity uses it to decide whether a video upload
	 * follows.
	 */
	private File videoFile;
	private final User user;
	
	public ProfileDefaultVideoController(Activity a, User u) {
		activity = a;
		user = u;
	}
	
	public void init() {
		final View videoFrame = activity.findViewById(R.id.layoutVideoFrame);
		final ImageView imageVideoFrame = (ImageView) activity.findViewById(R.id.imageVideoFrame);
		final ProgressBar progressBar = (ProgressBar) activity.findViewById(R.id.progressBar);
		// The thumbnail frame is shown only when the user has a default video, but its click
		// listener is attached either way.
		if(user.hasDefaultVideo()) {
			videoFrame.setVisibility(View.VISIBLE);
			
			Bitmap defaultVideoFrame = user.getDefaultVideoFrame(new FileCache.FileCacheCallback() {
				@Override
				public void onDownloadDone(String url, Bitmap b) {
					progressBar.setVisibility(View.GONE);
					imageVideoFrame.setImageBitmap(b);
				}
			});			
			
			// The spinner stays visible until a frame exists, either returned now or delivered by
			// the download callback.
			progressBar.setVisibility(defaultVideoFrame != null ? View.GONE : View.VISIBLE);
			
			imageVideoFrame.setImageBitmap(defaultVideoFrame);
		} else {
			videoFrame.setVisibility(View.GONE);
		}
		
		videoFrame.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(!showingVideo) {					
					showDefaultVideoAction();
				}
			}
		});
		
		activity.findViewById(R.id.button_default_video).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {					
				setupDefaultVideoAction();
			}
		});
	}
	
	private void setupDefaultVideoAction() {
		AlertDialogUtils.showOptionsDialog(
				activity, 
				"Choose an option", 
				Arrays.asList(new String[]{"Shoot a video", "Get from gallery"}), 
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if(which == 0) {
							// Request code 0 is the one ProfileActivity.onActivityResult routes
							// back to saveProfileVideo.
							AOVOpenCameraV2.captureVideo(activity, 0, 2, null);
						} else {
							Intent intent = new Intent(Intent.ACTION_PICK,
									MediaStore.Video.Media.EXTERNAL_CONTENT_URI);
							intent.setType("video/*");
							// Request code 7 is the gallery code matched in
							// ProfileActivity.onActivityResult.
							activity.startActivityForResult(intent, 7);
						}
					}
				});
	}
	
	private void showDefaultVideoAction() {
		try {
			final View videoFrame = activity.findViewById(R.id.videoViewFrame);
			videoFrame.setVisibility(View.VISIBLE);
			final VideoView mVideoView = (VideoView) activity.findViewById(R.id.videoView);
			mVideoView.setVisibility(View.INVISIBLE);			
			mVideoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer mp) {
					mVideoView.setVisibility(View.GONE);
					videoFrame.setVisibility(View.GONE);
					onShowVideoDone();
				}
			});
			mVideoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
				@Override
				public void onPrepared(MediaPlayer mp) {
					mp.seekTo(1);
				}
			});
			mVideoView.setVisibility(View.VISIBLE);
			mVideoView.setVideoURI(Uri.parse(user.getDefaultVideoUrl()));
			mVideoView.start();
			showingVideo = true;
			// A touch stops playback and closes the overlay; returning false leaves the event
			// unconsumed.
			mVideoView.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					mVideoView.stopPlayback();
					mVideoView.setVisibility(View.GONE);
					videoFrame.setVisibility(View.GONE);
					onShowVideoDone();
					return false;
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private void onShowVideoDone() {
		// Clearing showingVideo after a 500 ms delay keeps the frame's click handler from
		// restarting playback right after the overlay closes.
		final Timer timer = new Timer();
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				showingVideo = false;
			}
		}, 500);
	}

	public void saveProfileVideo(Intent intent) {
		View videoFrame = activity.findViewById(R.id.layoutVideoFrame);
		ImageView imageVideoFrame = (ImageView) activity.findViewById(R.id.imageVideoFrame);
		ProgressBar progressBar = (ProgressBar) activity.findViewById(R.id.progressBar);
		String path = Helpers.getFilePath(intent.getData(), activity);
		
		String filePath = App.getInstance().getProfileDir() + "default_intro.mp4";		
		videoFile = new File(filePath);
		// An existing default_intro.mp4 is deleted before the move; if the move then fails,
		// videoFile still points at the missing file, so hasVideoToUpload returns false.
		if(videoFile.exists()) {
			videoFile.delete();
		}
		
		if (Helpers.moveFile(path, filePath)){
			final Bitmap bmp = MediaHelpers.getVideoThumbnailOrBlack(Uri.parse(filePath), activity);
			Log.d(TAG, "Profile video w: " + bmp.getWidth() + ", h: " + bmp.getHeight());
			
			videoFrame.setVisibility(View.VISIBLE);
			progressBar.setVisibility(View.GONE);
			imageVideoFrame.setImageBitmap(bmp);
			
			// The local path is recorded on the user only after a successful move, together with
			// the new thumbnail.
			user.setDefaultVideoLocalPath(filePath);
		}
	}
	
	public boolean hasVideoToUpload() {
		// True only after saveProfileVideo has set a file that still exists on disk.
		return videoFile != null && videoFile.exists();
	}
	
	public File getVideoFile() {
		return videoFile;
	}
}
