package com.zenvotro.concepts;

import java.io.Serializable;

/**
 * Stand-in for the client's user identifier: equal when the ids are equal.
 */
public class UserID implements Serializable {
    private String id;

    public UserID(String id) {
        this.id = id;
    }

    public String getID() {
        return id;
    }

    public boolean equals(Object o) {
        return o instanceof UserID && id.equals(((UserID)o).id);
    }

    public int hashCode() {
        return id.hashCode();
    }

    public String toString() {
        return id;
    }
}
