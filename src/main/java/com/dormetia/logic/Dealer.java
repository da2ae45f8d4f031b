/*
 * Holds one dealer as a Serializable value: the id, name, SMS signature and mail subject come from
 * the constructor, while the CRM mail CC and the count of static photos are set afterwards.
 */
package com.dormetia.logic;

import java.io.Serializable;

public class Dealer implements Serializable {
    private int id;
    private String name;
    private String signature;
    private String mailSubject;
    private String crmEmailCC;
    private int staticPhotosCount;

    /**
     * The signature and mail subject may be null when the dealer has none.
     */
    public Dealer(int id, String name, String smsSignature, String emailSubject) {
        this.id = id;
        this.name = name;
        this.signature = smsSignature;
        this.mailSubject = emailSubject;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    /**
     * A null or empty signature both count as none.
     */
    public boolean hasSignature() {
        return signature != null && signature.length() > 0;
    }

    public String getSignature() {
        return signature;
    }

    public String getMailSubject() {
        return mailSubject;
    }

    public String getCrmEmailCC() {
        // Null until setCrmEmailCC is called.
        return crmEmailCC;
    }

    public void setCrmEmailCC(String crmEmailCC) {
        this.crmEmailCC = crmEmailCC;
    }

    public int getStaticPhotosCount() {
        // 0 until setStaticPhotosCount is called.
        return staticPhotosCount;
    }

    public void setStaticPhotosCount(int staticPhotosCount) {
        this.staticPhotosCount = staticPhotosCount;
    }
}
