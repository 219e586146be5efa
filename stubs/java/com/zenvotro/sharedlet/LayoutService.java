package com.zenvotro.sharedlet;

/**
 * Stand-in for the client's sharedlet framework: places a sharedlet's views in the client's frame.
 */
public interface LayoutService {

    void activateViews(String mimeType) throws Exception;

    void deactivateViews(String mimeType);
}
