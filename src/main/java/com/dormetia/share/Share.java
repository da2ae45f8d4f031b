package com.dormetia.share;

/**
 * Request codes of the share flow.
 */
public class Share {

    /**
     * The system share chooser ("More"); its result ends the share flow.
     */
    public static final int SHARE_ACTION_SEND_REQUEST_CODE = 3001;
}
