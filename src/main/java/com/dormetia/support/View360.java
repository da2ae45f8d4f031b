/*
 * Models a 360-view entry built from a JSON object: its ids, stock number, VIN and the URL of the
 * first outside image, plus a Bitmap loaded on demand. downloadImage fetches that URL on a named
 * background thread and decodes it at reduced size. It stores the result with setImage, then runs
 * the completion on the app's UI handler. An empty URL, a non-200 response, an undecodable body or
 * any exception ends the thread quietly. In those cases the image is unchanged and the completion
 * never runs.
 */
package com.dormetia.support;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.dormetia.App;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class View360 {
    
    private int                         view360Id;
    private int                         dealershipId;
    /**
     * Empty when there are no outside images; downloadImage treats empty as nothing to fetch.
     */
    private String                      imageUrl = "";
    private int                         stockId;
    private String                      stockNumber;
    private String                      vin;
    /**
     * Null until a download succeeds, and written from the download thread.
     */
    private Bitmap                      image;
    
    private final static String         TAG = View360.class.getSimpleName();
    
    /**
     * The id, stock number and VIN keys are required, so getInt and getString throw JSONException
     * when any is absent. images_outside may be absent or null.
     */
    public View360(JSONObject obj) throws JSONException {
        view360Id = obj.getInt("view_360_id");
        dealershipId = obj.getInt("dealership_id");
        stockId = obj.getInt("stock_id");
        imageUrl = "";
        // isNull is also true for a missing key, so both cases leave the array null.
        JSONArray images = obj.isNull("images_outside") ? null : obj.getJSONArray("images_outside");

        if(images!=null && images.length()>0){
            // Only the first element is used, and it is cast as a string.
            imageUrl = (String) images.get(0);
        }
        stockNumber = obj.getString("stock_number");
        vin = obj.getString("stock_vin");
    }
    public int getView360Id() {
        return view360Id;
    }
    
    public void setView360Id(int view360Id) {
        this.view360Id = view360Id;
    }
    
    public String getImageUrl() {
        return imageUrl;
    }
    
    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }
    
    public int getDealershipId() {
        return dealershipId;
    }
    
    public void setDealershipId(int dealershipId) {
        this.dealershipId = dealershipId;
    }
    
    public int getStockId() {
        return stockId;
    }

    
    public void setStockId(int stockId) {
        this.stockId = stockId;
    }

    
    public String getStockNumber() {
        return stockNumber;
    }

    
    public void setStockNumber(String stockNumber) {
        this.stockNumber = stockNumber;
    }

    
    public String getVin() {
        return vin;
    }

    
    public void setVin(String vin) {
        this.vin = vin;
    }

    
    public Bitmap getImage() {
        return image;
    }

    
    public void setImage(Bitmap image) {
        this.image = image;
    }
    
    /**
     * The completion runs only after a successful decode, always on the UI thread, and with the
     * image already set.
     */
    public void downloadImage(final Runnable completion) {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (imageUrl == null || imageUrl.length() == 0) {
                        Log.d(TAG, "invalid url");
                        return;
                    }
                    URL url = new URL(imageUrl);
                    HttpURLConnection httpURLConnection = (HttpURLConnection) url.openConnection();
                    // Up to 3 s to connect and 10 s to read; a timeout throws and is logged by the
                    // catch below.
                    httpURLConnection.setConnectTimeout(3000);
                    httpURLConnection.setReadTimeout(10000);
                    httpURLConnection.setInstanceFollowRedirects(true);

                    // Only 200 is accepted; any other code disconnects and returns without calling
                    // the completion.
                    if(httpURLConnection.getResponseCode() != HttpURLConnection.HTTP_OK)
                    {
                        Log.e(TAG, "Invalid Link:" + imageUrl);
                        httpURLConnection.disconnect();
                        return;
                    }
                    Log.d(TAG, "downloadAsync2 " + httpURLConnection.getResponseCode());
                    InputStream responseStream = httpURLConnection.getInputStream();

                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inDither = false;
                    options.inPreferredConfig = Bitmap.Config.RGB_565;
                    // Decodes at half width and height in 2-byte pixels. A 2000x1000 image becomes
                    // 1000x500, or 1,000,000 bytes instead of 8,000,000 at full size with 4 bytes
                    // per pixel.
                    options.inSampleSize = 2;

                    Bitmap bitmap = BitmapFactory.decodeStream(responseStream, null, options);
                    responseStream.close();
                    httpURLConnection.disconnect();
                    // Null when the body is not a decodable image; the completion is then skipped.
                    if (bitmap == null)
                        return;
                    setImage(bitmap);
                    App.getInstance().getUiHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            completion.run();
                        }
                    });

                } catch (Exception e) {
                    // Covers malformed URLs, I/O errors and timeouts. Each is only logged, and the
                    // completion is not run.
                    Log.e(TAG, null, e);

                }
            }
        });
        // Named so the thread can be told apart in thread dumps.
        thread.setName("View360ImageDownloader");
        thread.start();
    }
}
