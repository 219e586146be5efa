package com.zenvotro.gxo;

import com.zenvotro.concepts.UserID;

/**
 * Stand-in for the client's in-process messaging service (gxo): picks the destination of one user.
 */
public class GMS_UserDestinationSelector {
    UserID userID;

    public void setUserID(UserID userID) {
        this.userID = userID;
    }
}
