/*
 * Shows the exported packages that are still waiting, and uploads them in order on the job thread.
 * Each refresh empties the app's shared to-upload list, lets Helpers rebuild it and the count, and
 * then builds one display row per package. An upload works on a copy of that list. It stops at the
 * first package that fails, and the packages after it stay for the next try. After the run the
 * list is refreshed, and the screen closes only when nothing is left.
 */
package com.dormetia.activities.apps;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.dormetia.R;
import com.dormetia.activities.common.BaseActivity;
import com.dormetia.helpers.Connectivity;
import com.dormetia.helpers.Helpers;
import com.dormetia.helpers.ProgressHttpEntityWrapper;
import com.dormetia.network.RestUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.FileBody;
import org.json.JSONObject;

/**
 * Lists the exported packages still waiting (the upload JSON files written by
 * StepBaseActivity.checkVideoUpload) and sends them one by one with the request DoUpload makes.
 * A package is deleted once the server answers success.
 */
public class UploadVideosActivity extends BaseActivity {

    /**
     * Display rows, kept in the same order as the app's to-upload list.
     */
    private final List<String> rows = new ArrayList<>();
    private ArrayAdapter<String> adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_upload_videos);

        adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, rows);
        ((ListView) findViewById(R.id.upload_list)).setAdapter(adapter);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Refreshed on every resume, so packages exported while away show up on return.
        refresh();
    }

    private void refresh() {
        // Emptied before the count, so the shared list is rebuilt by getVideoCountToUpload.
        app.getToUpload().clear();
        int count = Helpers.getVideoCountToUpload(app);
        rows.clear();
        for (String path : app.getToUpload()) {
            try {
                JSONObject json = readJson(path);
                // The fallback argument is evaluated first, so a file without a metadata object
                // throws here and shows its file name even when it has a stocknumber.
                String number = json.optString("stocknumber", json.getJSONObject("metadata").optString("RoNumber"));
                rows.add(number + "  " + json.optString("creationdate") + "  " + json.optString("videosize"));
            } catch (Exception e) {
                // An unreadable or malformed file is still listed, by its file name.
                rows.add(new File(path).getName());
            }
        }
        adapter.notifyDataSetChanged();
        setTextViewValue(R.id.upload_message, count + " videos to upload.");
        // Disabled when the count is zero.
        findViewById(R.id.button_upload).setEnabled(count > 0);
    }

    public void uploadAction(View view) {
        // Copied because refresh clears the shared list, which would otherwise change under the
        // loop.
        final List<String> packages = new ArrayList<>(app.getToUpload());
        showProgressDialog("Uploading");

        app.getJobHandler().post(new Runnable() {
            @Override
            public void run() {
                for (int i = 0; i < packages.size(); i++) {
                    // For three packages where the second fails, the first is sent and deleted,
                    // and the second and third stay for the next try.
                    if (!upload(packages.get(i), "Uploading " + (i + 1) + " of " + packages.size() + ": ")) {
                        break;
                    }
                }
                // The refresh and the finish check run on the UI thread after all attempts.
                dismissProgressDialog();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        refresh();
                        if (app.getToUpload().isEmpty()) {
                            finish();
                        }
                    }
                });
            }
        });
    }

    /**
     * Sends one package; true when the server took it and its files are deleted. Packages with a
     * ServiceType are repair videos, the others stock videos.
     */
    private boolean upload(String jsonPath, final String progressText) {
        try {
            JSONObject postObject = readJson(jsonPath);
            JSONObject metadata = postObject.getJSONObject("metadata");
            String compressedFile = postObject.getString("compressedfile");

            MultipartEntityBuilder builder = MultipartEntityBuilder.create();
            builder.addTextBody("PayloadMetaData", metadata.toString());
            // The metadata goes as a text part and the archive as a file part.
            builder.addPart("payload-data", new FileBody(new File(compressedFile)));

            // The ServiceType key alone decides between the repair endpoint and the stock
            // endpoint.
            String url = metadata.has("ServiceType")
                    ? "https://api.example/res-tful/android-repair-video"
                    : "https://api.example/res-tful/android-cma-video-v2";

            // Progress text reads like "Uploading 2 of 3: 45%"; the cast drops the fraction, so
            // 45.8 shows as 45.
            String result = RestUtils.doPostFile(builder.build(), url, session.getAuthorization(), new ProgressHttpEntityWrapper.ProgressCallback() {
                @Override
                public void progress(float percent) {
                    setProgressDialogMessage(progressText + (int) percent + "%");
                }
            });

            JSONObject json = new JSONObject(result);
            // The status is compared ignoring case; a missing status counts as failure, and the
            // message then falls back to a default.
            if (!"success".equalsIgnoreCase(json.optString("status"))) {
                app.dispatchMessage(1001, json.optString("message", "Error uploading files"));
                return false;
            }

            Helpers.deleteFile(jsonPath);
            Helpers.deleteFile(compressedFile);
            // Deletes the folder holding the package's video, the parent of videopath.
            Helpers.deleteDirectory(new File(postObject.getString("videopath")).getParent());
            return true;
        } catch (Exception e) {
            Log.e(TAG, null, e);
            // When the connection is up and fast the exception text is shown; otherwise the user
            // is asked to check the connection.
            if (Connectivity.isConnected(this) && Connectivity.isConnectedFast(this)) {
                app.dispatchMessage(1001, e.getMessage());
            } else {
                app.dispatchMessage(1001, "Please, check your internet connection and try again.");
            }
            return false;
        }
    }

    private JSONObject readJson(String path) throws Exception {
        Scanner scanner = new Scanner(new File(path), "UTF-8");
        try {
            // The "\A" delimiter reads the whole file as one token; an empty file makes next
            // throw, which the callers catch.
            return new JSONObject(scanner.useDelimiter("\\A").next());
        } finally {
            scanner.close();
        }
    }
}
