package com.zenvotro.sharedlet;

import java.util.Vector;

/**
 * Stand-in for the client's sharedlet framework: what a sharedlet tells the client about itself.
 */
public interface SharedletInfo {

    String getMIMEType();

    Vector getViewInfos();

    Vector getLogicInfos();
}
