/*
 * Builds one inventory vehicle from a JSON object, holding the dealer and video objects passed in
 * beside the parsed fields, and answers free-text searches through contains. Every searchable
 * string is read through getString, so contains never meets a null in those fields. The customer
 * fields are filled in afterwards through the setters.
 */
package com.dormetia.logic;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A vehicle of the dealer's inventory. Absent or null keys read as "", 0 or false. The customer
 * fields stay null until the user enters them.
 */
public class StockItem implements Serializable {
    /**
     * The dealer and video are kept exactly as the caller passed them; nothing here reads them
     * from the JSON.
     */
    private Dealer dealer;
    private Video video;
    private int stockid;
    private String stockNumber;
    private String make;
    private String model;
    private String year;
    private String vin;
    private String trimExtras;
    private String color;
    private String milage;
    private boolean newCar;
    private String customerName;
    private String customerEmail;
    private String customerPhone;
    private String customerCrmNumber;

    public StockItem(Dealer dealer, JSONObject object, Video video) throws JSONException {
        this.dealer = dealer;
        this.video = video;
        // optInt yields 0 when "stock_id" is missing or can't be read as a number, so a stockid of
        // 0 does not tell those cases apart.
        stockid = object.optInt("stock_id");
        stockNumber = getString(object, "stock_number");
        make = getString(object, "make");
        model = getString(object, "model");
        year = getString(object, "year");
        vin = getString(object, "vin");
        trimExtras = getString(object, "trim");
        color = getString(object, "color");
        milage = getString(object, "mileage");
        newCar = object.optBoolean("is_new");
    }

    /**
     * isNull is true for a missing key as well as for a JSON null, so getString only runs on a
     * present value. A numeric value comes back as text, for example a year of 2019 as "2019".
     */
    private static String getString(JSONObject object, String key) throws JSONException {
        return object.isNull(key) ? "" : object.getString(key);
    }

    /**
     * Case-insensitive; for example "f150" matches the model "F150" and "1ftf" a VIN starting
     * with "1FTF".
     */
    public boolean contains(String term) {
        // The term is lowered once and each field is lowered on every call. An empty term matches
        // every item, since any string contains "", and a null term throws NullPointerException.
        String t = term.toLowerCase();
        // Mileage, the customer fields and the new-car flag are not searched. The first field that
        // matches ends the loop.
        for (String value : new String[]{make, model, year, vin, stockNumber, color, trimExtras}) {
            if (value.toLowerCase().contains(t)) {
                return true;
            }
        }
        return false;
    }

    public Dealer getDealer() {
        return dealer;
    }

    public Video getVideo() {
        return video;
    }

    public int getStockid() {
        return stockid;
    }

    public String getStockNumber() {
        return stockNumber;
    }

    public String getMake() {
        return make;
    }

    public String getModel() {
        return model;
    }

    public String getYear() {
        return year;
    }

    public String getVin() {
        return vin;
    }

    public String getTrimExtras() {
        return trimExtras;
    }

    public String getColor() {
        return color;
    }

    public String getMilage() {
        return milage;
    }

    public boolean isNewCar() {
        return newCar;
    }

    public String getCustomerName() {
        return customerName;
    }

    public void setCustomerName(String customerName) {
        this.customerName = customerName;
    }

    public String getCustomerEmail() {
        return customerEmail;
    }

    public void setCustomerEmail(String customerEmail) {
        this.customerEmail = customerEmail;
    }

    public String getCustomerPhone() {
        return customerPhone;
    }

    public void setCustomerPhone(String customerPhone) {
        this.customerPhone = customerPhone;
    }

    public String getCustomerCrmNumber() {
        return customerCrmNumber;
    }

    public void setCustomerCrmNumber(String customerCrmNumber) {
        this.customerCrmNumber = customerCrmNumber;
    }
}
