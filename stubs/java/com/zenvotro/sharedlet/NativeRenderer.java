package com.zenvotro.sharedlet;

/**
 * Stand-in for the client's sharedlet framework: a renderer whose rendering is drawn by native code.
 */
public interface NativeRenderer extends SharedletViewRenderer {
}
