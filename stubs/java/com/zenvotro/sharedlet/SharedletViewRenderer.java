package com.zenvotro.sharedlet;

/**
 * Stand-in for the client's sharedlet framework: what draws a view; its rendering goes into the client's frame.
 */
public interface SharedletViewRenderer {

    Object getRendering();
}
