package com.zenvotro.sharedlet;

import com.zenvotro.concepts.User;

/**
 * Stand-in for the client's sharedlet framework: the session's users.
 */
public interface SessionManager {

    User getMyUser();

    void addSessionListener(SessionListener listener);
}
