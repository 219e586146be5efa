package com.zenvotro.sharedlet;

import java.net.URL;

/**
 * Stand-in for the client's sharedlet framework: the base of a sharedlet, which the client asks to load documents.
 */
public abstract class DefaultSharedletImpl {
    public DefaultSharedletImpl(String mimeType) {
    }

    public abstract void loadDocument(URL url);
}
