package com.dormetia.helpers;

import java.io.Serializable;

/**
 * Sending a video link to a customer.
 */
public class VideoSender {

    /**
     * Told once the link was sent. It is kept in the Session, which is Serializable, so it is too.
     */
    public interface VideoSenderCallback extends Serializable {
        void onSent();
    }
}
