package com.zenvotro.sharedlet;

/**
 * Stand-in for the client's sharedlet framework: a view the layout service places and activates.
 */
public interface SharedletView {

    void activate();

    void deactivate();

    SharedletViewRenderer getRenderer(String mimeType);
}
