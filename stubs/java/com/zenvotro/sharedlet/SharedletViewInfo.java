package com.zenvotro.sharedlet;

/**
 * Stand-in for the client's sharedlet framework: a view's description.
 */
public interface SharedletViewInfo {

    String getID();
}
