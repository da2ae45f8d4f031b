package com.dormetia.support;

import java.io.Serializable;

/**
 * A picked intro or outro video: its file path and the request code it was picked with.
 */
public class VideoIntroOutro implements Serializable {
    private String uri;
    private int action;

    public VideoIntroOutro(String uri, int action) {
        this.uri = uri;
        this.action = action;
    }

    public String getUri() {
        return uri;
    }

    public int getAction() {
        return action;
    }
}
