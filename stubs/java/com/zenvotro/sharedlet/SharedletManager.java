package com.zenvotro.sharedlet;

/**
 * Stand-in for the client's sharedlet framework: the registered sharedlets and their view manager.
 */
public interface SharedletManager {

    SharedletInfo getInfo(String mimeType);

    SharedletViewManager getViewManager();

    DefaultSharedletImpl getSharedlet(SharedletInfo info);
}
