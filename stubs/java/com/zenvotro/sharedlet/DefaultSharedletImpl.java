package com.zenvotro.sharedlet;

import java.net.URL;

/**
 * Stand-in for the client's sharedlet framework: the base of a sharedlet, which the client asks to load documents.
 */
public abstract class DefaultSharedletImpl {
    private String mimeType;

    public DefaultSharedletImpl(String mimeType) {
        this.mimeType = mimeType;
    }

    public abstract void loadDocument(URL url);
}
