package com.zenvotro.sharedlet;

/**
 * Stand-in for the client's sharedlet framework: told when users join or leave the session.
 */
public interface SessionListener {

    void userJoined(SessionEvent se);

    void userLeft(SessionEvent se);
}
