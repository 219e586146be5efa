package com.zenvotro.sharedlet;

/**
 * Stand-in for the client's sharedlet framework: hands out the views of the registered sharedlet.
 */
public interface SharedletViewManager {

    SharedletView getView(SharedletViewInfo viewInfo) throws Exception;
}
