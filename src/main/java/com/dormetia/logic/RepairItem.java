package com.dormetia.logic;

import java.io.Serializable;

/**
 * A service work item (OMR repair order or CMH listing) the video is recorded for.
 */
public class RepairItem implements Serializable {
    private String ro;
    private String firstName;
    private String lastName;
    private String company;

    public RepairItem(String ro, String firstName, String lastName, String company) {
        this.ro = ro;
        this.firstName = firstName;
        this.lastName = lastName;
        this.company = company;
    }

    public String getRo() {
        return ro;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public String getCompany() {
        return company;
    }
}
