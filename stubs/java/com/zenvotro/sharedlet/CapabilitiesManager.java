package com.zenvotro.sharedlet;

/**
 * Stand-in for the client's sharedlet framework: the user's role and capabilities in each sharedlet.
 */
public interface CapabilitiesManager {

    boolean isCapable(String mimeType, String capability);

    String getRole(String mimeType);

    void addCapabilityListener(CapabilityListener listener);
}
