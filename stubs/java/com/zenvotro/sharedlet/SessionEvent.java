package com.zenvotro.sharedlet;

import java.util.EventObject;

/**
 * Stand-in for the client's sharedlet framework: a user joining or leaving; the user is its source.
 */
public class SessionEvent extends EventObject {

    public SessionEvent(Object user) {
        super(user);
    }
}
