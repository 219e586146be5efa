package com.zenvotro.sharedlet;

/**
 * Stand-in for the client's sharedlet framework: told when the user's capabilities or role change in its sharedlet.
 */
public interface CapabilityListener {

    String getSharedletMIME();

    void capabilityChanged(String capability, boolean tf);

    void roleChanged(String newRole);
}
