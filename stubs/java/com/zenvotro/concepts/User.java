package com.zenvotro.concepts;

/**
 * Stand-in for the client's session user.
 */
public class User {
    private UserID userID;
    private String firstName;

    public User(UserID userID, String firstName) {
        this.userID = userID;
        this.firstName = firstName;
    }

    public UserID getUserID() {
        return userID;
    }

    public String getFirstName() {
        return firstName;
    }
}
