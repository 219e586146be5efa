package com.zenvotro.sharedlet;

/**
 * Stand-in for the client's sharedlet framework: a session logic's description.
 */
public interface SharedletSessionLogicInfo {

    String getID();
}
